package com.quatalor.core.utilities.dns;

/**
 * Reads a DNS message in wire format (network byte order).
 */
public class DNSInput {

    private final byte[] array;
    private int pos;

    public DNSInput(byte[] input) {
        array = input;
    }

    public int readU16() throws WireParseException {
        if (array.length - pos < 2)
            throw new WireParseException("end of input");
        int val = ((array[pos] & 0xFF) << 8) | (array[pos + 1] & 0xFF);
        pos += 2;
        return val;
    }
}
