package com.quatalor.core.apiclientv2;

import com.quatalor.core.model.ModelBase;

/**
 * The API response wrapper object. 
 * This holds the error wrapper object, api params object, and 
 * model object.
 */
public class ConsumerAPIResponse {
	private ConsumerClientException mError                          = null;
	private ModelBase               mData                           = null;
	private ConsumerAPIClientParams mParams                         = null;
	private boolean                 mFromCache                      = false;

	/**
	 * Initialize an API response, with an error 
	 */
	public ConsumerAPIResponse(ConsumerClientException error, ConsumerAPIClientParams params) {
		// Error responses leave mData null, so getData() never returns data for them.
		mError = error;
		mParams = params;
	}

	/**
	 * Initialize an API response, with a model object
	 */
	public ConsumerAPIResponse(ModelBase data, ConsumerAPIClientParams params) {
		mError = null;
		mParams = params;
		mData = data;
	}

	/** The model object */
	public ModelBase getData() throws ConsumerClientException {
		// A stored error is rethrown rather than returned, so callers must catch
		// ConsumerClientException to tell failure from a null model.
		if (mError != null)
			throw mError;
		return mData;
	}

	/** The API parameter object */
	public ConsumerAPIClientParams getParams() {
		return mParams;
	}
	
	/**
	 * Stays false unless a caller marks the response as served from cache.
	 */
	public void setFromCache(boolean state) {
		mFromCache = state;
	}
	public boolean getFromCache() {
		return mFromCache;
	}
}
