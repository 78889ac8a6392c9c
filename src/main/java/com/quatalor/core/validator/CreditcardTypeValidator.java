/*
 * Classifies a partly typed card number by checking prefixes in a fixed order, where the first
 * match wins. More specific prefixes are tested before broader ones that contain them: Visa
 * Electron before Visa, Dankort (5019) before Maestro's 50, and the Discover range 622126–622925
 * before Maestro's 6.
 */
package com.quatalor.core.validator;

/**
 * Names a card's issuer from the first digits of its number, as the user types it. The names are
 * the card types of the profile schema.
 */
public final class CreditcardTypeValidator {

    /**
     * Prefixes differ in length. A typed number that is still the start of one of them cannot yet
     * be called Visa.
     */
    private static final String[] VISA_ELECTRON = {"4026", "417500", "4405", "4508", "4844", "4913", "4917"};
    private static final String[] LASER = {"6304", "6706", "6709", "6771"};

    private CreditcardTypeValidator() {
    }

    /**
     * Null for an empty, non-numeric or not yet unambiguous number.
     */
    public static String getCreditcardType(String number) {
        if (number == null) {
            return null;
        }
        // Spaces and hyphens are removed first, so "4175 00" is checked as "417500".
        String digits = number.replaceAll("[ -]", "");
        if (digits.isEmpty() || !digits.matches("\\d+")) {
            return null;
        }
        if (startsWithAny(digits, VISA_ELECTRON)) {
            return "Visa Electron";
        }
        if (digits.startsWith("5019")) {
            return "Dankort";
        }
        // "41" is the start of 417500 and gives null, "42" gives Visa, "4175" still gives null,
        // and "41751" gives Visa.
        if (digits.startsWith("4") && !isStartOfAny(digits, VISA_ELECTRON)) {
            return "Visa";
        }
        // inRange needs the full prefix length, so "222" is not yet MasterCard while "2500" is.
        if (inRange(digits, 51, 55, 2) || inRange(digits, 2221, 2720, 4)) {
            return "MasterCard";
        }
        if (digits.startsWith("34") || digits.startsWith("37")) {
            return "American Express";
        }
        if (inRange(digits, 300, 305, 3) || digits.startsWith("3095") || digits.startsWith("36")
                || digits.startsWith("38") || digits.startsWith("39")) {
            return "Diners Club";
        }
        if (inRange(digits, 3528, 3589, 4)) {
            return "JCB";
        }
        if (digits.startsWith("6011") || inRange(digits, 622126, 622925, 6) || inRange(digits, 644, 649, 3)
                || digits.startsWith("65")) {
            return "Discover";
        }
        if (startsWithAny(digits, LASER)) {
            return "Laser";
        }
        // Requires at least 4 digits and excludes all of 622, so "6759" is Maestro while "62200"
        // outside the Discover range gives null.
        if ((digits.startsWith("50") || inRange(digits, 56, 58, 2) || digits.startsWith("6")) && digits.length() >= 4
                && !digits.startsWith("622")) {
            return "Maestro";
        }
        return null;
    }

    private static boolean startsWithAny(String digits, String[] prefixes) {
        for (String prefix : prefixes) {
            if (digits.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isStartOfAny(String digits, String[] prefixes) {
        for (String prefix : prefixes) {
            // The reverse of startsWithAny: true when the typed digits are a prefix of one of the
            // listed prefixes.
            if (prefix.startsWith(digits)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inRange(String digits, int low, int high, int length) {
        if (digits.length() < length) {
            return false;
        }
        // At most six digits are parsed, which always fits in an int.
        int prefix = Integer.parseInt(digits.substring(0, length));
        return prefix >= low && prefix <= high;
    }
}
