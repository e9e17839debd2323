// Stands in for the QuickBlox SDK's settings; the in-process service needs no application keys.
package com.quickblox.core;

import android.content.Context;

public class QBSettings {
    private static final QBSettings instance = new QBSettings();

    public static QBSettings getInstance() {
        return instance;
    }

    public void init(Context context, String appId, String authKey, String authSecret) {
    }

    public void setAccountKey(String accountKey) {
    }
}
