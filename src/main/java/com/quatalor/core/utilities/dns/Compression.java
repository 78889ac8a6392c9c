package com.quatalor.core.utilities.dns;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers where names were written in a message, so later copies can point back to them.
 */
public class Compression {

    /** Compression pointers hold 14 bits of offset. */
    private static final int MAX_POINTER = 0x3FFF;

    private final Map<Name, Integer> offsets = new HashMap<>();

    public void add(int pos, Name name) {
        if (pos > MAX_POINTER)
            return;
        offsets.put(name, pos);
    }

    /** Returns the offset where the name was written, or -1. */
    public int get(Name name) {
        Integer pos = offsets.get(name);
        return pos == null ? -1 : pos;
    }
}
