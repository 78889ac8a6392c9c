/*
 * Turns a raw JSON response body into the model object for the request's endpoint.
 * getModelObjectFromJSON picks a model class from the endpoint in params, parses the text and
 * passes it with params to that model's constructor. Null input, parse or constructor errors,
 * endpoints with no mapping and invalid models all surface as ConsumerClientException.
 */
package com.quatalor.core.apiclientv2;

import android.content.Context;

import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.model.FillrAddressComponentList;
import com.quatalor.core.model.FillrAddressParseComponentList;
import com.quatalor.core.model.FillrAddressQueryResultList;
import com.quatalor.core.model.FillrPerformanceStatsResponse;
import com.quatalor.core.model.ModelBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumerAPIResultProcessor {

  /**
   * Returns obj[key1][key2] as an array, or null when key1 is absent or JSON null, or when key2 is
   * absent or null in the inner object.
   */
  private static JSONArray getJSONArray(JSONObject obj, String key1, String key2) throws JSONException {
	  if (obj.isNull(key1)) return null;
	  JSONObject inner = obj.getJSONObject(key1);
	  if (inner == null || inner.isNull(key2)) return null;
	  return inner.getJSONArray(key2);
  }
  
  /**
   * Returns null instead of throwing when key is absent or JSON null.
   */
  private static JSONArray getJSONArray(JSONObject obj, String key) throws JSONException {
	  if (obj.isNull(key)) return null;
	  return obj.getJSONArray(key);
  }
  
  public static ModelBase getModelObjectFromJSON(Context context, String jsonData, ConsumerAPIClientParams params) throws ConsumerClientException {
    ModelBase object = null;
 
    if (jsonData == null) {
      // In case of empty response, throw exception
      throw new ConsumerClientException("Received empty response from API.");
    }
    
    APIEndpoint endPoint = params.getEndpoint();
    
    try {
      switch (endPoint) {
        case GET_MAPPED_FIELDS:
          object = new FillrMappedFields(new JSONObject(jsonData), context, params);
          break;
        case GET_PLACE_DETAILS:
          object = new FillrAddressComponentList(new JSONObject(jsonData), params);
          break;
          case GET_PLACE_QUERY:
          object = new FillrAddressQueryResultList(new JSONObject(jsonData), params);
            break;
        case GET_PARSED_ADDRESS:
          object = new FillrAddressParseComponentList(new JSONObject(jsonData), params);
          break;
        case FILL_PERFORMANCE_STAT:
          object = new FillrPerformanceStatsResponse(new JSONObject(jsonData), params);
          break;
        // Unmapped endpoints leave object null, which the check below reports as having no
        // conversion defined.
        default:
      }
    } catch (Exception ex) {
      // catch decoding error
      ErrorReportHandler.reportException(ex);
      // Any exception, including a JSONException from malformed text, is reported and rethrown
      // with only its message, so the original cause is not attached.
      throw new ConsumerClientException("Error decoding response: "+ex.getMessage());
    }
    if (object == null) {
      throw new ConsumerClientException("No data conversion is defined for : "+endPoint.getDesc());
    }
    else if (!object.isValid()) {
      throw new ConsumerClientException("Received invalid result for : "+endPoint.getDesc());
    }
    return object;
  }
  
}
