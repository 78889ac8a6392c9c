/*
 * Stores values captured for autofill fields, keyed by autofill hint, and writes them into Android
 * autofill datasets. add registers a field under each of its hints, so one field object can sit
 * under several keys. populateValues then sets a field's text, found either by hint or by matching
 * its autofill id against metadata; in the id case the value is tied to a schema element, and
 * date-like values are reshaped to the field's placeholder or option style. applyToFields walks
 * the metadata's hints and puts each stored value on a Dataset.Builder in the form the target
 * view's autofill type needs. getValuesWithIds exports the text values keyed by autofill id hash.
 */
package com.quatalor.nativeautofill.model;

import android.content.Context;
import android.os.Build;
import android.service.autofill.Dataset;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;

import com.quatalor.nativeautofill.AutofillFieldMetadata;
import com.quatalor.nativeautofill.AutofillFieldMetadataCollection;
import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nordedex.helper.CalendarConverter;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.Schema_;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.View.AUTOFILL_TYPE_DATE;
import static android.view.View.AUTOFILL_TYPE_LIST;
import static android.view.View.AUTOFILL_TYPE_NONE;
import static android.view.View.AUTOFILL_TYPE_TEXT;
import static android.view.View.AUTOFILL_TYPE_TOGGLE;

@RequiresApi(api = Build.VERSION_CODES.O)
public final class FilledAutofillFieldCollection {
    /**
     * Each hint maps to its filled field. A later add with a hint already present replaces the
     * earlier mapping for that hint.
     */
    @Expose
    private final HashMap<String, FilledAutofillField> mHintMap;
    @Expose
    private String mDatasetName;

    /**
     * Starts with no dataset name and an empty map.
     */
    public FilledAutofillFieldCollection() {
        this(null, new HashMap<>());
    }

    public FilledAutofillFieldCollection(String datasetName, HashMap<String, FilledAutofillField> hintMap) {
        // The map is stored as given, so later changes the caller makes to it are seen here.
        this.mHintMap = hintMap;
        this.mDatasetName = datasetName;
    }

    public String getDatasetName() {
        return mDatasetName;
    }

    public void setDatasetName(String datasetName) {
        this.mDatasetName = datasetName;
    }

    /**
     * A field whose hint list is empty is not stored at all.
     */
    public void add(@NonNull FilledAutofillField filledAutofillField) {
        for (String hint : filledAutofillField.getAutofillHints()) {
            mHintMap.put(hint, filledAutofillField);
        }
    }

    /**
     * Loops through the AutofillFieldMetadata collection for fields which are found by hints in the
     * filled collection. It will then loop through all of the fields and set each filled field's
     * value on the dataset builder
     */
    public boolean applyToFields(AutofillFieldMetadataCollection autofillFieldMetadataCollection, Dataset.Builder datasetBuilder) {


        // This only becomes true when a value is actually set, so false means the dataset got
        // nothing from this collection.
        boolean setValueAtLeastOnce = false;

        //Loop through all the hints in the autofill field metadata collection
        List<String> hints = autofillFieldMetadataCollection.getAllHints();
        for (int i = 0; i < hints.size(); i++) {

            String hint = hints.get(i);
            //Get the AutofillFieldMetadatas for this hint
            List<AutofillFieldMetadata> autofillFieldMetadatas =
                    autofillFieldMetadataCollection.getFieldsForHint(hint);

            if (autofillFieldMetadatas != null) {

                //Loop through the Fields with this hint
                for (int a = 0; a < autofillFieldMetadatas.size(); a++) {

                    //See if the hint exists on the hint map of the filled autofill field collection (mHintMap)
                    FilledAutofillField filledAutofillField = mHintMap.get(hint);
                    // The lookup depends only on the hint, so either every field listed for this
                    // hint gets a value or none does.
                    if (filledAutofillField != null) {

                        //If a filled autofill field exists then call the correct set value on
                        //the dataset with the correct data type
                        AutofillFieldMetadata autofillFieldMetadata = autofillFieldMetadatas.get(a);
                        AutofillId autofillId = autofillFieldMetadata.getId();
                        switch (autofillFieldMetadata.getAutofillType()) {
                            case AUTOFILL_TYPE_LIST: {
                                int optionSelected = autofillFieldMetadata.getAutofillOptionIndex(filledAutofillField.getTextValue(), filledAutofillField.getElement());
                                // A result of -1 means the stored text matched no option in the
                                // list, so the field is left unset rather than given an index.
                                if (optionSelected != -1) {
                                    datasetBuilder.setValue(autofillId, AutofillValue.forList(optionSelected));
                                    setValueAtLeastOnce = true;
                                }
                                break;
                            }
                            case AUTOFILL_TYPE_DATE: {
                                // The date stays null unless populateValues parsed one for a DATE
                                // or MONTHYEAR element, so date views are skipped for other
                                // fields.
                                Long date = filledAutofillField.getDateValue();
                                if (date != null) {
                                    datasetBuilder.setValue(autofillId, AutofillValue.forDate(date));
                                    setValueAtLeastOnce = true;
                                }
                                break;
                            }
                            case AUTOFILL_TYPE_TEXT: {
                                String text = filledAutofillField.getTextValue();
                                if (text != null) {
                                    datasetBuilder.setValue(autofillId, AutofillValue.forText(text));
                                    setValueAtLeastOnce = true;
                                }
                                break;
                            }
                            case AUTOFILL_TYPE_TOGGLE: {
                                Boolean toggleState = filledAutofillField.getToggleValue();
                                if (toggleState != null) {
                                    datasetBuilder.setValue(autofillId, AutofillValue.forToggle(toggleState));
                                    setValueAtLeastOnce = true;
                                }
                                break;
                            }
                            // NONE and unknown types get no value and do not count toward the
                            // result.
                            case AUTOFILL_TYPE_NONE:
                            default: {
                                //Do nothing
                            }
                        }
                    }
                }
            }
        }

        return setValueAtLeastOnce;
    }

    /**
     * The hint must already be in the map, because the found field is used without a null check.
     */
    public void populateValues(String hint, String value) {
       populateValues(hint, value, null, true, null, null);
    }

    public void populateValues(String hint, String value, AutofillFieldMetadata autofillFieldMetadata, boolean discoveredByHint, String elementPath, Context context) {
        FilledAutofillField filledAutofillField;
        // The id path updates only the first field whose autofill id equals the metadata's id,
        // then the break stops the loop.
        if (!discoveredByHint) {
            for (Map.Entry<String, FilledAutofillField> entry : mHintMap.entrySet()) {
                filledAutofillField = entry.getValue();
                if (filledAutofillField != null && autofillFieldMetadata != null && filledAutofillField.getAutofillId().equals(autofillFieldMetadata.getId())){
                    Schema_ schema = Schema_.getInstance_(context);
                    Element element = schema.getElement(elementPath);
                    filledAutofillField.setElement(element);
                    filledAutofillField.setNamespace(elementPath);
                    // With no text hint the placeholder is empty. An empty string fully matches
                    // neither date pattern, so placeholder formatting is skipped.
                    String placeHolder = autofillFieldMetadata.getTextHint() != null ? autofillFieldMetadata.getTextHint() : "";
                    if (element != null && value != null) {
                        ElementType elementType = schema.getElementType(element);
                        if (elementType != null) {
                            Calendar calendar = null;
                            if (elementType.type == ElementType.Type.MONTHYEAR) {
                                calendar = CalendarConverter.fromMonthYearString(value);
                            } else if (elementType.type == ElementType.Type.DATE) {
                                calendar = CalendarConverter.from(value);
                            }

                            if (calendar != null) {
                                filledAutofillField.setDateValue(calendar.getTimeInMillis());
                                // DATE elements are checked against the YEAR pattern, so their
                                // text is reformatted only when the whole placeholder is "yy" or
                                // "yyyy". A MONTHYEAR field with placeholder "MM/yy" gets a
                                // two-digit month, a slash and a two-digit year.
                                String formattedDate = formatDateToPlaceHolder(placeHolder, calendar, elementType.type == ElementType.Type.MONTHYEAR ? DateFormatType.MONTH_YEAR : DateFormatType.YEAR);
                                if (formattedDate != null) {
                                    value = formattedDate;
                                }
                            } else if (element.getPathKey().endsWith(".Day") ||
                                    element.getPathKey().endsWith(".Month") ||
                                    element.getPathKey().endsWith(".Year")) {

                                // When no calendar came from the value but the element is a day,
                                // month or year part, the value may be shortened to fit the list's
                                // first option.
                                String formattedDate = getFormattedDate(value, autofillFieldMetadata, element);
                                if(formattedDate != null) {
                                    value = formattedDate;
                                }
                            }
                        }
                    }
                    // If the element is null or nothing was reformatted, the raw value is stored
                    // unchanged.
                    filledAutofillField.setTextValue(value);
                    break;
                }
            }
        } else {
            // The hint path sets the text only; it sets no element, namespace or date value.
            filledAutofillField = mHintMap.get(hint);
            filledAutofillField.setTextValue(value);
        }
    }

    @Nullable
    private String getFormattedDate(String value, AutofillFieldMetadata autofillFieldMetadata, Element element) {
        // The first option serves as a sample of how the list writes its values; with no options
        // the value is returned unchanged.
        String date = autofillFieldMetadata.getFirstOption();
        if (date != null && date.length() > 0) {
            // The caller only gets here for path keys ending in ".Day", ".Month" or ".Year", so a
            // type is found.
            DateFormatType dateFormatType = DateFormatType.getFormatterType(element.getPathKey());
            if (dateFormatType != null) {
                Pattern pattern = Pattern.compile(dateFormatType.regex);
                Matcher matcher = pattern.matcher(date);
                // find accepts a single matching letter anywhere, and group 1 is set only for the
                // short form. So an option like "Month" also triggers stripping, but "MM" does not.
                if (matcher.find()) {
                    if (matcher.group(1) != null) {
                        value = stripOutLeadingCharacters(dateFormatType, value);
                    }
                }
            }
        }
        // stripOutLeadingCharacters returns null for a year that is not four characters long.
        // populateValues then keeps the original value, because it only replaces the value when
        // the result is not null.
        return value;
    }

    /**
     * A day or month loses its leading zeros, so "07" becomes "7". A four-character year keeps its
     * last two characters, so "1234" becomes "34".
     */
    private String stripOutLeadingCharacters(DateFormatType dateFormatType, String value) {
        if (value != null && value.length() > 0) {
            if (dateFormatType == DateFormatType.DAY || dateFormatType == DateFormatType.MONTH) {
                // The lookahead keeps the final character, so "00" becomes "0" rather than an
                // empty string.
                return value.replaceFirst("^0+(?!$)", "");
            }
            //noinspection SimplifiableIfStatement
            if (dateFormatType == DateFormatType.YEAR && value.length() == 4) {
                return value.substring(2, value.length());
            }
        }
        // Reached for null or empty input and for years of any other length.
        return null;
    }

    private String formatDateToPlaceHolder(String placeHolder, Calendar calendar, DateFormatType type) {
        Pattern pattern = Pattern.compile(type.regex);
        Matcher matcher = pattern.matcher(placeHolder);
        // matches needs the whole placeholder to fit the pattern, so "Expiry MM/yy" is rejected.
        // Locale.ENGLISH keeps output independent of the device locale. The match ignores case,
        // but the formatter reads "m" as minutes and "Y" as week year, so both are turned into
        // month and year letters.
        if (matcher.matches()) {
            DateFormat dateFormat = new SimpleDateFormat(placeHolder.replace('m', 'M').replace('Y', 'y'), Locale.ENGLISH);
            return dateFormat.format(calendar.getTime());
        } else {
            // A null result tells populateValues to keep the unformatted value.
            return null;
        }
    }

    /**
     * A field stored under several hints gives the same key each time and is written with the same
     * value. A null text value removes the key, because org.json drops the mapping on a null
     * value.
     */
    public JSONObject getValuesWithIds() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, FilledAutofillField> entry : mHintMap.entrySet()) {
            FilledAutofillField field = entry.getValue();
            AutofillId id = field.getAutofillId();
            String value = field.getTextValue();
            jsonObject.put(id.hashCode() + "", value);
        }
        return jsonObject;
    }

    /**
     * Case-insensitive patterns used to recognise the letter style of a placeholder or list
     * option.
     */
    private enum DateFormatType {
        FULL("(?i)(d{1,2}|m{1,2}|y{2}\\b|y{4}|\\d{1,2}\\b|\\d{4})([\\s-/])(d{1,2}|m{1,2}|\\d{1,2})([\\s-/])(d{1,2}|m{1,2}|y{2}\\b|y{4}|\\d{1,2}\\b|\\d{4})"),
        /**
         * Either side may be months or years, so "MM/yy", "yy-MM" and "mm yyyy" all fully match.
         */
        MONTH_YEAR("(?i)(m{1,2}|y{2,4})([\\s-/]+)(m{1,2}|y{2,4})"),
        /**
         * Group 1 matches a lone "d" and group 2 matches "dd". Under find, "dd" fails the first
         * branch and matches the second, leaving group 1 null.
         */
        DAY("(?i)(d{1}(?!d))|(d{2})"),
        MONTH("(?i)(m{1}(?!m))|(m{2})"),
        YEAR("(?i)(y{2}(?!y))|(y{4})");

        String regex;

        DateFormatType(String regex) {
            this.regex = regex;
        }

        /**
         * Any path without one of these endings returns null.
         */
        static DateFormatType getFormatterType(String elementPath) {
            //noinspection SimplifiableIfStatement
            if (elementPath.endsWith(".Day")) {
                return DAY;
            }

            if (elementPath.endsWith(".Month")) {
                return MONTH;
            }

            return elementPath.endsWith(".Year") ? YEAR : null;
        }
    }
}
