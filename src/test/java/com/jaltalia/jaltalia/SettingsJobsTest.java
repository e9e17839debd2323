/*
 * These tests cover the settings screen and the screens it opens: the profile summary and the hide
 * switch, outside links, the hand-off to profile editing, the terms and privacy pages, the blocked
 * users list, and logout. settings signs in, opens the screen and returns only after its progress
 * view hides, so the profile has been loaded. start first checks that an intent targets the
 * expected class and then builds that activity from the same intent, so each hand-off is followed
 * exactly as the app launched it. Dialog buttons are pressed and then idle() runs, so the work
 * behind a click has happened before the assertions.
 */
package com.jaltalia.jaltalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.helpers.JsonCache;
import com.jaltalia.jaltalia.requests.UserRequest;
import com.quickblox.chat.QBChatService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics gives bitmaps real pixels for the round-crop and colour checks.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest extends AppTestCase {

    static SettingActivity settings(JSONObject auth, String name) throws Exception {
        signIn(auth, name);
        SettingActivity s = open(SettingActivity.class);
        waitFor(() -> s.findViewById(R.id.setting_progress).getVisibility() == View.GONE);
        return s;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Fails early if the app launched a different screen than expected.
        assertEquals(screen, classOf(intent));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }

    static String profile(String token) {
        // This is the raw response body. Tests search it as text because after logout it holds an
        // error rather than data.
        return new UserRequest(token).requestGet(API + "/users/profile");
    }

    static void assertRed(Bitmap b) {
        // The centre pixel must be nearly pure red and fully opaque, which allows small shifts
        // from scaling.
        int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        assertTrue(Color.red(px) > 240 && Color.green(px) < 16 && Color.alpha(px) == 255);
    }

    static List<String> rows(BlockedUserActivity b) {
        // Reads names only from attached rows, in the order shown.
        ListView list = b.findViewById(R.id.blocked_user_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.block_user_name)).getText().toString());
        return names;
    }

    @Test
    public void settingsShowProfileSendHidingOpenEditAndLinks() throws Exception {
        JSONObject auth = person("ann@example.org", "Ann", "1990-05-17", "female");
        String url = photo(auth).getString("thumbnail_url");
        // The profile is hidden on the backend before the screen opens, so the switch starts
        // checked.
        new UserRequest(token(auth), form("hide_profile", "1")).requestPut(API + "/users/" + id(auth));
        SettingActivity s = settings(auth, "Ann");
        assertEquals("Ann", text(s, R.id.setting_user_name));
        ImageView image = s.findViewById(R.id.profile_image);
        // This waits until the 40-pixel-high bitmap replaces the placeholder. The transparent
        // corner shows the round crop.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 40);
        Bitmap round = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertRed(round);

        Switch hide = s.findViewById(R.id.hide_profile_btn);
        assertTrue(hide.isChecked());
        String t = token(auth);
        // Each click flips profile_hidden on the backend, and success shows no dialog.
        withoutWaiting(hide::performClick);
        waitFor(() -> profile(t).contains("\"profile_hidden\":false"));
        hide.performClick();
        waitFor(() -> profile(t).contains("\"profile_hidden\":true"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // After logging out on the backend the token no longer works, so the next toggle fails
        // with the invalid_response dialog.
        new UserRequest(t).requestPost(API + "/users/logout");
        hide.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(s.getString(R.string.invalid_response), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Both buttons open their pages with ACTION_VIEW intents.
        s.findViewById(R.id.customer_btn).performClick();
        Intent link = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://social.example/groups/customer-support/", link.getDataString());
        s.findViewById(R.id.facebook_btn).performClick();
        assertEquals("https://social.example/app-page/", shadowOf(s).getNextStartedActivity().getDataString());

        // Edit finishes settings and passes the loaded profile, including the photo's thumbnail
        // URL, as extras that the editor then shows.
        s.findViewById(R.id.edit_profile_btn).performClick();
        assertTrue(s.isFinishing());
        Intent edit = shadowOf(s).getNextStartedActivity();
        assertEquals(list("Ann", "female", "1990-05-17", "About Ann", url), list(edit.getStringExtra("name"),
                edit.getStringExtra("gender"), edit.getStringExtra("birthdate"), edit.getStringExtra("description"), edit.getStringExtra("image")));
        ProfileEditActivity p = start(ProfileEditActivity.class, edit);
        assertEquals("Ann", ((EditText) p.findViewById(R.id.edit_user_name)).getText().toString());
        assertEquals("1990-05-17", ((EditText) p.findViewById(R.id.edit_user_age)).getText().toString());
    }

    @Test
    public void termsAndPrivacyShowBackendTextUnderTitleAndLeave() throws Exception {
        SettingActivity s = settings(person("ann@example.org", "Ann", "1990-05-17", "female"), "Ann");
        s.findViewById(R.id.terms_btn).performClick();
        // The page text comes from the backend and is loaded into the WebView, with its title
        // placed in the title bar.
        StaticPageActivity terms = start(StaticPageActivity.class, shadowOf(s).getNextStartedActivity());
        WebView web = terms.findViewById(R.id.static_content);
        waitFor(() -> shadowOf(web).getLastLoadData() != null);
        assertEquals("Terms of Service", text(terms, R.id.title_bar_heading));
        assertTrue(shadowOf(web).getLastLoadData().data.contains("<h2>Terms of service</h2>"));
        // The home item and back both finish the page.
        shadowOf(terms).clickMenuItem(android.R.id.home);
        assertTrue(terms.isFinishing());

        s.findViewById(R.id.policy_btn).performClick();
        StaticPageActivity privacy = start(StaticPageActivity.class, shadowOf(s).getNextStartedActivity());
        WebView page = privacy.findViewById(R.id.static_content);
        waitFor(() -> shadowOf(page).getLastLoadData() != null);
        assertEquals("Privacy Policy", text(privacy, R.id.title_bar_heading));
        assertTrue(shadowOf(page).getLastLoadData().data.contains("<h2>Privacy policy</h2>"));
        privacy.onBackPressed();
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void blockedUsersListUnblockOpenProfileAndBack() throws Exception {
        JSONObject me = person("ann@example.org", "Ann", "1990-05-17", "female");
        JSONObject bo = person("bo@example.org", "Bo", "1988-01-02", "male");
        JSONObject cy = person("cy@example.org", "Cy", "1991-03-04", "male");
        photo(bo);
        // Ann blocks Bo, who has a photo, and Cy.
        for (JSONObject u : new JSONObject[] {bo, cy})
            new UserRequest(token(me)).requestPost(API + "/users/" + id(me) + "/blocks/" + id(u) + "/");
        // The cache is seeded with a stale row named Old, so the screen has something to show
        // before the backend answers.
        JsonCache.writeFile("blockCache.json", "{\"data\":[{\"id\":99,\"name\":\"Old\",\"profilePicture\":{}}]}");
        SettingActivity s = settings(me, "Ann");
        s.findViewById(R.id.block_user_btn).performClick();
        assertTrue(s.isFinishing());
        Intent intent = shadowOf(s).getNextStartedActivity();
        BlockedUserActivity b;
        // While the lock on backend is held, only the cached Old row can be shown. After the lock
        // is released, the backend's Bo and Cy replace it.
        synchronized (backend) {
            b = start(BlockedUserActivity.class, intent);
            idle();
            assertEquals(list("Old"), rows(b));
        }
        waitFor(() -> rows(b).equals(list("Bo", "Cy")));
        ListView list = b.findViewById(R.id.blocked_user_list);
        // The fetched image sits in layer 1 of a TransitionDrawable. It is drawn onto a 48 by 48
        // canvas so its colour can be checked.
        waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.block_user_image)).getDrawable() instanceof TransitionDrawable);
        Drawable face = ((TransitionDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.block_user_image)).getDrawable()).getDrawable(1);
        Bitmap drawn = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        face.setBounds(0, 0, 48, 48);
        face.draw(new Canvas(drawn));
        assertRed(drawn);

        // Tapping a row opens that user's profile with show_fav_icon set to false, so both
        // favourite buttons are GONE.
        list.getChildAt(0).findViewById(R.id.block_user_layout).performClick();
        Intent open = shadowOf(b).getNextStartedActivity();
        assertEquals(list(String.valueOf(id(bo)), "false"), list(open.getStringExtra("user_id"), open.getStringExtra("show_fav_icon")));
        UserProfileActivity u = start(UserProfileActivity.class, open);
        waitFor(() -> text(u, R.id.viewer_user_name).equals("Bo"));
        assertEquals(View.GONE, u.findViewById(R.id.fav_btn_on).getVisibility());
        assertEquals(View.GONE, u.findViewById(R.id.fav_btn_off).getVisibility());

        // Cancelling keeps Bo. Confirming unblocks one user at a time, and the empty notice
        // appears only when the last row goes, matching the backend's empty list.
        list.getChildAt(0).findViewById(R.id.unblock_user).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(list("Bo", "Cy"), rows(b));
        list.getChildAt(0).findViewById(R.id.unblock_user).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(list("Cy"), rows(b));
        assertEquals(View.GONE, b.findViewById(R.id.no_blocked_user).getVisibility());
        list.getChildAt(0).findViewById(R.id.unblock_user).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(list(), rows(b));
        assertEquals(View.VISIBLE, b.findViewById(R.id.no_blocked_user).getVisibility());
        assertEquals("{\"data\":[]}", new UserRequest(token(me)).requestGet(API + "/users/blocks"));

        // Back finishes the list and returns to settings.
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertEquals(SettingActivity.class, next(b));
        BlockedUserActivity again = open(BlockedUserActivity.class);
        waitFor(() -> again.findViewById(R.id.no_blocked_user).getVisibility() == View.VISIBLE);
        assertEquals(list(), rows(again));
        // Cy is blocked again on the backend, and pulling to refresh brings the row back.
        new UserRequest(token(me)).requestPost(API + "/users/" + id(me) + "/blocks/" + id(cy) + "/");
        pull(again.refresh);
        waitFor(() -> rows(again).equals(list("Cy")));
        keepsRows(again.blockUserList, again.refresh, me, 1);
    }

    @Test
    public void logoutAsksThenSignsOutOnBackendAndLocally() throws Exception {
        JSONObject auth = person("ann@example.org", "Ann", "1990-05-17", "female");
        SettingActivity s = settings(auth, "Ann");
        UserDataSource stored = new UserDataSource(RuntimeEnvironment.getApplication());
        s.findViewById(R.id.logout_btn).performClick();
        // Cancelling leaves the screen open and the token valid both locally and on the backend.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(next(s));
        assertFalse(s.isFinishing());
        String t = token(auth);
        assertEquals(t, stored.getInfo().getAccessToken());
        assertTrue(profile(t).contains("\"data\""));

        s.findViewById(R.id.logout_btn).performClick();
        // Confirming clears the local token at once and goes to main. The backend rejects the
        // token shortly after.
        withoutWaiting(() -> answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals(MainActivity.class, next(s));
        assertTrue(s.isFinishing());
        assertEquals("", stored.getInfo().getAccessToken());
        waitFor(() -> profile(t).contains("invalid token"));
        // Without a token, settings sends the user straight to main and finishes.
        SettingActivity signedOut = open(SettingActivity.class);
        assertEquals(MainActivity.class, next(signedOut));
        assertTrue(signedOut.isFinishing());
        // chat follows: signed in as another user in the same run, the next screen logs chat in as that user
        JSONObject bo = account("bo@example.org");
        settings(bo, "Bo");
        assertEquals(chatLogin(bo), QBChatService.getInstance().getUser().getLogin());
    }
}
