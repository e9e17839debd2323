// Stand-in for Facebook's LoginButton: a click logs in the account signed into the stand-in (AccessToken.setCurrentAccessToken), or cancels when there is none.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored here, unlike the SDK's button.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    /**
     * The SDK delivers results through this manager; the stub ignores it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
