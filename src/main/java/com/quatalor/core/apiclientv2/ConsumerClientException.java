/*
 * Carries an API failure's message with an optional string error code, extra info text or integer
 * response code; each constructor fills only its own fields, leaving the rest null or zero.
 */
package com.quatalor.core.apiclientv2;

public class ConsumerClientException extends Exception {

	private static final long serialVersionUID = -8900616066431557643L;
	public static final int NO_FIELDS_ERROR_CODE = 450;
	private String mCode = null;
    private String mAdditionalInfo = null;
    /**
     * Stays 0 unless the (int, String) constructor is used.
     */
    private int responseCode;

	public ConsumerClientException(String message) {
		super(message);
	}
	
    public ConsumerClientException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }
    

	public ConsumerClientException(String message, String code) {
		super(message);
		mCode = code;
	}
	
    public ConsumerClientException(String message, String code, String info) {
        super(message);
        mCode           = code;
        mAdditionalInfo = info;
    }
    
	/**
	 * Matches case-insensitively, whereas hasErrorCode needs an exact match; both are false when
	 * no code was set.
	 */
	private boolean checkAPIError(String errCode) {
		if (mCode != null) {
			return mCode.compareToIgnoreCase(errCode) == 0;
		}
		return false;
	}
	
	public boolean hasErrorCode(String code) {
		return (mCode != null && mCode.equals(code));
	}
	
	public String getCode() {
		return mCode;
	}
	
	public boolean hasAdditionalInfo() {
	  return (mAdditionalInfo != null);
	}

	public String getAdditionalInfo() {
      return mAdditionalInfo;
    }
	
	public int getResponseCode(){
	    return responseCode;
	}

}
