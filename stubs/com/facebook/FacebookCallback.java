// Stand-in for Facebook login's FacebookCallback: how a login ends.
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
