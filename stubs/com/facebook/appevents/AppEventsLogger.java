// Stand-in for Facebook's AppEventsLogger: the stand-in records no app events.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }
}
