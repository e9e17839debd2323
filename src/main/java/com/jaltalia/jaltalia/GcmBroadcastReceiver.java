package com.jaltalia.jaltalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;

/**
 * Receives the GCM push messages the app registers for and raises the stored notification count
 * that the navigation badge shows.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UserInformation info = new UserDataSource(context).getInfo();
        info.setNotification(info.getNotification() + 1);
        info.save(context);
    }
}
