// Stand-in for Google Sign-In's Auth entry point: the sign-in intent, and the account read back from the result intent a run hands back (extras named in GoogleSignInAccount).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class Auth {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

    public static class GoogleSignInApi {
        public static Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        public static GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra(GoogleSignInAccount.EXTRA_ID) == null) {
                return new GoogleSignInResult(null);
            }
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(GoogleSignInAccount.EXTRA_ID),
                    data.getStringExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME), data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL)));
        }
    }
}
