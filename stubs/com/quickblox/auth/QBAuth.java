// Stands in for the QuickBlox service's sign-in: users live in this process, by login. The first
// session for a login creates that user with a new id; a later one must bring the same password.
package com.quickblox.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import java.util.HashMap;
import java.util.Map;

public class QBAuth {
    private static final Map<String, QBUser> users = new HashMap<>();

    public static void createSession(QBUser user, QBEntityCallback<QBSession> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        QBUser known = users.get(user.getLogin());
        if (known == null) {
            known = new QBUser();
            known.setId(users.size() + 1);
            known.setLogin(user.getLogin());
            known.setPassword(user.getPassword());
            users.put(known.getLogin(), known);
        } else if (!known.getPassword().equals(user.getPassword())) {
            main.post(() -> callback.onError(new QBResponseException("Unauthorized")));
            return;
        }
        QBSession session = new QBSession(known.getId());
        main.post(() -> callback.onSuccess(session, new Bundle()));
    }
}
