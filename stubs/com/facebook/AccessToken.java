// Stand-in for Facebook login's AccessToken: the account signed into the stand-in. None until a run or test calls setCurrentAccessToken.
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    public final String userId, name;

    public AccessToken(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
