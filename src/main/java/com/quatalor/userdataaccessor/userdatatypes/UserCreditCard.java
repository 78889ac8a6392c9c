/*
 * Immutable holder for one saved payment card: nickname, number, type, expiry, CCV and name on
 * card. Each value is kept exactly as passed to the constructor, and no field is checked.
 */
package com.quatalor.userdataaccessor.userdatatypes;

import java.util.Calendar;

/**
 * type is stored as the card's Type value and expiry as its month and year; both are required.
 */
public class UserCreditCard {
    private final String nickname;
    private final String number;
    private final String type;
    private final Calendar expiry;
    private final String ccv;
    private final String nameOnCard;

    public UserCreditCard(String nickname, String number, String type, Calendar expiry, String ccv, String nameOnCard) {
        this.nickname = nickname;
        this.number = number;
        this.type = type;
        this.expiry = expiry;
        this.ccv = ccv;
        this.nameOnCard = nameOnCard;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the same Calendar instance the constructor received. Calendar is mutable, so a
     * caller that changes it changes the expiry every holder of this card sees.
     */
    public Calendar getExpiry() {
        return expiry;
    }

    public String getCCV() {
        return ccv;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }
}
