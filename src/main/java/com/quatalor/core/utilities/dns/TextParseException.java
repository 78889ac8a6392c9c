package com.quatalor.core.utilities.dns;

import java.io.IOException;

/**
 * An exception thrown when a textual representation of a DNS record is invalid.
 *
 */

public class TextParseException extends IOException {

    /**
     * Carries only a message; no position or cause is kept.
     */
    public
    TextParseException(String s) {
        super(s);
    }
}
