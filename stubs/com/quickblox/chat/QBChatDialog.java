// Stands in for a QuickBlox chat dialog: dialogs live in this process by id (made on first use),
// holding their messages in the order sent. A message is sent as the logged-in chat user and
// delivered to every listener of the dialog; callbacks are posted to the main thread.
package com.quickblox.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QBChatDialog {
    private static final Map<String, List<QBChatMessage>> dialogs = new HashMap<>();
    private static final Map<String, List<QBMessageListener>> listeners = new HashMap<>();
    // The service clock: wall time at start plus the monotonic clock (a Robolectric test moves it with idleFor).
    private static final long start = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    private final String id;

    public QBChatDialog(String dialogId) {
        id = dialogId;
    }

    static List<QBChatMessage> messages(String dialogId) {
        return dialogs.computeIfAbsent(dialogId, k -> new ArrayList<>());
    }

    /** The messages sent so far, oldest first. */
    public void getMessages(QBEntityCallback<ArrayList<QBChatMessage>> callback) {
        ArrayList<QBChatMessage> list = new ArrayList<>(messages(id));
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(list, new Bundle()));
    }

    public void sendMessage(QBChatMessage message) throws QBResponseException {
        if (QBChatService.getInstance().getUser() == null) throw new QBResponseException("Not logged in");
        message.senderId = QBChatService.getInstance().getUser().getId();
        message.dateSent = (start + SystemClock.elapsedRealtime()) / 1000;
        messages(id).add(message);
        for (QBMessageListener l : new ArrayList<>(listeners.computeIfAbsent(id, k -> new ArrayList<>()))) {
            new Handler(Looper.getMainLooper()).post(() -> l.processMessage(message));
        }
    }

    public void addMessageListener(QBMessageListener listener) {
        listeners.computeIfAbsent(id, k -> new ArrayList<>()).add(listener);
    }

    public void removeMessageListener(QBMessageListener listener) {
        listeners.computeIfAbsent(id, k -> new ArrayList<>()).remove(listener);
    }
}
