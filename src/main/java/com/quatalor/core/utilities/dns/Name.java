package com.quatalor.core.utilities.dns;

import java.io.ByteArrayOutputStream;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A domain name, kept as its labels in wire format (each label a length byte and its bytes).
 * An absolute name ends with the empty root label.
 */
public class Name {

    private static final int MAXNAME = 255;
    private static final int MAXLABEL = 63;

    private byte[] name;
    private boolean absolute;

    Name() {
        name = new byte[0];
    }

    private Name(byte[] name, boolean absolute) {
        this.name = name;
        this.absolute = absolute;
    }

    /**
     * Appends n wire format labels from array at start. Stops without error once the name is
     * absolute, at a bad label length, or when the name would exceed 255 bytes.
     */
    void appendSafe(byte[] array, int start, int n) {
        int pos = start;
        for (int i = 0; i < n && !absolute; i++) {
            int len = array[pos] & 0xFF;
            if (len > MAXLABEL || name.length + len + 1 > MAXNAME)
                return;
            byte[] grown = Arrays.copyOf(name, name.length + len + 1);
            System.arraycopy(array, pos, grown, name.length, len + 1);
            name = grown;
            absolute = len == 0;
            pos += len + 1;
        }
    }

    /**
     * Parses a dotted name. A trailing dot makes it absolute, otherwise it is relative.
     * Names with non-ASCII characters are converted to their ASCII (punycode) form first.
     */
    public static Name fromString(String s) throws TextParseException {
        if (s.isEmpty())
            throw new TextParseException("empty name");
        if (s.equals("."))
            return new Name(new byte[]{0}, true);
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0x7F) {
                s = IDN.toASCII(s);
                break;
            }
        }
        boolean absolute = s.endsWith(".");
        String[] labels = (absolute ? s.substring(0, s.length() - 1) : s).split("\\.", -1);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        for (String label : labels) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            if (bytes.length == 0)
                throw new TextParseException("empty label");
            if (bytes.length > MAXLABEL)
                throw new TextParseException("label too long");
            wire.write(bytes.length);
            wire.write(bytes, 0, bytes.length);
        }
        if (absolute)
            wire.write(0);
        if (wire.size() > MAXNAME)
            throw new TextParseException("Name too long");
        return new Name(wire.toByteArray(), absolute);
    }

    /**
     * Returns prefix followed by suffix, or prefix itself if it is already absolute.
     */
    public static Name concatenate(Name prefix, Name suffix) throws NameTooLongException {
        if (prefix.absolute)
            return prefix;
        if (prefix.name.length + suffix.name.length > MAXNAME)
            throw new NameTooLongException();
        byte[] joined = Arrays.copyOf(prefix.name, prefix.name.length + suffix.name.length);
        System.arraycopy(suffix.name, 0, joined, prefix.name.length, suffix.name.length);
        return new Name(joined, suffix.absolute);
    }

    public boolean isAbsolute() {
        return absolute;
    }

    /**
     * Writes the name; a suffix already written to the message (as recorded in c) is replaced by a
     * pointer to it.
     */
    public void toWire(DNSOutput out, Compression c) {
        if (!absolute)
            throw new IllegalArgumentException("toWire() called on non-absolute name");
        int pos = 0;
        while (name[pos] != 0) {
            Name suffix = new Name(Arrays.copyOfRange(name, pos, name.length), true);
            int pointer = c == null ? -1 : c.get(suffix);
            if (pointer >= 0) {
                out.writeU16(0xC000 | pointer);
                return;
            }
            if (c != null)
                c.add(out.current(), suffix);
            int len = name[pos] + 1;
            out.writeByteArray(name, pos, len);
            pos += len;
        }
        out.writeU8(0);
    }

    private static int lower(byte b) {
        return b >= 'A' && b <= 'Z' ? b + ('a' - 'A') : b;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Name))
            return false;
        Name other = (Name) o;
        if (absolute != other.absolute || name.length != other.name.length)
            return false;
        for (int i = 0; i < name.length; i++) {
            if (lower(name[i]) != lower(other.name[i]))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (byte b : name)
            h = 31 * h + lower(b);
        return h;
    }
}
