// Stands in for the QuickBlox push service: keeps the subscriptions in this process, one per
// device (a new one for the same device replaces the old).
package com.quickblox.messages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;
import java.util.Objects;

public class QBPushNotifications {
    private static final ArrayList<QBSubscription> subscriptions = new ArrayList<>();

    public static void createSubscription(QBSubscription subscription, QBEntityCallback<ArrayList<QBSubscription>> callback) {
        subscriptions.removeIf(s -> Objects.equals(s.getDeviceUdid(), subscription.getDeviceUdid()));
        subscriptions.add(subscription);
        ArrayList<QBSubscription> created = new ArrayList<>();
        created.add(subscription);
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(created, new Bundle()));
    }

    public static void getSubscriptions(QBEntityCallback<ArrayList<QBSubscription>> callback) {
        ArrayList<QBSubscription> all = new ArrayList<>(subscriptions);
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(all, new Bundle()));
    }
}
