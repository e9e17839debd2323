/*
 * Wraps the QuickBlox SDK. Construction configures the SDK with the app credentials, derives a
 * chat login from the stored user record, creates a session and then logs into chat, all
 * asynchronously. The static chatService and isLoggedIn fields record that login, and getInstance,
 * subscribeUser and logout check them before acting. Because login completes later in a callback,
 * calls made before it succeeds see no logged-in service.
 */
package com.jaltalia.jaltalia.quickblox;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBSettings;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.model.QBUser;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.helpers.AppHelper;

import java.util.ArrayList;

public class Quickblox {

    // Session management
    private static boolean isLoggedIn = false;
    QBUser chatUser;
    private final String APP_ID = "YOUR_APP_ID";
    private final String AUTH_KEY = "YOUR_AUTH_KEY";
    private final String AUTH_SECRET = "YOUR_AUTH_SECRET";
    private final String ACCOUNT_KEY = "YOUR_ACCOUNT_KEY";

    private static Quickblox instance = null;
    private static QBChatService chatService = null;

    protected Quickblox(Context context, UserInformation userInfo) {
        initiateChat(context, userInfo);
    }

    /**
     * Builds a new instance, which starts a new session and login, whenever chat is not known to
     * be logged in. Only after the login callback has fired does it return the cached instance.
     */
    public static Quickblox getInstance(Context context, UserInformation userInfo) {
        if(chatService == null || !chatService.isLoggedIn() || !isLoggedIn) instance = new Quickblox(context, userInfo);
        return instance;
    }

    public static void subscribeUser(Context activity, String registrationID) {
        // Registers this device for GCM pushes in the development environment, keyed by
        // ANDROID_ID. It does nothing unless chat is logged in, and the empty callbacks discard
        // the outcome.
        if(chatService == null || !chatService.isLoggedIn()) return;
        QBSubscription subscription = new QBSubscription(QBNotificationChannel.GCM);
        subscription.setEnvironment(QBEnvironment.DEVELOPMENT);
        subscription.setDeviceUdid(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        subscription.setRegistrationID(registrationID);
        QBPushNotifications.createSubscription(subscription, new QBEntityCallback<ArrayList<QBSubscription>>() {

            @Override
            public void onSuccess(ArrayList<QBSubscription> qbSubscriptions, Bundle bundle) {

            }

            @Override
            public void onError(QBResponseException e) {

            }
        });
    }

    /**
     * Logs out only when a logged-in service exists; isLoggedIn is left as it was.
     */
    public static void logout() {
        if(chatService == null) return;
        if (!chatService.isLoggedIn()) {
            return;
        }

        chatService.logout(new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Bundle bundle) {
            }

            @Override
            public void onError(QBResponseException e) {
            }
        });
    }

    private void initiateChat(Context context, UserInformation userInfo){
        // The SDK must be initialised with the credentials before the session below is created.
        QBSettings.getInstance().init(context, APP_ID, AUTH_KEY, AUTH_SECRET);
        QBSettings.getInstance().setAccountKey(ACCOUNT_KEY);

        chatUser = new QBUser();
        // The login is "user_" plus the MD5 hex of the numeric user id, e.g. id 42 hashes the
        // string "42". The password is the stored secret.
        chatUser.setLogin("user_"+ AppHelper.md5(String.valueOf(userInfo.getUserId())));
        chatUser.setPassword(userInfo.getQuickbloxSecret());

        QBChatService.setDebugEnabled(true);
        QBChatService.setDefaultAutoSendPresenceInterval(60);
        // With reconnection off, the SDK does not restore a dropped connection; getInstance starts
        // a fresh login once isLoggedIn() reports false.
        QBChatService.getInstance().setReconnectionAllowed(false);

        // Set chat service configurations
        //
        QBChatService.ConfigurationBuilder chatServiceConfigurationBuilder = new QBChatService.ConfigurationBuilder();
        // Socket read timeout
        //
        chatServiceConfigurationBuilder.setSocketTimeout(60);
        // Enabled keep-alive
        //
        chatServiceConfigurationBuilder.setKeepAlive(true);
        // Enable use of secure connection
        //
        chatServiceConfigurationBuilder.setUseTls(true);
        QBChatService.setConfigurationBuilder(chatServiceConfigurationBuilder);

        /** Sign-in QuickBlox Chat Server */
        QBAuth.createSession(chatUser, new QBEntityCallback<QBSession>() {
            @Override
            public void onSuccess(QBSession session, Bundle params) {
                // Chat login needs the user id from the new session, so it runs only inside this
                // success callback.
                chatService = QBChatService.getInstance();
                chatUser.setId(session.getUserId());
                chatService.login(chatUser, new QBEntityCallback() {
                    @Override
                    public void onSuccess(Object o, Bundle bundle) {
                        // This is the only place isLoggedIn becomes true; an error in either step
                        // leaves it unchanged.
                        isLoggedIn = true;
                    }

                    @Override
                    public void onError(QBResponseException error) {
                    }
                });
            }

            @Override
            public void onError(QBResponseException errors) {
            }
        });

    }

    /**
     * Passes the id as the first argument and null as the second; success and failure are both
     * ignored.
     */
    public void markMessageAsRead(String id){
        QBChatService.markMessagesAsRead(id, null, new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle params) {

            }

            @Override
            public void onError(QBResponseException responseException) {
            }
        });
    }

}
