package net.nordedex.helper.matching;

import java.util.Locale;

import net.nordedex.schema.Element;

/**
 * Tells whether a form's value and the profile's value mean the same for a field, though the texts
 * differ: equal once case and punctuation are ignored, or in one group of the provider's values.
 */
public class POPMatchingManager {

    private POPMatchingProviderFields mProvider;

    public void setProvider(POPMatchingProviderFields provider) {
        mProvider = provider;
    }

    public boolean matchElement(String fieldNameSpace, String profileValue, String formValue, Element element) {
        String profile = normalise(profileValue);
        String form = normalise(formValue);
        if (profile == null || form == null) {
            return false;
        }
        if (profile.equals(form)) {
            return true;
        }
        for (String[] group : groups(element)) {
            if (contains(group, profile) && contains(group, form)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The profile's value for a form's option text, or null when the option is not known.
     */
    public String getMatchedFormValue(String fieldNameSpace, String formOptionText, Element element) {
        String option = normalise(formOptionText);
        if (option != null) {
            for (String[] group : groups(element)) {
                if (contains(group, option)) {
                    return group[0];
                }
            }
        }
        return null;
    }

    private String[][] groups(Element element) {
        return mProvider != null ? mProvider.getEquivalentValues(element) : new String[0][];
    }

    private static boolean contains(String[] group, String normalisedValue) {
        for (String value : group) {
            if (normalisedValue.equals(normalise(value))) {
                return true;
            }
        }
        return false;
    }

    private static String normalise(String value) {
        return value != null ? value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{Nd}]", "") : null;
    }
}
