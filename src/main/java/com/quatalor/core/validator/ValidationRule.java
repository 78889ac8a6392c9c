package com.quatalor.core.validator;

import android.util.Patterns;

/**
 * This is a util class which contains some basic validations we do with the help
 * of regular expressions
 */
public class ValidationRule {
    public static boolean isEmailValid(String newEmail) {
        boolean isValid = false;

        // Null, empty and whitespace-only input is invalid; surrounding spaces are trimmed before
        // matching.
        if (newEmail != null && newEmail.trim().length() > 0) {

            String expression = newEmail.trim();
            isValid = Patterns.EMAIL_ADDRESS.matcher(expression).matches();
        }

        return isValid;
    }
}
