package com.jaltalia.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;

import com.facebook.AccessToken;
import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.quickblox.Quickblox;
import com.jaltalia.jaltalia.requests.UserLogin;
import com.jaltalia.jaltalia.requests.UserRegistration;
import com.jaltalia.jaltalia.requests.UserRequest;
import com.jaltalia.jaltalia.threads.ControlApplication;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the backend stand-in for each test and gives the tests accounts, a signed-in user and waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static final String API = "http://localhost:18765";
    BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(18765);
        backend.reset();
        Quickblox.logout();
        idle();
    }

    @After
    public void keepAppInForeground() {
        // The Waiter of this test's application would end the JVM after a paused signed-in screen.
        ((ControlApplication) RuntimeEnvironment.getApplication()).touch(null, false);
        AccessToken.setCurrentAccessToken(null);
    }

    static List<NameValuePair> form(String... pairs) {
        List<NameValuePair> params = new LinkedList<>();
        for (int i = 0; i < pairs.length; i += 2) params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        return params;
    }

    /** Registers and authenticates an email user on the backend; the answer of authenticate. */
    static JSONObject account(String email) throws Exception {
        new UserRegistration(form("email", email, "password", "secret1", "password_confirmation", "secret1",
                "sign_up_method", "email")).signIn(API + "/users/register?");
        return new JSONObject(new UserLogin(form("email", email, "password", "secret1")).login(API + "/users/authenticate?"));
    }

    static String token(JSONObject auth) throws Exception {
        return auth.getJSONObject("meta").getString("auth-token");
    }

    static int id(JSONObject auth) throws Exception {
        return auth.getJSONObject("data").getInt("id");
    }

    /** The chat login of that account: "user_" and the MD5 hex of its decimal id. */
    static String chatLogin(JSONObject auth) throws Exception {
        return "user_" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((id(auth) + "").getBytes())));
    }

    /** An account with a profile that others can find: name, birthdate yyyy-MM-dd, sex. */
    static JSONObject person(String email, String name, String birthdate, String sex) throws Exception {
        JSONObject auth = account(email);
        new UserRequest(token(auth), form("display_name", name, "birthdate", birthdate, "sex", sex, "description", "About " + name))
                .requestPut(API + "/users/" + id(auth) + "?");
        return auth;
    }

    /** Stores the account as the signed-in user, as sign-in does; the name goes where the app keeps it. */
    static void signIn(JSONObject auth, String displayName) throws Exception {
        JSONObject data = auth.getJSONObject("data");
        UserDataSource source = new UserDataSource(RuntimeEnvironment.getApplication());
        source.delete();
        source.createUser(data.getInt("id"), data.getInt("quickblox_id"), token(auth), data.getString("quickblox_secret"),
                "km", "0", "18", "75", "both", displayName, 0);
    }

    /** Uploads a red 40x60 photo as that user; the backend's entry for it (id, url, thumbnail_url, rank). */
    static JSONObject photo(JSONObject auth) throws Exception {
        Bitmap red = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        return new JSONObject(new UserRequest(token(auth), Collections.singletonMap("photos[]", red))
                .requestPost(API + "/users/" + id(auth) + "/photos")).getJSONArray("data").getJSONObject(0);
    }

    /** What a pull ends in: the layout's refresh listener runs (the pull's closing animation needs drawn frames). */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * A list whose refresh got an answer without "data" (its token expired) keeps its rows, and its adapter the same
     * count as the list (a list emptied unnoticed throws or reads past it at its next layout).
     */
    static void keepsRows(AbsListView list, SwipeRefreshLayout refresh, JSONObject auth, int rows) throws Exception {
        new UserRequest(token(auth)).requestPost(API + "/users/logout");
        pull(refresh);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(rows, list.getAdapter().getCount());
        assertEquals(rows, list.getCount());
    }

    /** Runs the step while another thread holds the backend for 2 s: the screen must not wait for the answer. */
    void withoutWaiting(Runnable step) throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (backend) {
                held.countDown();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
        held.await();
        long start = System.currentTimeMillis();
        step.run();
        assertTrue("the screen waited for the backend", System.currentTimeMillis() - start < 1000);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks and the backend answer. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the activity started last, or null. */
    static Class<?> next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : classOf(intent);
    }

    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static List<String> list(String... items) {
        return Arrays.asList(items);
    }
}
