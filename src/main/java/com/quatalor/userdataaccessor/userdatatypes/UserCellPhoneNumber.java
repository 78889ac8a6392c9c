/*
 * Immutable pair of a country code and a mobile number, stored exactly as passed to the
 * constructor with no validation or formatting.
 */
package com.quatalor.userdataaccessor.userdatatypes;

public class UserCellPhoneNumber {
    private final String countryCode;
    private final String number;

    public UserCellPhoneNumber(String countryCode, String number) {
        this.countryCode = countryCode;
        this.number = number;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getNumber() {
        return number;
    }
}
