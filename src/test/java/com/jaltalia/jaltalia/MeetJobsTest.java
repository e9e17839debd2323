/*
 * These Robolectric tests drive the meet grid, the notification list and the bottom navigation bar
 * against the test backend, using accounts created inside each test. Before a screen opens, the
 * helpers write filter choices into the locally stored user record. After the screen opens, they
 * read row texts once idle() has run, and check whether an image view now holds a downloaded
 * picture instead of a resource drawable. The expected names in each test follow only from the
 * birthdates, genders, photos and positions that the same test sets up, so the tests do not depend
 * on each other.
 */
package com.jaltalia.jaltalia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.requests.UserRequest;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MeetJobsTest extends AppTestCase {

    /**
     * LocalDate.toString gives ISO yyyy-MM-dd, so born(30) is today's month and day thirty years
     * back, which makes the person exactly 30 today.
     */
    static String born(int age) {
        return LocalDate.now().minusYears(age).toString();
    }

    /**
     * Each call reads the record afresh from the data source, so changes the activity saved are
     * seen here. A caller that changes the result must save it back itself.
     */
    static UserInformation stored() {
        return new UserDataSource(RuntimeEnvironment.getApplication()).getInfo();
    }

    /**
     * Overwrites only the five filter fields and saves the record, so a screen opened afterwards
     * starts with these filters. The values are strings because the record keeps them as strings.
     */
    static void store(String metric, String distance, String min, String max, String gender) {
        UserInformation info = stored();
        info.setMetric(metric);
        info.setDistance(distance);
        info.setMinAge(min);
        info.setMaxAge(max);
        info.setGender(gender);
        info.save(RuntimeEnvironment.getApplication());
    }

    /** The texts of the views with this id that the list shows. */
    static List<String> texts(ViewGroup list, int id) {
        // Runs pending work first so the adapter's rows exist before they are read. Only attached
        // children are read, so rows outside the list's laid-out area are not included.
        idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both give false. It throws if the layout has no
     * view with this id.
     */
    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static boolean pictureLoaded(View row, int id) {
        // A drawable built from a resource reports its id; -1 means the view holds something not
        // made from a resource, i.e. the placeholder was replaced by a fetched image.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId() == -1;
    }

    @Test
    public void meetGrid() throws Exception {
        JSONObject me = person("me@example.org", "Me", born(30), "female");
        signIn(me, "Me");
        // The saved filter is miles, 30, ages 20 to 40, female. Bea (30, female, with a photo)
        // matches, Al is male and Cy at 45 is above 40, so only Bea is expected.
        store("mi", "30.0", "20", "40", "female");
        photo(person("bea@example.org", "Bea", born(30), "female"));
        person("al@example.org", "Al", born(25), "male");
        person("cy@example.org", "Cy", born(45), "female");
        MeetPageActivity meet = open(MeetPageActivity.class);
        assertEquals("mi", meet.metricToggle.getText().toString());
        assertEquals(20, meet.seekBar.getProgress());
        assertEquals(list("20", "40", "female"), list(meet.fromAge.getSelectedItem().toString(),
                meet.toAge.getSelectedItem().toString(), meet.gender.getSelectedItem().toString()));
        // This waits rather than asserting because the rows arrive only after the grid's request
        // returns. The picture is checked separately because it loads after the name.
        waitFor(() -> texts(meet.meetUserList, R.id.fav_user_name).equals(list("Bea")));
        waitFor(() -> pictureLoaded(meet.meetUserList.getChildAt(0), R.id.fav_user_image));

        // The home item toggles the filter panel and the grid in turn: open, closed, then open
        // again so the filters can be edited.
        shadowOf(meet).clickMenuItem(android.R.id.home);
        assertTrue(shown(meet, R.id.filter_layout) && !shown(meet, R.id.meet_grid_container));
        shadowOf(meet).clickMenuItem(android.R.id.home);
        assertTrue(!shown(meet, R.id.filter_layout) && shown(meet, R.id.meet_grid_container));
        shadowOf(meet).clickMenuItem(android.R.id.home);
        // Index 1 turns out to be male, as the saved record checked below shows.
        meet.gender.setSelection(1);
        // Switches the unit from mi to km.
        meet.metricToggle.performClick();
        meet.seekBar.setProgress(40);
        meet.applyFilter.performClick();
        // Applying closes the panel, saves the filter locally and sends it to the backend. Al (25,
        // male) is the only match.
        assertTrue(!shown(meet, R.id.filter_layout) && shown(meet, R.id.meet_grid_container));
        waitFor(() -> texts(meet.meetUserList, R.id.fav_user_name).equals(list("Al")));
        UserInformation info = stored();
        assertEquals(list("km", "500", "20", "40", "male"),
                list(info.getMetric(), info.getDistance(), info.getMinAge(), info.getMaxAge(), info.getGender()));
        // This is the filter as the backend stored it for this account, under
        // data.user_filter.data. Every field is read back as a string.
        JSONObject sent = account("me@example.org").getJSONObject("data").getJSONObject("user_filter").getJSONObject("data");
        assertEquals("km 500 20 40 male", sent.getString("distance_metric") + " " + sent.getString("distance") + " "
                + sent.getString("min_age") + " " + sent.getString("max_age") + " " + sent.getString("gender"));
        keepsRows(meet.meetUserList, meet.refresh, me, 1);

        // The notification menu item starts NotificationActivity.
        shadowOf(meet).clickMenuItem(R.id.notification_icon);
        assertEquals(NotificationActivity.class, next(meet));
    }

    @Test
    public void meetCacheRefreshEmptyAndBack() throws Exception {
        signIn(person("me@example.org", "Me", born(30), "female"), "Me");
        person("al@example.org", "Al", born(25), "male");
        // This first visit loads Al, who is then shown whenever this screen opens again.
        MeetPageActivity meet = open(MeetPageActivity.class);
        waitFor(() -> texts(meet.meetUserList, R.id.fav_user_name).equals(list("Al")));
        person("bo@example.org", "Bo", born(35), "male");
        MeetPageActivity again;
        // While the lock on backend is held, the second screen must already list Al, and only Al,
        // even though Bo now exists. The expected rows are therefore the earlier result and not a
        // new fetch.
        synchronized (backend) {
            again = open(MeetPageActivity.class);
            assertEquals(list("Al"), texts(again.meetUserList, R.id.fav_user_name));
        }
        // Once the lock is released, the fresh result adds Bo.
        waitFor(() -> texts(again.meetUserList, R.id.fav_user_name).equals(list("Al", "Bo")));
        person("cy@example.org", "Cy", born(40), "female");
        // Pull-to-refresh fetches Cy, and the refreshing indicator must be stopped once the rows
        // have arrived.
        pull(again.refresh);
        waitFor(() -> texts(again.meetUserList, R.id.fav_user_name).equals(list("Al", "Bo", "Cy")));
        assertFalse(again.refresh.isRefreshing());

        shadowOf(again).clickMenuItem(android.R.id.home);
        // The minimum age at spinner index 52 is one that none of Al, Bo or Cy (25 to 40) reaches,
        // so the empty notice appears and the grid has no rows.
        again.fromAge.setSelection(52);
        again.applyFilter.performClick();
        waitFor(() -> shown(again, R.id.no_meet_user));
        assertEquals(0, again.meetUserList.getChildCount());
        shadowOf(again).clickMenuItem(android.R.id.home);
        // With the filter panel open, the first back press only closes the panel. The second back
        // press finishes the activity.
        again.onBackPressed();
        assertTrue(!shown(again, R.id.filter_layout) && shown(again, R.id.meet_grid_container) && !again.isFinishing());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void meetDistanceStops() throws Exception {
        JSONObject me = person("me@example.org", "Me", born(30), "female");
        signIn(me, "Me");
        // Me stands at latitude 0 and Bea at latitude 0.4, on the same longitude, roughly 44 km
        // apart (0.4 degrees of latitude times about 111 km).
        at(me, "0");
        at(person("bea@example.org", "Bea", born(30), "female"), "0.4");
        // The filter is 30 km, ages 18 to 75, either gender. Bea is about 44 km away, so the grid
        // is empty.
        store("km", "30", "18", "75", "both");
        MeetPageActivity meet = open(MeetPageActivity.class);
        waitFor(() -> shown(meet, R.id.no_meet_user));
        // After switching to miles and applying, Bea appears, so the limit now reaches past her
        // roughly 44 km.
        meet.metricToggle.performClick();
        meet.applyFilter.performClick();
        waitFor(() -> texts(meet.meetUserList, R.id.fav_user_name).equals(list("Bea")));
        // The seek bar settles only on stops, so progress 7 moves to 10. After applying, Bea is
        // out of range again and the record holds mi and 10.
        meet.seekBar.setProgress(7);
        assertEquals(10, meet.seekBar.getProgress());
        meet.applyFilter.performClick();
        waitFor(() -> shown(meet, R.id.no_meet_user));
        assertEquals(list("mi", "10"), list(stored().getMetric(), stored().getDistance()));
        // A saved 250 km opens at progress 50, and that limit includes Bea.
        store("km", "250", "18", "75", "both");
        MeetPageActivity any = open(MeetPageActivity.class);
        assertEquals(50, any.seekBar.getProgress());
        waitFor(() -> texts(any.meetUserList, R.id.fav_user_name).equals(list("Bea")));
    }

    /**
     * Moves a user with a PUT of lat and lng. Longitude is always 0, so only latitude separates
     * users in these tests.
     */
    static void at(JSONObject auth, String lat) throws Exception {
        new UserRequest(token(auth), form("lat", lat, "lng", "0")).requestPut(API + "/users/" + id(auth));
    }

    static void favourite(JSONObject from, JSONObject to) throws Exception {
        // from marks to as a favourite. The notifications test expects each such call to produce
        // one notification for to.
        new UserRequest(token(from)).requestPost(API + "/users/" + id(from) + "/favorites/" + id(to) + "/");
    }

    @Test
    public void notifications() throws Exception {
        JSONObject me = person("me@example.org", "Me", born(30), "female");
        signIn(me, "Me");
        // With no favourites yet, once the progress view hides, the empty notice must be showing.
        NotificationActivity none = open(NotificationActivity.class);
        waitFor(() -> !shown(none, R.id.notification_progress));
        assertTrue(shown(none, R.id.no_notification));
        JSONObject bea = person("bea@example.org", "Bea", born(30), "female");
        photo(bea);
        favourite(bea, me);
        favourite(person("al@example.org", "Al", born(25), "male"), me);
        NotificationActivity n = open(NotificationActivity.class);
        ListView rows = n.findViewById(R.id.notification_list);
        String text = n.getString(R.string.notification_text) + " ";
        // Al favourited last and is listed first. Each message is the notification_text string, a
        // space and the name.
        waitFor(() -> texts(rows, R.id.notification_message).equals(list(text + "Al", text + "Bea")));
        assertFalse(shown(n, R.id.no_notification));
        // Only Bea has a photo, so only her row gets a fetched picture, and Al's row keeps a
        // resource drawable.
        waitFor(() -> pictureLoaded(rows.getChildAt(1), R.id.notification_image));
        assertFalse(pictureLoaded(rows.getChildAt(0), R.id.notification_image));
        // Opening the list marks both notifications as seen on the backend.
        JSONArray seen = new JSONObject(new UserRequest(token(me)).requestGet(API + "/notifications")).getJSONArray("data");
        assertTrue(seen.getJSONObject(0).getBoolean("seen") && seen.getJSONObject(1).getBoolean("seen"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void navigationAndBadge() throws Exception {
        signIn(person("me@example.org", "Me", born(30), "female"), "Me");
        UserInformation info = stored();
        // A stored count of 3 should appear on the badge of every screen that shows it.
        info.setNotification(3);
        info.save(RuntimeEnvironment.getApplication());
        Class<?>[] pages = {FavoriteUsersActivity.class, MeetPageActivity.class, ChatListingActivity.class, SettingActivity.class};
        int[] buttons = {R.id.nav_fav_btn, R.id.nav_meet_btn, R.id.nav_chat_btn, R.id.nav_setting_btn};
        int[] icons = {R.id.fav_nav, R.id.meet_nav, R.id.chat_nav, R.id.setting_nav};
        int[] labels = {R.id.fav_nav_text, R.id.meet_nav_text, R.id.chat_nav_text, R.id.setting_nav_text};
        int[] pink = {R.drawable.favpink, R.drawable.meetpink, R.drawable.chatpink, R.drawable.settingpink};
        // The tabs are visited in the order favourites, meet, settings, then chat.
        for (int i : new int[] {0, 1, 3, 2}) {
            Activity page = open((Class<Activity>) pages[i]);
            TextView badge = page.findViewById(R.id.notification_count);
            while (shadowOf(page).getNextStartedActivity() != null) idle(); // the chat list asks for permissions
            // The badge is visible on every page except the chat list, and it still reads 3 there.
            assertEquals(pages[i].getSimpleName(), i != 2, badge.getVisibility() == View.VISIBLE);
            assertEquals("3", badge.getText().toString());
            for (int j = 0; j < 4; j++) {
                // Only the current page's icon is its pink drawable and only its label has the
                // highlight colour.
                assertEquals(i == j, shadowOf(((ImageView) page.findViewById(icons[j])).getDrawable()).getCreatedFromResId() == pink[j]);
                assertEquals(i == j, ((TextView) page.findViewById(labels[j])).getCurrentTextColor() == 0xFFC22F6D);
                // Clicking the current page's button starts nothing, and any other button starts
                // that page. After all four clicks the page is finishing.
                page.findViewById(buttons[j]).performClick();
                assertEquals(i == j ? null : pages[j], next(page));
            }
            assertTrue(page.isFinishing());
        }
        // After the four visits the stored count is 0, and a new meet screen hides the badge.
        assertEquals(0, stored().getNotification());
        assertFalse(shown(open(MeetPageActivity.class), R.id.notification_count));
    }
}
