// Stand-in for Google Play services GoogleSignInApi. Sign-in stands for one local account, made once
// per install and kept in SharedPreferences: the sign-in intent carries that account's id, and the
// result read back from it is a success with that account. A null or foreign intent (the user
// cancelled) gives a failed result. revokeAccess answers with a success Status.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

public final class GoogleSignInApi {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_ACCOUNT_ID = "googleSignInAccountId";

    public Intent getSignInIntent(GoogleApiClient client) {
        SharedPreferences prefs = client.getContext()
                .getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
        String id = prefs.getString("account_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("account_id", id).apply();
        }
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_ACCOUNT_ID, id);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !ACTION_SIGN_IN.equals(data.getAction()) || !data.hasExtra(EXTRA_ACCOUNT_ID)) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ACCOUNT_ID)));
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
