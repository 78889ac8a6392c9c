/*
 * Part of the stand-in for the app's API server and the maps web service (see ApiStub): splits a
 * one-line address such as "Unit 4, 12 Collins Street, Melbourne VIC 3000, Australia" into the
 * profile's address fields, as those services would.
 */
package com.quatalor.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits by commas and patterns alone, looking nothing up, whereas the maps service resolves an
 * address against its own place data.
 */
final class AddressParser {

    private static final Pattern UNIT = Pattern.compile("(?i)(?:unit|apt|apartment|suite|flat)\\s+(\\w+)");
    private static final Pattern LEVEL = Pattern.compile("(?i)(?:level|floor)\\s+(\\w+)");
    private static final Pattern PO_BOX = Pattern.compile("(?i)p\\.?\\s*o\\.?\\s*box\\s+(\\w+)");
    private static final Pattern STREET = Pattern.compile("(?:(\\w+)\\s*/\\s*)?(\\d+[A-Za-z]?(?:-\\d+)?)\\s+(.+)");
    private static final Pattern POSTCODE = Pattern.compile("\\d{3,6}");
    private static final Pattern STATE_CODE = Pattern.compile("[A-Z]{2,3}");

    private AddressParser() {
    }

    /**
     * Field name (UnitNumber, LevelNumber, POBox, StreetNumber, StreetName, Suburb,
     * AdministrativeArea, PostalCode, Country) to value, in the order found.
     */
    static Map<String, String> parse(String address) {
        Map<String, String> fields = new LinkedHashMap<>();
        List<String> parts = new ArrayList<>();
        for (String part : address.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        while (!parts.isEmpty() && !fields.containsKey("StreetName") && !fields.containsKey("POBox")) {
            String part = parts.remove(0);
            Matcher m;
            if ((m = UNIT.matcher(part)).matches()) {
                fields.put("UnitNumber", m.group(1));
            } else if ((m = LEVEL.matcher(part)).matches()) {
                fields.put("LevelNumber", m.group(1));
            } else if ((m = PO_BOX.matcher(part)).matches()) {
                fields.put("POBox", m.group(1));
            } else if ((m = STREET.matcher(part)).matches()) {
                if (m.group(1) != null) {
                    fields.put("UnitNumber", m.group(1));
                }
                fields.put("StreetNumber", m.group(2));
                fields.put("StreetName", m.group(3));
            } else {
                fields.put("StreetName", part);
            }
        }
        if (parts.size() > 1 && !parts.get(parts.size() - 1).matches(".*\\d.*")) {
            fields.put("Country", parts.remove(parts.size() - 1));
        }
        for (String part : parts) {
            List<String> words = new ArrayList<>();
            for (String token : part.split("\\s+")) {
                if (POSTCODE.matcher(token).matches() && !fields.containsKey("PostalCode")) {
                    fields.put("PostalCode", token);
                } else if (STATE_CODE.matcher(token).matches() && !fields.containsKey("AdministrativeArea")) {
                    fields.put("AdministrativeArea", token);
                } else {
                    words.add(token);
                }
            }
            if (!words.isEmpty()) {
                String text = String.join(" ", words);
                for (String field : Arrays.asList("Suburb", "AdministrativeArea", "Country")) {
                    if (!fields.containsKey(field)) {
                        fields.put(field, text);
                        break;
                    }
                }
            }
        }
        return fields;
    }
}
