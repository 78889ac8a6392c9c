package net.nordedex.schema.arrays;

import java.util.ArrayList;
import java.util.Map;

import net.nordedex.schema.Element;

/**
 * The profile arrays a user may pick entries from: per array namespace, the stored entries and the
 * number of entries the proposals need.
 */
public class PopArrayProfileSelection {
    private final Map<String, ArrayList<Element>> profileNameSpaces;
    private final Map<String, Integer> profileParents;

    public PopArrayProfileSelection(Map<String, ArrayList<Element>> profileNameSpaces,
            Map<String, Integer> profileParents) {
        this.profileNameSpaces = profileNameSpaces;
        this.profileParents = profileParents;
    }

    public Map<String, ArrayList<Element>> getProfileNameSpaces() {
        return profileNameSpaces;
    }

    public Map<String, Integer> getProfileParents() {
        return profileParents;
    }
}
