/*
 * Turns a form-mapping response into a map from schema namespaces to pop ids, then builds the
 * signed request and the per-field payload from the stored profile. getMappings reads every
 * "fields" entry and gives its pop_id to each usable namespace in "params", optionally indexing
 * repeated array namespaces through addIndexToNamespace. An instance holds the schema, the profile
 * store and that mappings map. createPayLoad walks the selected elements recursively, and
 * setValueForElement reads each leaf's profile value, writes it under a translated key, and fills
 * the caller's emptyFields and mappedData maps. An instance rebuilt from a Parcel restores only
 * mappings, so the profile and schema methods need one built with a Context.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FillrEnv;
import com.quatalor.core.R;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.ConnectionUtil;
import com.quatalor.core.utilities.PayloadSigningUtil;
import com.quatalor.core.utilities.SchemaTranslation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.helper.Utils;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FillrMappings extends ModelBase {

	private static final String TAG = FillrMappings.class.getSimpleName();

	/**
	 * Intent extra key read by getUserDemographyData; its value is used only when it is a HashMap.
	 */
	public static final String PAY_LOAD = "PerformanceStatsServicePayload";

	private Schema schema = null;
	/**
	 * Schema namespace, possibly with an array index, mapped to pop_id. It stays null unless set
	 * by the two-argument constructor or a Parcel, and setValueForElement's non-date branches call
	 * containsKey on it without a null check.
	 */
	private Map<String, Integer> mappings = null;
	private ProfileStore profileStore = null;

	public FillrMappings(Context appContext) {
		schema = Schema_.getInstance_(appContext);
		profileStore = ProfileStore_.getInstance_(appContext);
	}

	/**
	 * Restores only the mappings, so schema and profileStore stay null in this instance.
	 */
	@SuppressWarnings("unchecked")
	protected FillrMappings(Parcel in) {
		// Mirrors writeToParcel, which stores the mappings as a serializable
		mappings = (Map<String, Integer>) in.readSerializable();
	}

	public static final Parcelable.Creator<FillrMappings> CREATOR = new Parcelable.Creator<FillrMappings>() {
		@Override
		public FillrMappings createFromParcel(Parcel in) {
			return new FillrMappings(in);
		}

		@Override
		public FillrMappings[] newArray(int size) {
			return new FillrMappings[size];
		}
	};

	public FillrMappings(Context appContext, Map<String, Integer> mappings) {
		this(appContext);
		// Keeps the caller's map object itself, so later changes the caller makes to it are seen
		// here.
		this.mappings = mappings;
	}

	/**
	 * Example: fields [{pop_id:3, params:["a.b","ignore"]}, {pop_id:5, params:["a.b"]}] gives
	 * "a.b"→3 once translated. The second "a.b" is dropped unless useIndexInKey is set, in which
	 * case it may land under an indexed key with 5.
	 */
	public static Map<String, Integer> getMappings(Context context, JSONObject jsonObject, boolean useIndexInKey, FillrMappedFields.MappingsFlow mappingsFlow) throws JSONException {
		Map<String, Integer> mappings = new HashMap<>();
		Map<String, Integer> indexMap = new HashMap<>();

		JSONArray jsonArray = jsonObject.getJSONArray("fields");

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject data = jsonArray.getJSONObject(i);
			JSONArray params = data.getJSONArray("params");
			int popId = data.getInt("pop_id");

			for (int j = 0; j < params.length(); j++) {
				String namespace = params.getString(j);

				// "ignore" is matched case-insensitively and before translation, so it never
				// reaches the map.
				if (namespace != null && !namespace.equalsIgnoreCase("ignore")) {
					// Every flow except HEADLESS, including a null flow, gets middleware names
					// converted to schema names.
					if (mappingsFlow == null || mappingsFlow != FillrMappedFields.MappingsFlow.HEADLESS) {
						namespace = SchemaTranslation.translateMiddlewareNamespaceToSchemaNamespace(namespace);
					}
					// The first pop_id seen for a namespace wins; later duplicates never overwrite
					// it.
					if (!mappings.containsKey(namespace))
						mappings.put(namespace, popId);
					else if (useIndexInKey) {
						// indexMap lives for the whole response, so repeated duplicates of one
						// namespace keep counting up: 1, 2, 3. A namespace that gets no index
						// keeps its first pop_id.
						String indexedNamespace = addIndexToNamespace(namespace, indexMap, context);
						if (!mappings.containsKey(indexedNamespace))
							mappings.put(indexedNamespace, popId);
					}
				}
			}
		}
		return mappings;
	}

	/**
	 * Returns fillrField unchanged unless a context is given, the schema element is a field array,
	 * and both its enclosing array and that array's first child exist. The suffix is cut by the
	 * first child's path length alone, so the element's path key must begin with the first child's
	 * path key.
	 */
	public static String addIndexToNamespace(String fillrField, Map<String, Integer> dupFillrField, Context appContext) {
		if (appContext != null) {
			Schema mappingSchema = Schema_.getInstance_(appContext);
			ProfileStore profileStoreInstance = ProfileStore_.getInstance_(appContext);
			ProfileManager prMgr = new ProfileManager(profileStoreInstance);

			Element element = mappingSchema.getElement(fillrField);
			if (element != null && element.isFieldArray()) {
				Element elementArray = prMgr.findEnclosingArrayElement(mappingSchema, fillrField);
				if (elementArray != null) {
					Element firstElement = elementArray.getFirstChildElement();
					if (firstElement != null) {
						Integer index = dupFillrField.get(fillrField);
						if (index == null)
							index = 0;
						// Pre-increment, so the first duplicate gets index 1. Example: first child
						// path "X.Y", element path "X.Y.Z", no prior count → "X.Y[1].Z"; the next
						// duplicate gives "X.Y[2].Z".
						dupFillrField.put(fillrField, ++index);
						fillrField = firstElement.getPathKey() + "[" + index + "]" + element.getPathKey().substring(firstElement.getPathKey().length(), element.getPathKey().length());
					}
				}
			}
		}
		return fillrField;
	}

	/**
	 * Returns an empty list when "errors" is absent; otherwise the error strings in array order.
	 */
	public static ArrayList<String> getErrors(JSONObject jsonObject) throws JSONException {
		if (!jsonObject.has("errors"))
			return new ArrayList<>();
		else {
			ArrayList<String> errors = new ArrayList<>();
			JSONArray jsonArray = jsonObject.getJSONArray("errors");
			for (int i = 0; i < jsonArray.length(); i++) {
				errors.add(jsonArray.getString(i));
			}
			return errors;
		}
	}

	/**
	 * fieldNameSpace is the formatted form of manualFillrField, while profileNameSpace keeps it
	 * raw; both flags start false.
	 */
	public static JSONObject createHistoryRecord(String pathNameSpace, String manualFillrField, String fieldValue) throws JSONException {
		JSONObject fieldsObject = new JSONObject();
		fieldsObject.put("fieldNameSpace", ProfileManager.getFormattedPathKey(manualFillrField));
		fieldsObject.put("pathNameSpace", pathNameSpace);
		fieldsObject.put("profileNameSpace", manualFillrField);
		fieldsObject.put("fieldValue", fieldValue);
		fieldsObject.put("outOfDate", false);
		fieldsObject.put("trackNew", false);

		return fieldsObject;
	}

	/**
	 * Returns null when mappingPayload is null. Otherwise it parses the payload and adds device,
	 * sdk, user, version, user_id, signature and profile_data objects to it.
	 */
	public JSONObject buildRequest(Context appContext, String mappingPayload, String schema, String browserVersion, String clientKey, String deviceID) throws JSONException {
		JSONObject requestObject = null;
		if (mappingPayload != null) {
			requestObject = new JSONObject(mappingPayload);
			JSONObject userObj = new JSONObject();

			userObj.put("internal", FillrEnv.env.isInternalRequest());
			JSONObject requestVersionObj = new JSONObject();
			requestVersionObj.put("app", Utils.getFillrVersionNumber(appContext));
			if (schema != null) {
				requestVersionObj.put("schema", schema);
			}
			JSONObject deviceObj = new JSONObject();
			deviceObj.put("platform", "android");
			deviceObj.put("connection", ConnectionUtil.getNetworkInfo(appContext));

			JSONObject sdkObj = new JSONObject();
			sdkObj.put("version", browserVersion);
			sdkObj.put("dev_key", clientKey);
			sdkObj.put("extension", false);

			JSONObject signatureObj = new JSONObject();
			signatureObj.put("version", 1);
			// The signature is computed here, before any of the objects below are added, so it
			// covers only the fields of the parsed payload. Moving it after the puts would change
			// what is signed.
			signatureObj.put("hmac", PayloadSigningUtil.calculateMappingRequestSignature(requestObject, deviceID));
			requestObject.put("device", deviceObj);
			requestObject.put("sdk", sdkObj);
			requestObject.put("user", userObj);
			requestObject.put("version", requestVersionObj);
			requestObject.put("user_id", getAndroidID(appContext));
			requestObject.put("signature", signatureObj);
			// A null intent means the stored first card type is sent with no override.
			requestObject.put("profile_data", getUserDemographyData(ProfileStore_.getInstance_(appContext), null));
		}

		return requestObject;
	}

	/**
	 * Falls back to "NoAndroidId" when the lookup returns null or throws; the exception is
	 * reported and logged, not rethrown.
	 */
	private static String getAndroidID(Context appContext) {
		String androidID = null;
		try {
			androidID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			ErrorReportHandler.reportException(e);
			Log.e(TAG, "getAndroidID: " + e.getMessage());
		}
		return androidID == null ? "NoAndroidId" : androidID;
	}

	/**
	 * The checks run in a fixed priority order. Example: ["NO_FIELDS","ALREADY_FILLED"] yields the
	 * already-filled message. An empty list or only unknown codes keeps the no-fields message.
	 */
	public static String getErrorMessage(List<String> errors, Context appContext) {
		String errorMessage = appContext.getString(R.string.no_fields_detected_message);
		if (errors.contains("ALREADY_FILLED")) {
			errorMessage = appContext.getString(R.string.already_filled_messsage);
		} else if (errors.contains("IFRAME_DETECTED")) {
			errorMessage = appContext.getString(R.string.iframe_detected_message);
		} else if (errors.contains("NO_FIELDS") || errors.contains("NO_INPUT")) {
			errorMessage = appContext.getString(R.string.no_fields_detected_message);
		} else if (errors.contains("INTEGRATOR_ERROR")) {
			errorMessage = appContext.getString(R.string.integration_error_message);
		}
		return errorMessage;
	}

	/**
	 * Only index 0 is stripped; "A[2].B" comes back as given.
	 */
	private String removeArrayIndexForFirstElement(String value) {
		int index = ProfileManager.extractIndex(value);
		if (index == 0) {
			value = Element.removeIndex(value, false);
		}

		return value;
	}

	/**
	 * Strips a zero index only when mappings lacks the exact key; with null mappings the value is
	 * returned untouched.
	 */
	private String getFormKey(String value, Map<String, Integer> mappings) {
		if (mappings != null && !mappings.containsKey(value)) {
			value = removeArrayIndexForFirstElement(value);
		}
		return value;
	}

	/**
	 * Stores the history record as a JSON string under key; if building it fails, the raw value is
	 * stored instead.
	 */
	private void storeMappedData(String key, String schemaNamespace, String value, Map<String, String> mappedData) {
		try {
			JSONObject jsonObject = createHistoryRecord(key, schemaNamespace, value);
			value = jsonObject.toString();
		} catch (JSONException e) {
			ErrorReportHandler.reportException(e);
			e.printStackTrace();
		}
		mappedData.put(key, value);
	}

	/**
	 * Branches run in order: date, month-year, mapped manualFillrField, mapped profile namespace,
	 * then the form key with a zero index removed. Only the first branch that matches writes to
	 * the request. For address and field-array leaves, manualFillrField gains the element's path
	 * beyond its parent. Example: manual "A.B", parent "P", element "P.City" → "A.B.City".
	 */
	private void setValueForElement(JSONObject requestObject,
									String manualFillrField,
									Element element,
									Map<String, Element> emptyFields,
									Map<String, String> mappedData) throws JSONException {
		String schemaNamespace = element.getPathKey();
		String profileNamespace = ProfileManager.getFormattedPathKey(element.getPathKey());
		String key = getFormKey(element.getPathKey(), mappings);
		String value = profileStore.getData(element.getPathKey());

		// Blank values still get written to the request; emptiness only decides between recording
		// an empty field and storing a history record.
		boolean isEmpty = value == null || value.trim().length() == 0;

		if (element.isAddress()) {
			manualFillrField = manualFillrField + element.getPathKey().substring(element.getParentPathKey().length(), element.getPathKey().length());
		} else if (element.isFieldArray()) {
			// For field arrays, key and manualFillrField are both replaced by the extended name,
			// which drops the index handling getFormKey applied.
			key = manualFillrField + element.getPathKey().substring(element.getParentPathKey().length(), element.getPathKey().length());
			manualFillrField = key;
		}

		key = SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(key);

		// Date parts come from the schema namespace through getData, not from value, and go under
		// key plus ".Day"/".Month"/".Year".
		if (schema.isDate(profileNamespace)) {
			requestObject.put(key + ".Day", getDayFromDate(schemaNamespace));
			requestObject.put(key + ".Month", getMonthFromDate(schemaNamespace));
			requestObject.put(key + ".Year", getYearFromDate(schemaNamespace));

			if (isEmpty && doesNotContainElement(emptyFields, element)) {
				addEmptyField(element, emptyFields, profileNamespace);
			}
			if (!isEmpty) {
				storeMappedData(key, schemaNamespace, value, mappedData);
			}
		} else if (schema.isMonthYear(profileNamespace)) {
			requestObject.put(key + ".Month", getMonthFromMonthYear(schemaNamespace));
			requestObject.put(key + ".Year", getYearFromMonthYear(schemaNamespace));

			if (isEmpty && doesNotContainElement(emptyFields, element)) {
				addEmptyField(element, emptyFields, profileNamespace);
			}
			if (!isEmpty) {
				storeMappedData(key, schemaNamespace, value, mappedData);
			}
		} else if (mappings.containsKey(manualFillrField)) {
			key = SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(manualFillrField);
			requestObject.put(key, value);

			if (isEmpty && doesNotContainElement(emptyFields, element)) {
				addEmptyField(element, emptyFields, manualFillrField);
			}
			if (!isEmpty) {
				storeMappedData(manualFillrField, schemaNamespace, value, mappedData);
			}
		} else if (!requestObject.has(profileNamespace) && mappings.containsKey(profileNamespace)) {
			key = SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(profileNamespace);
			requestObject.put(key, value);

			if (isEmpty && doesNotContainElement(emptyFields, element)) {
				addEmptyField(element, emptyFields, profileNamespace);
			}
			if (!isEmpty) {
				storeMappedData(manualFillrField, schemaNamespace, value, mappedData);
			}
		} else {
			// Last fallback: a leaf that matches no mapping adds nothing to the request or to
			// either map.
			String formKey = getFormKey(schemaNamespace, mappings);

			if (mappings.containsKey(formKey)) {
				key = SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(formKey);

				requestObject.put(key, value);

				if (isEmpty && doesNotContainElement(emptyFields, element)) {
					addEmptyField(element, emptyFields, formKey);
				}
				if (!isEmpty) {
					storeMappedData(formKey, schemaNamespace, value, mappedData);
				}
			}
		}
	}

	/**
	 * A null emptyFields map is allowed; the field is then not recorded.
	 */
	private void addEmptyField(Element element, Map<String, Element> emptyFields, String profileNamespace) {
		if (emptyFields != null) {
			emptyFields.put(profileNamespace, element);
		}
	}

	/**
	 * Collects the birth date parts, gender, honorific and the first credit card's type from the
	 * profile. An intent carrying a HashMap under PAY_LOAD can replace the card type.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getUserDemographyData(ProfileStore profileStore, Intent calledIntent) throws JSONException {
		JSONObject demography = new JSONObject();
		String day = profileStore.getData("PersonalDetails.BirthDate.Day");
		String month = profileStore.getData("PersonalDetails.BirthDate.Month");
		String year = profileStore.getData("PersonalDetails.BirthDate.Year");
		demography.put("PersonalDetails.BirthDate.Day", day);
		demography.put("PersonalDetails.BirthDate.Month", month);
		demography.put("PersonalDetails.BirthDate.Year", year);
		demography.put("PersonalDetails.Gender", profileStore.getData("PersonalDetails.Gender"));
		demography.put("PersonalDetails.Honorific", profileStore.getData("PersonalDetails.Honorific"));
		String ccType = profileStore.getData("CreditCards.CreditCard[0].Type");
		demography.put("CreditCards.CreditCard.Type", ccType);

		if (calledIntent != null && calledIntent.hasExtra(PAY_LOAD) && calledIntent.getSerializableExtra(PAY_LOAD) instanceof HashMap) {
			HashMap<String, String> extraPayload = DAOUtility.removeExtraJSONInfoFromValue((HashMap<String, String>) calledIntent.getSerializableExtra(PAY_LOAD));
			// The card type is replaced only when the processed map has that exact key.
			if (extraPayload != null && extraPayload.containsKey("CreditCards.CreditCard.Type")) {
				String value = extraPayload.get("CreditCards.CreditCard.Type");
				demography.put("CreditCards.CreditCard.Type", value);
			}
		}

		return demography;
	}

	/**
	 * Returns false for elements that should not show as incomplete, so those are never recorded
	 * as empty. Otherwise it returns true unless an address entry with the same formatted path is
	 * already in emptyFields; non-address entries are not compared.
	 */
	private boolean doesNotContainElement(Map<String, Element> emptyFields, Element element) {
		if (element.shouldShowIncompleteField()) {
			if (emptyFields != null) {
				for (Map.Entry<String, Element> data : emptyFields.entrySet()) {
					Element savedAddressField = data.getValue();
					if (savedAddressField.isAddress()) {
						if (savedAddressField.getFormattedPathKey().equals(element.getFormattedPathKey())) {
							return false;
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Recurses to the leaves and passes the same manualFillrField to every descendant, so all
	 * leaves under one component share its key.
	 */
	private void iterateThroughOtherElements(Element element, JSONObject requestObject, String manualFillrField, Map<String, Element> emptyFields, Map<String, String> mappedData) throws JSONException {
		if (element != null) {
			if (element.hasChildElements()) {
				for (Element childElement : element.getChildElements()) {
					iterateThroughOtherElements(childElement, requestObject, manualFillrField, emptyFields, mappedData);
				}
			} else {
				setValueForElement(requestObject, manualFillrField, element, emptyFields, mappedData);
			}
		}
	}

	/**
	 * Entries are processed in map order, so a later component can overwrite an earlier one's
	 * request key, and the has() check in setValueForElement depends on what came before.
	 */
	public JSONObject createPayLoad(LinkedHashMap<String, Element> componentMap,
									Map<String, Element> emptyFields,
									Map<String, String> mappedData) throws JSONException {
		JSONObject result = new JSONObject();

		//NB: The LinkedHashMap is important to preserve insertion order
		for (Map.Entry<String, Element> data : componentMap.entrySet()) {
			Element e = data.getValue();
			if (e.hasChildElements()) {
				iterateThroughOtherElements(e, result, data.getKey(), emptyFields, mappedData);
			} else {
				setValueForElement(result, data.getKey(), data.getValue(), emptyFields, mappedData);
			}
		}

		return result;
	}

	/**
	 * Example: a stored date in the 7th day gives "07"; a blank or missing value gives "".
	 */
	public String getDayFromDate(String path) {
		String dateString = getData(path);
		String day = "";
		if (dateString != null && !dateString.trim().equals("")) {
			final int date = CalendarConverter.from(dateString).get(Calendar.DATE);
			day = String.format("%02d", date);
		}
		return day;
	}

	public String getMonthFromDate(String path) {
		String dateString = getData(path);
		String month = "";

		if (dateString != null && !dateString.trim().equals("")) {
			// Calendar.MONTH is zero-based, so March (2) becomes "03".
			final int date = CalendarConverter.from(dateString).get(Calendar.MONTH) + 1;
			month = String.format("%02d", date);
		}
		return month;
	}

	public String getYearFromDate(String path) {
		String dateString = getData(path);
		String year = "";

		if (dateString != null && !dateString.trim().equals("")) {
			final int date = CalendarConverter.from(dateString).get(Calendar.YEAR);
			year = "" + date;
		}
		return year;
	}

	public String getMonthFromMonthYear(String path) {
		String dateString = getData(path);
		String month = "";
		if (dateString != null && !dateString.trim().equals("")) {
			final int date = CalendarConverter.fromMonthYear(dateString).get(Calendar.MONTH) + 1;
			month = String.format("%02d", date);
		}
		return month;
	}

	public String getYearFromMonthYear(String path) {
		String dateString = getData(path);
		String year = "";
		if (dateString != null && !dateString.trim().equals("")) {
			final int date = CalendarConverter.fromMonthYear(getData(path)).get(Calendar.YEAR);
			year = "" + date;
		}
		return year;
	}

	/**
	 * A trailing dot is trimmed before lookup ("A.B." → "A.B"), and a missing value becomes "" so
	 * callers can trim it.
	 */
	public String getData(String path) {
		String key = path;
		if (key.endsWith(".")) {
			key = key.substring(0, key.length() - 1);
		}
		String value = profileStore.getData(key);
		if (value == null) {
			value = "";
		}

		return value;
	}

	@Override
	protected boolean onValidate() {
		return true;
	}

	@Override
	public String getDisplayName() {
		return "Fillr Mappings";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the mappings are written; the map must be Serializable, as the HashMap from
		// getMappings is.
		dest.writeSerializable((Serializable) mappings);
	}

	/**
	 * For each selected array element whose array holds data and whose position is non-negative,
	 * adds weight to that position under the selection key.
	 */
	public void addArrayWeightingScores(AppPreferenceStore preferenceStore, LinkedHashMap<String, Element> selectedFields) {
		if (preferenceStore != null && selectedFields != null) {
			ProfileManager prMgr = new ProfileManager(profileStore);
			for (Map.Entry<String, Element> entry : selectedFields.entrySet()) {
				Element e = entry.getValue();
				if (e != null) {
					if (e.isArrayElement() || e.isFieldArray()) {
						if (prMgr.arrayHasData(profileStore, e) && e.getPosition() >= 0) {
							preferenceStore.addWeightToArraySelection(entry.getKey(), e.getPosition(), false);
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the same filter as addArrayWeightingScores but records the position as the chosen index
	 * for the domain and selection key; a later entry with the same key replaces an earlier one.
	 */
	public void rememberLastFilledArray(AppPreferenceStore preferenceStore, LinkedHashMap<String, Element> selectedFields, String domain) {
		if (preferenceStore != null && selectedFields != null) {
			ProfileManager prMgr = new ProfileManager(profileStore);
			for (Map.Entry<String, Element> entry : selectedFields.entrySet()) {
				Element e = entry.getValue();
				if (e != null) {
					if (e.isArrayElement() || e.isFieldArray()) {
						if (prMgr.arrayHasData(profileStore, e) && e.getPosition() >= 0) {
							preferenceStore.setSelectedArrayIndex(domain, entry.getKey(), e.getPosition());
						}
					}
				}
			}
		}
	}
}
