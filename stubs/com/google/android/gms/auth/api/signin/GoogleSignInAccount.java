// Stand-in for Google Play services' GoogleSignInAccount, which is not served: the signed-in user's account.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String mEmail;
    private final String mGivenName;
    private final String mFamilyName;

    public GoogleSignInAccount(String email, String givenName, String familyName) {
        mEmail = email;
        mGivenName = givenName;
        mFamilyName = familyName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getGivenName() {
        return mGivenName;
    }

    public String getFamilyName() {
        return mFamilyName;
    }
}
