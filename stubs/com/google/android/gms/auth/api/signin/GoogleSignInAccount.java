// Stand-in for Google Sign-In's account; EXTRA_* name the result intent's extras that carry it.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    public static final String EXTRA_ID = "id", EXTRA_DISPLAY_NAME = "display_name", EXTRA_EMAIL = "email";
    private final String id, displayName, email;

    public GoogleSignInAccount(String id, String displayName, String email) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
