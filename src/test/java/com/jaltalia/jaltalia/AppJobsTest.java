/*
 * Robolectric tests of app-wide jobs: the idle Waiter that finishes the screen and exits the
 * process, the redirect to the no-internet screen, picture reuse from the bitmap cache, and cache
 * trimming. They build on AppTestCase helpers such as signIn, person, photo, open, next and
 * waitFor, and run with native graphics so bitmaps are really drawn.
 */
package com.jaltalia.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import com.jaltalia.jaltalia.helpers.CacherSingleton;
import com.jaltalia.jaltalia.threads.ControlApplication;
import com.jaltalia.jaltalia.threads.Waiter;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest extends AppTestCase {

    /** Turns the Waiter's System.exit into an exception in its own thread and keeps the status. */
    static class NoExit extends SecurityManager {
        volatile Integer status;
        /**
         * Every other permission check passes, so installing this manager does not block the
         * test's own work.
         */
        @Override public void checkPermission(Permission p) {}
        @Override public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    /**
     * Returns the bitmap in the ImageView with that id, or null when the screen has no such view.
     * It expects the view to hold a BitmapDrawable.
     */
    static Bitmap shown(Activity a, int id) {
        ImageView v = a.findViewById(id);
        return v == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    static Bitmap cached(String url) {
        return CacherSingleton.getInstance().getCacheImage(url);
    }

    @Test
    public void pausedSignedInScreenIsFinishedAndExitsUnlessItComesBack() throws Exception {
        signIn(person("ann@example.org", "Ann", "1990-05-17", "female"), "Ann");
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        // Waits until the settings screen has loaded, so the timing below starts from an idle
        // screen.
        waitFor(() -> c.get().findViewById(R.id.setting_progress).getVisibility() == View.GONE);
        // waiter is a private field of the application, read by reflection so the test can restart
        // its poll.
        Field field = ControlApplication.class.getDeclaredField("waiter");
        field.setAccessible(true);
        Waiter waiter = (Waiter) field.get(c.get().getApplication());
        NoExit exit = new NoExit();
        // Installed only for this test; the finally block removes it even when an assertion fails.
        System.setSecurityManager(exit);
        try {
            // real time, period 5001 ms; forceInterrupt restarts the 5-s poll. Used 5.2 s, then paused across a poll
            // for 4 s and back: no exit. Left paused: the poll 5.1 s after the pause exits.
            Thread.sleep(5200);
            waiter.forceInterrupt();
            Thread.sleep(1500);
            c.pause();
            Thread.sleep(4000);
            c.resume();
            // No exit yet, because resume came before a poll found the screen paused long enough.
            assertNull(exit.status);
            c.pause();
            Thread.sleep(100);
            waiter.forceInterrupt();
            // Polls every 50 ms, up to 160 times (about 8 s), for the Waiter thread to attempt the
            // exit.
            for (int i = 0; i < 160 && exit.status == null; i++) Thread.sleep(50);
            assertEquals(Integer.valueOf(0), exit.status);
            assertTrue(c.get().isFinishing());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void withoutNetworkScreensOpenNoInternet() throws Exception {
        ShadowConnectivityManager net = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        // A null active network stands for no network at all.
        net.setActiveNetworkInfo(null);
        MainActivity main = open(MainActivity.class);
        assertEquals(NoInternetActivity.class, next(main));
        ArrayList<View> says = new ArrayList<>();
        // findViewsWithText matches text within each view's text; exactly one view shows the
        // message.
        open(NoInternetActivity.class).getWindow().getDecorView().findViewsWithText(says, "No internet connection", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, says.size());
        // a network that is there but not connected counts as none; a signed-in user starts on Settings
        net.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        signIn(person("ann@example.org", "Ann", "1990-05-17", "female"), "Ann");
        main = open(MainActivity.class);
        // With a signed-in user, MainActivity first starts Settings and then the no-internet
        // screen.
        assertEquals(SettingActivity.class, next(main));
        assertEquals(NoInternetActivity.class, next(main));
        assertEquals(NoInternetActivity.class, next(open(SettingActivity.class)));
    }

    @Test
    public void downloadedPictureIsShownFromCacheNextTime() throws Exception {
        JSONObject bo = person("bo@example.org", "Bo", "1991-02-03", "male");
        String url = photo(bo).getString("url");
        JSONObject ann = person("ann@example.org", "Ann", "1990-05-17", "female");
        String own = photo(ann).getString("thumbnail_url");
        signIn(ann, "Ann");
        UserProfileActivity first = open(UserProfileActivity.class, "user_id", String.valueOf(id(bo)));
        // Waits until the download has cached the picture and the pager shows that exact cached
        // object.
        waitFor(() -> cached(url) != null && shown(first, R.id.pager_image) == cached(url));
        Bitmap pic = cached(url);
        // the same bitmap object: a new download would have decoded and cached a new one
        UserProfileActivity second = open(UserProfileActivity.class, "user_id", String.valueOf(id(bo)));
        waitFor(() -> shown(second, R.id.pager_image) == pic);
        // assertSame checks object identity, so passing means the second screen took the cached
        // bitmap.
        assertSame(pic, cached(url));
        SettingActivity s = open(SettingActivity.class);
        // The same check for this user's own thumbnail on Settings: wait for it to be cached and
        // shown at the checked width, then make sure a second Settings screen reuses it.
        waitFor(() -> cached(own) != null && shown(s, R.id.profile_image).getWidth() == 40);
        Bitmap mine = cached(own);
        SettingActivity t = open(SettingActivity.class);
        waitFor(() -> shown(t, R.id.profile_image).getWidth() == 40);
        assertSame(mine, cached(own));
    }

    @Test
    public void clearMemoryDropsTheOldestThirtyFirst() {
        CacherSingleton cache = CacherSingleton.getInstance();
        // clearMemory is called 20 times before filling, so entries left by earlier tests do not
        // affect the count below.
        for (int i = 0; i < 20; i++) cache.clearMemory();
        // One 1x1 bitmap is shared by all 35 keys; only the keys' order matters.
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 35; i++) cache.addCacheImage("k" + i, b);
        cache.clearMemory();
        // k0 to k29, the first thirty added, must be gone, and k30 to k34 must remain.
        for (int i = 0; i < 35; i++) assertEquals("k" + i, i >= 30, cache.getCacheImage("k" + i) != null);
    }
}
