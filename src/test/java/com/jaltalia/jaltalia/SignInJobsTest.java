/*
 * These tests drive the app's sign-in screens under Robolectric and check which screen each path
 * opens and what is left behind. They check the stored user, the "MainActivity" preferences, the
 * newest alert dialog and the backend's records. The static helpers fill forms, click views, and
 * play the Google and Facebook flows through MainActivity. Several tests also call the backend
 * directly through UserLogin and UserRequest, to authenticate a third-party id, upload a photo or
 * set a name. They then sign out locally and sign in again, so the changed server state decides
 * the next screen.
 */
package com.jaltalia.jaltalia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.quickblox.Quickblox;
import com.jaltalia.jaltalia.requests.UserLogin;
import com.jaltalia.jaltalia.requests.UserRequest;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.model.QBUser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInJobsTest extends AppTestCase {

    static UserInformation stored() {
        return new UserDataSource(app()).getInfo();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Only the local record is deleted; the server account remains, so signing in again with the
     * same third-party id lands in the same account, as the Facebook test checks.
     */
    static void signOut() {
        new UserDataSource(app()).delete();
    }

    static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the tests read the push registration id, "appVersion"
        // and "thirdparty_user_name" from this file.
        return app().getSharedPreferences("MainActivity", 0);
    }

    static String regId() {
        // Gives "" until a registration id has been saved, so the startsWith polls below keep
        // waiting until then.
        return prefs().getString("registration_id", "");
    }

    static String dialog() {
        // Reads only the most recent dialog, so after several bad submits each assertion sees the
        // message from the latest one; with no dialog shown yet this throws a
        // NullPointerException.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void fill(Activity a, int button, int[] fields, String... texts) {
        // Fields and texts pair by index: texts must have at least fields.length entries, and
        // extra ones are ignored. The button is clicked only after every field is set.
        for (int i = 0; i < fields.length; i++) ((EditText) a.findViewById(fields[i])).setText(texts[i]);
        click(a, button);
    }

    static void signUp(Activity a, String... texts) {
        // Texts go in the order email, password, confirmation.
        fill(a, R.id.registerUser, new int[]{R.id.registerEmail, R.id.registerPassword, R.id.registerConfirmPassword}, texts);
    }

    static void login(Activity a, String... texts) {
        // Texts go in the order email, password.
        fill(a, R.id.signInBtn, new int[]{R.id.emailAddress, R.id.password}, texts);
    }

    /** Google sign-in from MainActivity (id null: no account); the next screen. */
    static Class<?> google(String id) {
        // The click must start an intent with Auth.ACTION_SIGN_IN. Its result is fed back as
        // RESULT_OK, and a null id sends null data, a sign-in that yields no account. The test
        // expects no next screen for that case.
        MainActivity a = open(MainActivity.class);
        click(a, R.id.google_login_layout);
        Intent signIn = shadowOf(a).getNextStartedActivity();
        assertEquals(Auth.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, id == null ? null : new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_ID, id).putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Bo Lee"));
        return next(a);
    }

    static Class<?> facebook() {
        MainActivity a = open(MainActivity.class);
        click(a, R.id.fb_login_layout);
        idle();
        return next(a);
    }

    static JSONObject thirdParty(String id) throws Exception {
        // Authenticates against the backend with only the third-party id and returns the parsed
        // reply; the tests compare its user id with the one stored on the device.
        return new JSONObject(new UserLogin(form("thirdparty_app_id", id)).login(API + "/users/authenticate?"));
    }

    static void picture(JSONObject auth) throws Exception {
        // Uploads one 8×8 bitmap under "photos[]" with the token from auth. Having a photo moves
        // the next sign-in past ProfileImageActivity.
        new UserRequest(token(auth), Collections.singletonMap("photos[]", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
                .requestPost(API + "/users/" + id(auth) + "/photos?");
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones; a missing name throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void launchRoutesByStoredUser() throws Exception {
        MainActivity a = open(MainActivity.class);
        // With no stored user, launch opens nothing and shows all four entry options.
        assertNull(next(a));
        for (int v : new int[]{R.id.google_login_layout, R.id.fb_login_layout, R.id.email_login_layout, R.id.register_layout})
            assertTrue(a.findViewById(v).isShown());
        JSONObject auth = account("lee@example.org");
        signIn(auth, "Lee");
        assertEquals(SettingActivity.class, next(open(MainActivity.class)));
        // The name here is the string "null", not a null reference; with it, launch goes to
        // profile editing with hasProfile "true" instead of to settings.
        signIn(auth, "null");
        Intent i = shadowOf(open(MainActivity.class)).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class, classOf(i));
        assertEquals("true", i.getStringExtra("hasProfile"));
    }

    @Test
    public void emailSignUpRegistersSignsInAndStoresUser() throws Exception {
        MainActivity a = open(MainActivity.class);
        View main = a.findViewById(R.id.main_layout), panel = a.findViewById(R.id.registerLayout);
        // The register panel and the main layout replace each other, and cancel restores the main
        // layout.
        click(a, R.id.register_layout);
        assertTrue(panel.isShown() && !main.isShown());
        click(a, R.id.cancelBtn);
        assertTrue(main.isShown() && !panel.isShown());
        click(a, R.id.register_layout);
        signUp(a, "sue@example.org", "secret1", "secret1");
        assertEquals(ProfileImageActivity.class, next(a));
        UserInformation info = stored();
        // A fresh email account stores the string "null" as its birthdate.
        assertEquals("null", info.getBirthdate());
        // Fetching the profile with the stored token shows the token is accepted and belongs to
        // the stored user id.
        String me = new UserRequest(info.getAccessToken()).requestGet(API + "/users/profile?");
        assertEquals(info.getUserId(), new JSONObject(me).getJSONObject("data").getInt("id"));
    }

    @Test
    public void emailSignUpRejectsBadInputAndTakenEmail() throws Exception {
        MainActivity a = open(MainActivity.class);
        click(a, R.id.register_layout);
        // Each bad field gets its own dialog message: a malformed email, a five-character
        // password, and then mismatched confirmation.
        signUp(a, "sue@example", "secret1", "secret1");
        assertEquals(a.getString(R.string.invalid_email), dialog());
        signUp(a, "sue@example.org", "12345", "12345");
        assertEquals(a.getString(R.string.password_error), dialog());
        signUp(a, "sue@example.org", "secret1", "secret2");
        assertEquals(a.getString(R.string.password_mismatch), dialog());
        assertNull(next(a));
        // None of the rejected attempts stored a user.
        assertEquals("", stored().getAccessToken());
        // The account is created outside the app, so the app's own sign-up with that email gets
        // the server's "taken" error, shown trimmed in a dialog.
        account("sue@example.org"); // still free
        signUp(a, "sue@example.org", "secret1", "secret1");
        assertEquals("email: has already been taken", dialog().trim());
    }

    @Test
    public void facebookSignInRegistersThenSignsStraightIn() throws Exception {
        // Without a current Facebook token nothing opens. After the token is set, the first flow
        // registers the account and stores its name; after sign-out, the second flow reaches the
        // same user id.
        assertNull(facebook());
        AccessToken.setCurrentAccessToken(new AccessToken("1000123", "Ann Smith"));
        assertEquals(ProfileImageActivity.class, facebook());
        int user = stored().getUserId();
        assertEquals(user, id(thirdParty("1000123")));
        assertEquals("Ann Smith", prefs().getString("thirdparty_user_name", ""));
        signOut();
        assertEquals(ProfileImageActivity.class, facebook());
        assertEquals(user, stored().getUserId());
    }

    @Test
    public void googleSignInRegistersAndStoresTheAccount() throws Exception {
        // With no account nothing opens; with an id the account is registered, and its server id
        // is the one stored.
        assertNull(google(null));
        assertEquals(ProfileImageActivity.class, google("2000123"));
        assertEquals(id(thirdParty("2000123")), stored().getUserId());
    }

    @Test
    public void signInGoesToPictureThenNameThenMeetPage() throws Exception {
        // Server state picks the screen: no photo opens ProfileImageActivity, a photo without a
        // display name opens ProfileEditActivity, and both together open MeetPageActivity.
        assertEquals(ProfileImageActivity.class, google("2000456"));
        JSONObject auth = thirdParty("2000456");
        picture(auth);
        signOut();
        assertEquals(ProfileEditActivity.class, google("2000456"));
        new UserRequest(token(auth), form("display_name", "Bo")).requestPut(API + "/users/" + id(auth) + "?");
        signOut();
        assertEquals(MeetPageActivity.class, google("2000456"));
        assertEquals("Bo", stored().getBirthdate());
    }

    @Test
    public void emailSignInOpensPictureStepOrSettings() throws Exception {
        MainActivity m = open(MainActivity.class);
        click(m, R.id.email_login_layout);
        assertEquals(EmailLoginActivity.class, next(m));
        JSONObject auth = account("eli@example.org");
        EmailLoginActivity a = open(EmailLoginActivity.class);
        // The first login runs under withoutWaiting. The screen finishes only once sign-in
        // completes, so isFinishing is polled before the next screen is read.
        withoutWaiting(() -> login(a, "eli@example.org", "secret1"));
        waitFor(a::isFinishing);
        assertEquals(ProfileImageActivity.class, next(a));
        assertEquals(id(auth), stored().getUserId());
        // Once the account has a photo, the same login opens settings instead of the picture step.
        picture(auth);
        EmailLoginActivity b = open(EmailLoginActivity.class);
        login(b, "eli@example.org", "secret1");
        waitFor(b::isFinishing);
        assertEquals(SettingActivity.class, next(b));
    }

    @Test
    public void emailSignInRejectsBadInputAndPanelsAndBackWork() throws Exception {
        account("eli@example.org");
        EmailLoginActivity a = open(EmailLoginActivity.class);
        login(a, "eli@", "secret1");
        assertEquals(a.getString(R.string.invalid_email), dialog());
        login(a, "eli@example.org", "1234");
        assertEquals(a.getString(R.string.password_error), dialog());
        // A well-formed but wrong password is only rejected by the server, so its dialog is polled
        // for rather than read at once.
        login(a, "eli@example.org", "secret9");
        waitFor(() -> a.getString(R.string.invalid_credentials).equals(dialog()));
        assertNull(next(a));
        View form = a.findViewById(R.id.signup_layout), reset = a.findViewById(R.id.reset_layout);
        // "Forgot password" swaps the form for the reset panel, and cancel swaps them back.
        click(a, R.id.forgot_password);
        assertTrue(reset.isShown() && !form.isShown());
        click(a, R.id.reset_cancel_btn);
        assertTrue(form.isShown() && !reset.isShown());
        // "No account" and the back key both return to MainActivity.
        click(a, R.id.no_account);
        assertEquals(MainActivity.class, next(a));
        EmailLoginActivity b = open(EmailLoginActivity.class);
        b.onBackPressed();
        assertEquals(MainActivity.class, next(b));
    }

    @Test
    public void pushRegistrationIsStoredReusedAndSentWithSignIn() throws Exception {
        open(MainActivity.class);
        waitFor(() -> regId().startsWith("YOUR_GCM_SENDER_ID:"));
        String regId = regId();
        // The saved app version is 1 once registration has finished.
        assertEquals(1, prefs().getInt("appVersion", 0));
        JSONObject auth = account("pat@example.org");
        EmailLoginActivity e = open(EmailLoginActivity.class);
        login(e, "pat@example.org", "secret1");
        waitFor(e::isFinishing);
        // Reads the backend's users map by reflection to show that this device's registration id
        // was sent with the sign-in.
        assertEquals(regId, field(((Map<?, ?>) field(backend, "users")).get(id(auth)), "registrationId"));
        assertEquals(regId, regId());
        // Storing a lower app version makes the next launch register again. The version returns to
        // 1 and the registration id changes.
        prefs().edit().putInt("appVersion", 0).commit();
        signOut();
        open(MainActivity.class);
        waitFor(() -> prefs().getInt("appVersion", 0) == 1);
        assertNotEquals(regId, regId());
    }

    @Test
    public void signedInScreensLogIntoChatAndSubscribePush() throws Exception {
        JSONObject auth = account("quinn@example.org");
        signIn(auth, "Quinn");
        // A preset id with version 1 means launch keeps "reg-7", which must then appear among the
        // push subscriptions.
        prefs().edit().putString("registration_id", "reg-7").putInt("appVersion", 1).commit();
        open(MainActivity.class);
        idle();
        QBUser chat = QBChatService.getInstance().getUser();
        // The chat user's login comes from the account, and its password is the account's
        // quickblox_secret.
        assertEquals(chatLogin(auth), chat.getLogin());
        assertEquals(auth.getJSONObject("data").getString("quickblox_secret"), chat.getPassword());
        Quickblox q = Quickblox.getInstance(app(), stored());
        // A second launch while signed in reuses the same Quickblox instance.
        open(MainActivity.class);
        idle();
        assertSame(q, Quickblox.getInstance(app(), stored()));
        ArrayList<String> regIds = new ArrayList<>();
        QBPushNotifications.getSubscriptions(new QBEntityCallback<ArrayList<QBSubscription>>() {
            public void onSuccess(ArrayList<QBSubscription> subs, android.os.Bundle b) {
                for (QBSubscription s : subs) regIds.add(s.getRegistrationID());
            }
            public void onError(QBResponseException e) { }
        });
        idle();
        assertTrue(regIds.contains("reg-7"));
        // After logout a new instance is built, and chat is logged in again.
        Quickblox.logout();
        idle();
        assertNotSame(q, Quickblox.getInstance(app(), stored()));
        idle();
        assertTrue(QBChatService.getInstance().isLoggedIn());
    }
}
