// Stand-in for Google Play services GoogleSignInAccount: the local account's id.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String mId;

    GoogleSignInAccount(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
