/*
 * Supplies fixed groups of interchangeable values to the matcher, chosen by which role flag the
 * element carries. Each group lists its canonical value first and other spellings after it. The
 * matcher compares them only after lowercasing and dropping everything but letters and digits, so
 * "Dr." and "dr" both fall in the Dr group.
 */
package net.nordedex.helper.matching;

import android.content.Context;

import net.nordedex.schema.Element;

/**
 * The values that mean the same for honorific, gender and administrative-area fields. The first
 * value of each group is the one the profile holds.
 */
public class POPMatchingProviderFields {

    /**
     * Shared empty result for a null element or one with none of the three roles, which leaves the
     * matcher with plain normalised equality.
     */
    private static final String[][] NONE = {};

    /**
     * A group of one still matters: option lookup maps "ms." to the canonical "Ms".
     */
    private static final String[][] HONORIFICS = {
            {"Mr", "Mister"}, {"Mrs", "Missus"}, {"Ms"}, {"Miss"}, {"Mx"}, {"Dr", "Doctor"},
            {"Prof", "Professor"}, {"Rev", "Reverend"}, {"Sir"}, {"Dame"}, {"Lady"}, {"Lord"}
    };

    /**
     * Single letters are matched after normalisation too, so a form offering "m" matches a profile
     * holding "Male".
     */
    private static final String[][] GENDERS = {
            {"Male", "M", "Man"}, {"Female", "F", "Woman"}
    };

    /**
     * Order matters: option lookup returns the first group holding the text, so the abbreviations
     * listed twice, "WA" and "NT", resolve to the earlier, Australian entries.
     */
    private static final String[][] ADMINISTRATIVE_AREAS = {
            {"Australian Capital Territory", "ACT"}, {"New South Wales", "NSW"},
            {"Northern Territory", "NT"}, {"Queensland", "QLD"}, {"South Australia", "SA"},
            {"Tasmania", "TAS"}, {"Victoria", "VIC"}, {"Western Australia", "WA"},
            {"Alabama", "AL"}, {"Alaska", "AK"}, {"Arizona", "AZ"}, {"Arkansas", "AR"},
            {"California", "CA"}, {"Colorado", "CO"}, {"Connecticut", "CT"}, {"Delaware", "DE"},
            {"District of Columbia", "DC"}, {"Florida", "FL"}, {"Georgia", "GA"}, {"Hawaii", "HI"},
            {"Idaho", "ID"}, {"Illinois", "IL"}, {"Indiana", "IN"}, {"Iowa", "IA"}, {"Kansas", "KS"},
            {"Kentucky", "KY"}, {"Louisiana", "LA"}, {"Maine", "ME"}, {"Maryland", "MD"},
            {"Massachusetts", "MA"}, {"Michigan", "MI"}, {"Minnesota", "MN"}, {"Mississippi", "MS"},
            {"Missouri", "MO"}, {"Montana", "MT"}, {"Nebraska", "NE"}, {"Nevada", "NV"},
            {"New Hampshire", "NH"}, {"New Jersey", "NJ"}, {"New Mexico", "NM"}, {"New York", "NY"},
            {"North Carolina", "NC"}, {"North Dakota", "ND"}, {"Ohio", "OH"}, {"Oklahoma", "OK"},
            {"Oregon", "OR"}, {"Pennsylvania", "PA"}, {"Rhode Island", "RI"},
            {"South Carolina", "SC"}, {"South Dakota", "SD"}, {"Tennessee", "TN"}, {"Texas", "TX"},
            {"Utah", "UT"}, {"Vermont", "VT"}, {"Virginia", "VA"}, {"Washington", "WA"},
            {"West Virginia", "WV"}, {"Wisconsin", "WI"}, {"Wyoming", "WY"},
            {"Alberta", "AB"}, {"British Columbia", "BC"}, {"Manitoba", "MB"},
            {"New Brunswick", "NB"}, {"Newfoundland and Labrador", "NL"}, {"Nova Scotia", "NS"},
            {"Ontario", "ON"}, {"Prince Edward Island", "PE"}, {"Quebec", "QC"},
            {"Saskatchewan", "SK"}, {"Northwest Territories", "NT"}, {"Nunavut", "NU"}, {"Yukon", "YT"}
    };

    public POPMatchingProviderFields(Context context) {
    }

    /**
     * The groups for the element's kind; none for other elements.
     */
    public String[][] getEquivalentValues(Element element) {
        // The flags are tested in this order, so an element with several roles gets the first
        // one's groups; the arrays returned are the shared static ones and must not be modified.
        if (element == null) {
            return NONE;
        } else if (element.isHonorific()) {
            return HONORIFICS;
        } else if (element.isGender()) {
            return GENDERS;
        } else if (element.isAdministrativeArea()) {
            return ADMINISTRATIVE_AREAS;
        }
        return NONE;
    }
}
