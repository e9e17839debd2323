// Stands in for the QuickBlox chat service: one chat login per process (set at once, callback
// posted to the main thread) and the read marks of a dialog's messages.
package com.quickblox.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import java.util.Collection;

public class QBChatService {
    private static final QBChatService instance = new QBChatService();
    private QBUser user;

    public static class ConfigurationBuilder {
        public ConfigurationBuilder setSocketTimeout(int seconds) { return this; }
        public ConfigurationBuilder setKeepAlive(boolean keepAlive) { return this; }
        public ConfigurationBuilder setUseTls(boolean useTls) { return this; }
    }

    public static QBChatService getInstance() {
        return instance;
    }

    public static void setConfigurationBuilder(ConfigurationBuilder builder) {
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void setDefaultAutoSendPresenceInterval(int seconds) {
    }

    public void setReconnectionAllowed(boolean allowed) {
    }

    /** The logged-in user (the one messages are sent as), or null. */
    public QBUser getUser() {
        return user;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public void login(QBUser user, QBEntityCallback<Void> callback) {
        this.user = user;
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null, new Bundle()));
    }

    public void logout(QBEntityCallback<Void> callback) {
        user = null;
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null, new Bundle()));
    }

    /** Marks the dialog's messages from others read by the logged-in user (the app passes no message ids). */
    public static void markMessagesAsRead(String dialogId, Collection<String> messageIds, QBEntityCallback<Void> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (instance.user == null) {
                callback.onError(new QBResponseException("Not logged in"));
                return;
            }
            for (QBChatMessage m : QBChatDialog.messages(dialogId)) {
                if (!m.getSenderId().equals(instance.user.getId())) m.getReadIds().add(instance.user.getId());
            }
            callback.onSuccess(null, new Bundle());
        });
    }
}
