/*
 * Checks the favourites grid and the user profile screen against the local backend: cached then
 * fresh favourites, pull-to-refresh, opening a profile, favouriting, flagging, blocking and
 * starting a chat. Accounts are made with person(), and their state is changed directly through
 * post(), get() and put(), so the screens see the result on their next load. Small helpers read
 * texts, visibilities, indicator drawables and the options menu, and yes() confirms the newest
 * alert dialog. backend.reports() shows which flags were recorded. After backend.reset(), the
 * signed-in user's favourite and flag requests are expected to fail.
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
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jaltalia.jaltalia.requests.UserRequest;

import java.time.LocalDate;
import java.time.Period;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class FavouriteJobsTest extends AppTestCase {

    static void post(JSONObject auth, String path) throws Exception {
        // The path is appended to the acting user's own /users/{id}, so "/favorites/7/" makes that
        // user favourite user 7.
        new UserRequest(token(auth)).requestPost(API + "/users/" + id(auth) + path);
    }

    static String get(JSONObject auth, String path) throws Exception {
        // Unlike post(), the path starts at the API root.
        return new UserRequest(token(auth)).requestGet(API + path);
    }

    static void put(JSONObject auth, String... pairs) throws Exception {
        // Sends the name/value pairs as a PUT to the acting user's own profile.
        new UserRequest(token(auth), form(pairs)).requestPut(API + "/users/" + id(auth));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    static int res(View dot) {
        // The resource the indicator dot's drawable was built from, compared against
        // indicatoractive and indicatorinactive.
        return shadowOf(((ImageView) dot).getDrawable()).getCreatedFromResId();
    }

    static Menu menu(Activity screen) {
        // Builds a real Menu through a PopupMenu and lets the screen fill it, so the visibility
        // set in onCreateOptionsMenu can be checked.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    static void yes() {
        // Presses the positive button of the newest dialog, then idles so its request and any
        // result dialog run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String dialogMessage() {
        // Called after yes(), the newest dialog is the result message, not the confirmation.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void favouritesShowCachedThenFreshRefreshAndOpenProfile() throws Exception {
        JSONObject me = person("me@example.org", "Me", "1990-05-17", "female");
        JSONObject bea = person("bea@example.org", "Bea", "1994-02-01", "female");
        JSONObject cy = person("cy@example.org", "Cy", "1992-07-09", "male");
        photo(bea);
        signIn(me, "Me");
        post(me, "/favorites/" + id(bea) + "/");
        FavoriteUsersActivity fav = open(FavoriteUsersActivity.class);
        GridView grid = fav.findViewById(R.id.fav_grid_view);
        // Bea is the only favourite, so the grid fills with one cell once the fetch returns.
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals("Bea", text(grid.getChildAt(0), R.id.fav_user_name));
        assertEquals(View.GONE, shown(fav, R.id.no_fav_user));
        grid.getChildAt(0).findViewById(R.id.fav_user_image).performClick();
        Intent profile = shadowOf(fav).getNextStartedActivity();
        assertEquals(UserProfileActivity.class, classOf(profile));
        assertEquals(String.valueOf(id(bea)), profile.getStringExtra("user_id"));
        // A cell opened from the favourites marks the profile as a favourite.
        assertEquals("true", profile.getStringExtra("is_fav"));

        post(me, "/favorites/" + id(cy) + "/");
        // Only create() has run: the new screen shows the cached one-cell list until start and
        // resume fetch both favourites.
        ActivityController<FavoriteUsersActivity> next = Robolectric.buildActivity(FavoriteUsersActivity.class).create();
        GridView again = next.get().findViewById(R.id.fav_grid_view);
        assertEquals(1, again.getAdapter().getCount());
        next.start().resume().visible();
        waitFor(() -> again.getChildCount() == 2);
        assertEquals("Cy", text(again.getChildAt(1), R.id.fav_user_name));

        post(me, "/unfavorites/" + id(bea) + "/");
        post(me, "/unfavorites/" + id(cy) + "/");
        SwipeRefreshLayout refresh = next.get().findViewById(R.id.fav_refresh);
        // With no favourites left, the pull empties the grid, shows the empty view and ends the
        // refresh spinner.
        pull(refresh);
        waitFor(() -> again.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, shown(next.get(), R.id.no_fav_user));
        assertFalse(refresh.isRefreshing());
        post(me, "/favorites/" + id(cy) + "/");
        pull(refresh);
        waitFor(() -> again.getAdapter().getCount() == 1);
        keepsRows(again, refresh, me, 1);
    }

    @Test
    public void profileShowsPhotosAndActsOnTheUser() throws Exception {
        JSONObject me = person("me@example.org", "Me", "1990-05-17", "female");
        JSONObject bea = person("bea@example.org", "Bea", "1994-02-01", "female");
        // The two users' latitudes differ by 0.01 degrees, about 1.1 km, which the profile shows
        // as "1 km away".
        put(me, "lat", "48.85", "lng", "2.35");
        put(bea, "location", "Paris", "lat", "48.86", "lng", "2.35");
        photo(bea);
        // The second photo's id is kept, because that photo is flagged from pager page 1.
        int second = photo(bea).getInt("id");
        signIn(me, "Me");
        post(me, "/favorites/" + id(bea) + "/");
        FavoriteUsersActivity fav = open(FavoriteUsersActivity.class);
        GridView grid = fav.findViewById(R.id.fav_grid_view);
        waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.fav_user_image).performClick();
        UserProfileActivity p = Robolectric.buildActivity(UserProfileActivity.class, shadowOf(fav).getNextStartedActivity()).setup().get();
        View v = p.getWindow().getDecorView();
        ViewGroup dots = p.findViewById(R.id.indicatorLayout);
        ViewPager pager = p.findViewById(R.id.image_slider);
        waitFor(() -> dots.getChildCount() == 2 && pager.getChildCount() == 2);
        // Full years between the birthdate and today, the same rule the expected info line uses.
        int age = Period.between(LocalDate.parse("1994-02-01"), LocalDate.now()).getYears();
        assertEquals("Bea", text(v, R.id.viewer_user_name));
        assertEquals(age + " years - 1 km away", text(v, R.id.viewer_user_info));
        assertEquals("Paris", text(v, R.id.viewer_location));
        assertEquals("About Bea", text(v, R.id.viewer_user_description));
        assertEquals(R.drawable.indicatoractive, res(dots.getChildAt(0)));
        // Paging to the second photo moves the active dot from the first indicator to the second.
        pager.setCurrentItem(1);
        assertEquals(R.drawable.indicatorinactive, res(dots.getChildAt(0)));
        assertEquals(R.drawable.indicatoractive, res(dots.getChildAt(1)));

        assertEquals(View.VISIBLE, shown(p, R.id.fav_btn_on));
        // Unfavouriting from the profile leaves the favorites list empty and swaps the on button
        // for the off button.
        p.findViewById(R.id.fav_btn_on).performClick();
        assertEquals("{\"data\":[]}", get(me, "/users/" + id(me) + "/favorites"));
        assertEquals(View.VISIBLE, shown(p, R.id.fav_btn_off));
        assertEquals(View.GONE, shown(p, R.id.fav_btn_on));
        p.findViewById(R.id.fav_btn_off).performClick();
        assertTrue(get(me, "/users/" + id(me) + "/favorites").contains("\"Bea\""));
        assertEquals(View.VISIBLE, shown(p, R.id.fav_btn_on));

        // Flagging photo page 1 records "photo <id> by <user>", and the profile flag from the menu
        // adds a second report.
        pager.getChildAt(1).findViewById(R.id.flag_photo).performClick();
        yes();
        assertEquals(list("photo " + second + " by " + id(me)), backend.reports());
        assertEquals(p.getString(R.string.flag_success), dialogMessage());
        shadowOf(p).clickMenuItem(R.id.menu_flag_user);
        yes();
        assertEquals("profile " + id(bea) + " by " + id(me), backend.reports().get(1));

        p.findViewById(R.id.start_chat).performClick();
        Intent chat = shadowOf(p).getNextStartedActivity();
        assertEquals(ChatStartActivity.class, classOf(chat));
        // The chat opens on the dialog id the backend gives Me for Bea.
        assertEquals(new JSONObject(get(me, "/users/" + id(bea))).getJSONObject("data").getString("quickblox_dialog_id"),
                chat.getStringExtra("quickblox_dialog"));
        // For a favourite, blocking is offered; it opens the blocked list, and Bea is listed in
        // Me's blocks.
        assertTrue(menu(p).findItem(R.id.menu_block_user).isVisible());
        shadowOf(p).clickMenuItem(R.id.menu_block_user);
        yes();
        assertEquals(BlockedUserActivity.class, next(p));
        assertTrue(get(me, "/users/blocks").contains("\"Bea\""));
        // Back after blocking returns to the favourites screen.
        p.onBackPressed();
        assertEquals(FavoriteUsersActivity.class, next(p));
    }

    @Test
    public void profileBranchesAndFailedActions() throws Exception {
        JSONObject me = person("me@example.org", "Me", "1990-05-17", "female");
        JSONObject cy = person("cy@example.org", "Cy", "1992-07-09", "male");
        signIn(me, "Me");
        // With the favourite icon disabled, both favourite buttons stay hidden.
        UserProfileActivity blocked = open(UserProfileActivity.class, "user_id", String.valueOf(id(cy)), "show_fav_icon", "false");
        waitFor(() -> shown(blocked, R.id.profile_progress) == View.GONE);
        assertEquals("Cy", text(blocked.getWindow().getDecorView(), R.id.viewer_user_name));
        assertEquals(View.GONE, shown(blocked, R.id.fav_btn_off));
        assertEquals(View.GONE, shown(blocked, R.id.fav_btn_on));

        // A non-favourite without location or photos shows no location, no dots, no chat button
        // and no block item.
        UserProfileActivity p = open(UserProfileActivity.class, "user_id", String.valueOf(id(cy)), "is_fav", "false");
        View v = p.getWindow().getDecorView();
        waitFor(() -> text(v, R.id.viewer_user_name).equals("Cy"));
        assertEquals(View.GONE, shown(p, R.id.viewer_location));
        assertEquals(0, ((ViewGroup) p.findViewById(R.id.indicatorLayout)).getChildCount());
        assertEquals(View.VISIBLE, shown(p, R.id.fav_btn_off));
        assertEquals(View.GONE, shown(p, R.id.fav_btn_on));
        assertEquals(View.GONE, shown(p, R.id.start_chat));
        assertFalse(menu(p).findItem(R.id.menu_block_user).isVisible());
        shadowOf(p).clickMenuItem(R.id.menu_flag_user);
        // Cancelling the flag dialog sends nothing, so no report is recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(list(), backend.reports());

        // After the reset, favouriting leaves the buttons unchanged and flagging shows the
        // flag_response message.
        backend.reset();
        p.findViewById(R.id.fav_btn_off).performClick();
        assertEquals(View.VISIBLE, shown(p, R.id.fav_btn_off));
        assertEquals(View.GONE, shown(p, R.id.fav_btn_on));
        shadowOf(p).clickMenuItem(R.id.menu_flag_user);
        yes();
        assertEquals(p.getString(R.string.flag_response), dialogMessage());
        p.onBackPressed();
        // Back on a profile opened directly just finishes the screen without starting another.
        assertTrue(p.isFinishing());
        assertNull(next(p));
    }

    @Test
    public void signedOutScreensGoToSignIn() throws Exception {
        // Signed out, both screens send the user to MainActivity.
        assertEquals(MainActivity.class, next(open(FavoriteUsersActivity.class)));
        assertEquals(MainActivity.class, next(open(UserProfileActivity.class, "user_id", "5")));
    }
}
