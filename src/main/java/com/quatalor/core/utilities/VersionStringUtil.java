package com.quatalor.core.utilities;

public class VersionStringUtil
{
    /**
     * Compare two version strings (Assuming the version strings can be split by '.' as delimiter)
     *
     * If version1 > version2 then return 1
     * If version1 == version2 then return 0
     * If version1 < version2 then return -1
     */
    public static int compareVersionString(String version1, String version2){

        String[] version1Tokens = version1.split("\\.");
        String[] version2Tokens = version2.split("\\.");
        int i;
        // Stop at the first position where the two tokens differ as text.
        for(i = 0; i < version1Tokens.length && i < version2Tokens.length ; i++) {
            if(!version1Tokens[i].equals(version2Tokens[i]))
                break;
        }
        if(i < version1Tokens.length && i < version2Tokens.length ){
            // Differing tokens compare as integers, so "1.10" beats "1.9"; a non-numeric token
            // throws NumberFormatException.
            return Integer.signum(Integer.valueOf(version1Tokens[i]).compareTo(Integer.valueOf(version2Tokens[i])));
        } else {
            // One list is a prefix of the other, so the longer wins: "1.2.1" beats "1.2".
            return Integer.signum(version1Tokens.length - version2Tokens.length);
        }
    }
}
