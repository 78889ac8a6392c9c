package com.quatalor.core.utilities.dns;

import java.io.ByteArrayOutputStream;

/**
 * A growable buffer for a DNS message in wire format (network byte order).
 */
public class DNSOutput {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream(32);

    public void writeU8(int val) {
        if (val < 0 || val > 0xFF)
            throw new IllegalArgumentException(val + " out of range for an unsigned 8 bit value");
        out.write(val);
    }

    public void writeU16(int val) {
        if (val < 0 || val > 0xFFFF)
            throw new IllegalArgumentException(val + " out of range for an unsigned 16 bit value");
        out.write(val >>> 8);
        out.write(val);
    }

    public void writeByteArray(byte[] b, int off, int len) {
        out.write(b, off, len);
    }

    /** The number of bytes written so far, i.e. the offset of the next byte. */
    public int current() {
        return out.size();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
