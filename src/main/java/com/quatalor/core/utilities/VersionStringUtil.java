package com.quatalor.core.utilities;

public class VersionStringUtil
{
    /**
     * Compare two version strings (Assuming the version strings can be split by '.' as delimiter)
     *
     * If zoomV1 > zoomV2 then return 1
     * If zoomV1 == zoomV2 then return 0
     * If zoomV1 < zoomV2 then return -1
     */
    public static int compareVersionString(String zoomV1, String zoomV2){

        String[] zoomV1Tokens = zoomV1.split("\\.");
        String[] zoomV2Tokens = zoomV2.split("\\.");
        int i;
        // Stop at the first position where the two tokens differ as text.
        for(i = 0; i < zoomV1Tokens.length && i < zoomV2Tokens.length ; i++) {
            if(!zoomV1Tokens[i].equals(zoomV2Tokens[i]))
                break;
        }
        if(i < zoomV1Tokens.length && i < zoomV2Tokens.length ){
            // Differing tokens compare as integers, so "1.10" beats "1.9"; a non-numeric token
            // throws NumberFormatException.
            return Integer.signum(Integer.valueOf(zoomV1Tokens[i]).compareTo(Integer.valueOf(zoomV2Tokens[i])));
        } else {
            // One list is a prefix of the other, so the longer wins: "1.2.1" beats "1.2".
            return Integer.signum(zoomV1Tokens.length - zoomV2Tokens.length);
        }
    }
}
