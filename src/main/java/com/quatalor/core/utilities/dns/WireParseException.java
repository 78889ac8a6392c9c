package com.quatalor.core.utilities.dns;

import java.io.IOException;

/**
 * A DNS parse exception, thrown when an invalid DNS packet is found.
 *
 */

public class WireParseException extends IOException {

    /**
     * This form leaves the exception message null.
     */
    public
    WireParseException() {
        super();
    }

    public
    WireParseException(String s) {
        super(s);
    }
}
