package com.jaltalia.jaltalia.threads;

import android.app.Application;
import android.support.v7.app.AppCompatActivity;

public class ControlApplication extends Application {
    private Waiter waiter;

    @Override
    public void onCreate() {
        super.onCreate();
        // Threshold in ms; with the 5-second poll, the app exits about 5 to 10 s after
        // backgrounding.
        waiter = new Waiter(5001L);
        waiter.start();
    }

    public void touch(AppCompatActivity context, boolean isInBackground) {
        waiter.touch(context, isInBackground);
    }
}
