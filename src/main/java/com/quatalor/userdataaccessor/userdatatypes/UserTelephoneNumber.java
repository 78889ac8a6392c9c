/*
 * Immutable holder for a landline number in four parts (country code, area code, number and
 * extension), stored as given without validation. A number with no extension carries whatever the
 * caller passed, null or empty.
 */
package com.quatalor.userdataaccessor.userdatatypes;

public class UserTelephoneNumber {
    private final String countryCode;
    private final String areaCode;
    private final String number;
    private final String extension;

    public UserTelephoneNumber(String countryCode, String areaCode, String number, String extension) {
        this.countryCode = countryCode;
        this.areaCode = areaCode;
        this.number = number;
        this.extension = extension;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getNumber() {
        return number;
    }

    public String getExtension() {
        return extension;
    }
}
