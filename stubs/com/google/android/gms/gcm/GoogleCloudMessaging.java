// Stand-in for Google Cloud Messaging registration: register hands out a new registration id "<senderId>:<uuid>".
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String senderId) throws IOException {
        return senderId + ":" + UUID.randomUUID();
    }
}
