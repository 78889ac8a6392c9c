/*
 * Fills profile input fields and builds short text summaries of stored profile data for list
 * adapters. setInputFieldProperties writes a value into an EditText, masking it or formatting it
 * as a date, then sets a card-brand icon and either MaterialEditText styling or a plain hint. The
 * traversal methods walk an element's children against the schema and read leaf values from the
 * profile store into a list. convertStringListToString joins that list with spaces. The
 * constructor fetches the schema and profile store once, and every method shares them.
 */
package com.quatalor.browsersdk.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

import com.quatalor.core.R;
import com.quatalor.core.utilities.FontUtility;
import com.quatalor.core.validator.CreditcardTypeValidator;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.helper.ImageResourceLoader;
import net.nordedex.helper.Utils;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class AdapterPlumbing {

	private Activity mActivity = null;
	private Schema mSchema = null;
	private ProfileManager mProfileManager = null;
	private ProfileStore mProfileStore = null;	
	
	/**
	 * The activity supplies the schema and profile store instances and, later, the string, color
	 * and drawable resources.
	 */
	public AdapterPlumbing(Activity activity) {
		mActivity = activity;
		mSchema = Schema_.getInstance_(mActivity);
		mProfileStore = ProfileStore_.getInstance_(mActivity);
		mProfileManager = new ProfileManager(mProfileStore);
		
	}
	
	/**
	 * Returns at once when the field or element is null. A null value leaves the field's text
	 * alone but still updates the card icon and the label styling.
	 */
	public void setInputFieldProperties(Element element, EditText fieldView, String value, boolean showError) {
		
		if (fieldView == null || element == null) {
			
			return;
			
		}
		if (value != null) {
			
			// -99 means the value is not masked
			if (element.getMaskingValue() != -99) {
				// Only the shown text is masked; value stays unmasked, so the card-brand check and
				// the label test below see the real input.
				fieldView.setText(Utils.maskValuesIfNecessary(value, element.getMaskingValue()));
			} else {
				// Date-like values are reformatted for the locale, and value itself is replaced,
				// so the later steps use the formatted text.
				if (element.isNonRecursiveType()) {
					value = CalendarConverter.getLocaleFormattedDate(value, 
							mSchema.getElementType(element), mActivity);
				}
				fieldView.setText(value);
			}
			
		}
		
		setCreditcardTypeImage(element, fieldView, value);
		
		// Check just for the safety to not cause a classCastException
		if (fieldView instanceof MaterialEditText) {
			MaterialEditText modValueEditText = (MaterialEditText) fieldView;
			setMaterialTextProperties(element.getDisplayName(), value, modValueEditText, showError);
		} else {
			fieldView.setHint(mActivity.getString(R.string.text_hint, element.getDisplayName()));
			fieldView.setContentDescription(element.getDisplayName());
		}				
		
	}
	
	public void setCreditcardTypeImage(Element currElement, EditText modValueEditText, String value) {
		// A card-number element with a known brand gets a small icon on the left; a resource id of
		// 0 means no image for that type. Otherwise d stays null, which clears any icon left from
		// an earlier value.
		int creditCardTypeId = 0;
		Drawable d = null;
		
		if (value != null && !value.isEmpty() && currElement.isCreditcardNumber()) {
			creditCardTypeId = ImageResourceLoader.getTinyImageResourceIdForCreditCardType(
					CreditcardTypeValidator.getCreditcardType(value));
			if (0 != creditCardTypeId) {
				
				d = mActivity.getResources().getDrawable(creditCardTypeId);
				d.setBounds(0, 0, (int)Utils.convertPixelsToDp(20.0f, mActivity), 
						(int)Utils.convertPixelsToDp(20.0f, mActivity));
				
			}
		} 		
		modValueEditText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);		
	}
	
	/**
	 * The floating label is forced visible when the value has non-whitespace text or when
	 * showError is set, and this method never turns it back off. Example: a value of "  " trims to
	 * empty, so without an error the label visibility is left as it was.
	 */
	public void setMaterialTextProperties(String displayTitle, String value, MaterialEditText modValueEditText, boolean showError) {
		boolean valueEntered = false;
		
		if (value != null && value.trim().length() > 0) {
			valueEntered = true;
		}
		
		if (valueEntered == true) {
			modValueEditText.setFloatingLabelAlwaysShown(true);
		}
		
		if (showError) {
			modValueEditText.setFloatingLabelAlwaysShown(true);
			modValueEditText.setFloatingLabelTextColor(mActivity.getResources().getColor(android.R.color.holo_red_dark));
		} else {
			modValueEditText.setFloatingLabelTextColor(mActivity.getResources().getColor(R.color.com_quatalor_txt_color_secondary));
		}
		modValueEditText.setFloatingLabelText(displayTitle);				
		modValueEditText.setContentDescription(displayTitle);
		modValueEditText.setHint(mActivity.getString(R.string.text_hint, displayTitle));
		modValueEditText.setMetHintTextColor(mActivity.getResources().getColor(R.color.com_quatalor_listview_profile_hint));
		// Set the color of the text
		modValueEditText.setTextColor(mActivity.getResources().getColor(R.color.com_quatalor_listview_profile_text));
		modValueEditText.setMetTextColor(mActivity.getResources().getColor(R.color.com_quatalor_listview_profile_text));
		// Set the base, active and inactive underline colors
		modValueEditText.setBaseColor(mActivity.getResources().getColor(R.color.com_quatalor_teal_text_color));
		modValueEditText.setPrimaryColor(mActivity.getResources().getColor(R.color.com_quatalor_listview_profile_underline_active));
		modValueEditText.setUnderlineColor(mActivity.getResources().getColor(R.color.com_quatalor_listview_profile_underline_inactive));			
		// Changing text size here
		modValueEditText.setTextSize(16F);
		
		FontUtility.getInstance().setCustomFont(mActivity, 
				FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, modValueEditText);		
	}	
	
	/**
	 * Collects the values of the first array entry under the element's first child; adds nothing
	 * when there is no child or no entry.
	 */
	protected void travelThroughFirstArrayElement(Element currElement, List<String> showViewValueStrings) {
		if (currElement.getFirstChildElement() != null) {
			Element firstArrayElement = mProfileManager.readFirstArrayElement(currElement.getFirstChildElement());
			if (firstArrayElement != null) {
				travelThroughElementHierarchy(firstArrayElement, showViewValueStrings, false);
			}
		}
	}
	
	/**
	 * Works depth first. Leaf children have their value read, date-formatted when the parent is a
	 * non-recursive type, masked if needed, and added when non-empty. Other children are walked
	 * with the same list and flag.
	 */
	protected void travelThroughElementHierarchy(Element currElement, List<String> showViewValueStrings, boolean isCreditCardElement) {
		// Used as the array index in the path; card-name children skipped by the flag do not
		// advance it.
		int elementIndex = 0;
		
		for (Element element : currElement.getChildElements()) {
			
			if ((isCreditCardElement && element.isCreditcardName())) {
				continue;
			}
			
			if (shouldShowLeafView(element, mSchema.getElementType(element))) {
				
				String elementValue = null;
				// Array fields are read with the element index inserted after the parent path
				if (element.isFieldArray() && currElement.isArrayElement()) {		
					// Example: parent path "Emails.Email" with child path "Emails.Email.Address"
					// at index 1 reads "Emails.Email[1].Address".
					String pathKey = element.getPathKey().substring(currElement.getPathKey().length());
					String pathToUse = currElement.getPathKey() + "[" + elementIndex + "]" + pathKey;
					elementValue = mProfileStore.getData(pathToUse);
				} else {
					String pathValue = element.getPathKey();
					elementValue = mProfileStore.getData(pathValue);
				}
				
				if (currElement.isNonRecursiveType()) {
					elementValue = CalendarConverter.getLocaleFormattedDate(elementValue, 
							mSchema.getElementType(element), mActivity);
				}
				if (element.getMaskingValue() != -99) { 
					elementValue = Utils.maskValuesIfNecessary(elementValue, element.getMaskingValue());
				}
				
				if (elementValue != null && elementValue.length() > 0) {
					showViewValueStrings.add(elementValue);
				}
				
			} else {
				travelThroughElementHierarchy(element, showViewValueStrings, isCreditCardElement);	
			}
			
			// Stops after the child that brings the list to six entries. A nested call stops the
			// same way, and its caller then sees the count and stops too.
			if (showViewValueStrings.size() >= 6) {
				break;
			}
			elementIndex++;
		}
	}
	
	/**
	 * Keeps list order. Example: ["12", "Main St"] gives "12 Main St". An empty list returns null.
	 */
	protected String convertStringListToString(List<String> showViewValueStrings) {
		String stringValue = null;
		for (String string : showViewValueStrings) {
			if (stringValue != null) {
				string = stringValue + " " + string;
			}
			stringValue = string;
		}
		return stringValue;
	}
	
	/**
	 * Date, month-year and image elements count as single values even when they have children.
	 */
	protected boolean shouldShowLeafView(Element element, ElementType elementType) {
		if (elementType.type.equals(ElementType.Type.DATE) || elementType.type.equals(ElementType.Type.MONTHYEAR) || elementType.type.equals(ElementType.Type.IMAGE) || !element.hasChildElements()) {
			return true;
		}
		return false;
		
	}
}
