/*
 * Drives the chat screens under Robolectric against the local backend and the Quickblox chat
 * layer, and checks what the chat list, a chat dialog and push notifications show. Most tests
 * start from pair(), which creates two profiled accounts that share a chat and signs Ann in. say()
 * then posts messages to that dialog as either user by swapping the Quickblox login, and leaves
 * Quickblox logged out afterwards. Rows are read through row(), which waits until the list holds a
 * position and has scrolled it into view. text(), shown() and pictured() then turn a row into
 * values the assertions compare, and later() moves the looper clock so messages land on either
 * side of a date line.
 */
package com.jaltalia.jaltalia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.widget.*;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.jaltalia.jaltalia.database.*;
import com.jaltalia.jaltalia.helpers.JsonCache;
import com.jaltalia.jaltalia.quickblox.Quickblox;
import com.jaltalia.jaltalia.requests.UserRequest;
import com.quickblox.chat.*;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

import java.io.*;
import java.time.Duration;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ChatJobsTest extends AppTestCase {
    /**
     * Cached chat list written to chatCache.json before a screen opens: one contact "Old" with
     * last message "See you" and 2 unread. This lets a test tell cached rows from the backend's
     * fresh ones; org.json accepts the single quotes.
     */
    static final String CACHE = "{'data':[{'contact':{'id':9,'name':'Old','profile_thumbnail_url':'','quickblox_user_id':'1'},"
            + "'quickblox_dialog_id':'d','last_message':'See you','unread_messages_count':2}]}";
    /**
     * The Robolectric application, used as the Context for the database, the JSON cache and the
     * Quickblox calls.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by pair(); tests that skip it leave both null.
     */
    JSONObject ann, bob;

    /** Ann signed in; Bob, with a photo, favourited her: they have a chat. */
    void pair() throws Exception {
        ann = person("ann@example.org", "Ann", "1990-01-01", "female");
        bob = person("bob@example.org", "Bob", "1988-02-02", "male");
        // Bob's photo is what the chat row and the sender picture load later; Ann has none.
        new UserRequest(token(bob), Collections.singletonMap("photos[]", bitmap())).requestPost(API + "/users/" + id(bob) + "/photos?");
        // The tests below rely on this one favourite to make Bob appear in Ann's chat list.
        like(bob, ann);
        // Sign-in comes last, so the stored token and Quickblox secret are Ann's.
        signIn(ann, "Ann");
    }

    static Bitmap bitmap() {
        // Blank 30x20 bitmap, used as Bob's photo and as the camera result.
        return Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
    }

    static void like(JSONObject a, JSONObject b) throws Exception {
        // The post carries a's token and goes to a's own favorites path with b's id, so a
        // favourites b.
        new UserRequest(token(a)).requestPost(API + "/users/" + id(a) + "/favorites/" + id(b) + "/?");
    }

    /** Sends a text as that user's chat login; the app's login is dropped. */
    void say(JSONObject auth, String dialog, String text) throws Exception {
        // Only the id and Quickblox secret are filled in; that is all this chat login is given.
        UserInformation u = new UserInformation();
        u.setUserId(id(auth));
        u.setQuickbloxSecret(auth.getJSONObject("data").getString("quickblox_secret"));
        // Logging out first makes getInstance start a session for this user, and idle() lets it
        // finish on the main looper.
        Quickblox.logout();
        Quickblox.getInstance(app, u);
        idle();
        QBChatMessage m = new QBChatMessage();
        m.setBody(text);
        new QBChatDialog(dialog).sendMessage(m);
        // Quickblox is left logged out, so a test that still needs Ann's session must log in again
        // itself, as the chat test does after "Bye".
        Quickblox.logout();
        idle();
    }

    static List<Object> all(Object... items) {
        // Fixed-size list of mixed values, so several checks compare in one assertEquals.
        return Arrays.asList(items);
    }

    static View row(ListView list, int i) {
        // Waits for the position to exist, scrolls to it and waits for layout, then maps the
        // adapter position to a child index; with the first visible row at 2, position 3 is child
        // 1.
        waitFor(() -> list.getCount() > i);
        list.setSelection(i);
        waitFor(() -> list.getFirstVisiblePosition() <= i && i <= list.getLastVisiblePosition());
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        // Null for a view that is not VISIBLE, so a hidden unread count reads as null rather than
        // its leftover text.
        TextView v = row.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    /** Glide faded in a loaded picture. */
    static boolean pictured(View row, int id) {
        // Glide's fade-in wraps placeholder and result in a TransitionDrawable; a GlideDrawable at
        // layer 1 means the load finished, not just started.
        Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
        return d instanceof TransitionDrawable && ((LayerDrawable) d).getDrawable(1) instanceof GlideDrawable;
    }

    @Test
    public void chatListShowsCachedThenFreshChatsAndOpensOne() throws Exception {
        pair();
        UserInformation info = new UserDataSource(app).getInfo();
        // The count starts at 3; creating the list is expected to reset it to 0 and hide the
        // badge.
        info.setNotification(3);
        info.save(app);
        // Written before create(), so the first rows can only come from the cache.
        JsonCache.writeFile("chatCache.json", CACHE);
        // Only create() has run, so the assertions below see the state before start and resume
        // fetch fresh chats.
        ActivityController<ChatListingActivity> c = Robolectric.buildActivity(ChatListingActivity.class).create();
        Activity a = c.get();
        ListView chats = a.findViewById(R.id.user_chat_list);
        // The list is not laid out yet, so the row is built straight from the adapter.
        View old = chats.getAdapter().getView(0, null, chats);
        assertEquals(list("Old", "See you", "2"), list(text(old, R.id.chat_user_name), text(old, R.id.chat_user_desc), text(old, R.id.chat_user_count)));
        assertEquals(all(0, View.GONE), all(new UserDataSource(app).getInfo().getNotification(), a.findViewById(R.id.notification_count).getVisibility()));
        // Without the camera permission granted, creating the screen requests it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        c.start().resume().visible();
        // After resume, the backend's Bob replaces the cached Old.
        waitFor(() -> "Bob".equals(text(row(chats, 0), R.id.chat_user_name)));
        // Bob has no unread messages, so the count view is hidden.
        assertNull(text(row(chats, 0), R.id.chat_user_count));
        waitFor(() -> pictured(row(chats, 0), R.id.chat_user_image));

        // Ann favouriting a new user adds a second chat; after the pull Cy is listed above Bob.
        like(ann, person("cy@example.org", "Cy", "1991-03-03", "male"));
        pull(a.findViewById(R.id.chat_refresh));
        waitFor(() -> chats.getAdapter().getCount() == 2);
        assertEquals("Cy", text(row(chats, 0), R.id.chat_user_name));
        row(chats, 1).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatStartActivity.class, classOf(chat));
        // The expected extras come from Bob's profile as Ann sees it: his Quickblox id, dialog id
        // and first photo url.
        JSONObject seen = new JSONObject(new UserRequest(token(ann)).requestGet(API + "/users/" + id(bob) + "?")).getJSONObject("data");
        assertEquals(list("Bob", "" + id(bob), seen.getString("quickblox_id"), seen.getString("quickblox_dialog_id"),
                seen.getJSONObject("photos").getJSONArray("data").getJSONObject(0).getString("url")), list(chat.getStringExtra("username"),
                chat.getStringExtra("userid"), chat.getStringExtra("quickblox_id"), chat.getStringExtra("quickblox_dialog"), chat.getStringExtra("user_image")));
        keepsRows(chats, a.findViewById(R.id.chat_refresh), ann, 2);
    }

    @Test
    public void chatScreensNeedSignInAndAnEmptyAnswerEmptiesTheCachedList() throws Exception {
        // Signed out, both chat screens send the user to MainActivity.
        assertEquals(MainActivity.class, next(open(ChatListingActivity.class)));
        assertEquals(MainActivity.class, next(open(ChatStartActivity.class)));
        signIn(account("ann@example.org"), "null");
        // With the permission already granted, the screen asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        JsonCache.writeFile("chatCache.json", CACHE);
        ChatListingActivity a = open(ChatListingActivity.class);
        assertNull(shadowOf(a).getLastRequestedPermission());
        // This lone account has no chats on the backend, so the cached row must go and the empty
        // view show.
        waitFor(() -> ((ListView) a.findViewById(R.id.user_chat_list)).getCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_chats).getVisibility());
    }

    /** A chat row: its date line, whose side and text, their picture. */
    static String shown(View row) {
        // A visible receiver text marks Ann's own message; otherwise the sender side is read. For
        // example, "date | them: Still there? [pic]".
        String mine = text(row, R.id.chat_receiver_text);
        return (((TextView) row.findViewById(R.id.chat_date_time)).length() > 0 ? "date | " : "")
                + (mine != null ? "me: " + mine : "them: " + text(row, R.id.chat_sender_text))
                + (row.findViewById(R.id.chat_sender_image).getVisibility() == View.VISIBLE ? " [pic]" : "");
    }

    static void later(long seconds) {
        // Advances the main looper clock by whole seconds and runs every task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void chatShowsTheDialogSendsReceivesAndSendsPhotos() throws Exception {
        pair();
        ChatListingActivity chats = open(ChatListingActivity.class);
        row(chats.findViewById(R.id.user_chat_list), 0).performClick();
        Intent intent = shadowOf(chats).getNextStartedActivity();
        String dialog = intent.getStringExtra("quickblox_dialog");
        // Ann writes first, Bob 179 s later, then Bob again 180 s after that. The expected rows
        // show a date line only on the first message and after the 180 s gap.
        say(ann, dialog, "Hello Bob");
        later(179);
        say(bob, dialog, "Hi Ann");
        later(180);
        say(bob, dialog, "Still there?");
        // setup() runs the whole create-to-resume sequence with the list's intent, so its dialog
        // extras are used.
        ActivityController<ChatStartActivity> c = Robolectric.buildActivity(ChatStartActivity.class, intent).setup();
        Activity a = c.get();
        ListView list = a.findViewById(R.id.chat_list);
        assertEquals(list("date | me: Hello Bob", "them: Hi Ann [pic]", "date | them: Still there? [pic]"),
                list(shown(row(list, 0)), shown(row(list, 1)), shown(row(list, 2))));
        waitFor(() -> pictured(row(list, 1), R.id.chat_sender_image));
        // Ann's chat id, since opening the screen logged her in again.
        int me = QBChatService.getInstance().getUser().getId();
        List<Boolean> read = new ArrayList<>();
        // Reads the dialog back and records, for each message, whether Ann is among its readers.
        // Her own message stays unread by her, while Bob's two become read once the screen is
        // open.
        new QBChatDialog(dialog).getMessages(new QBEntityCallback<ArrayList<QBChatMessage>>() {
            public void onSuccess(ArrayList<QBChatMessage> ms, Bundle b) { for (QBChatMessage m : ms) read.add(m.getReadIds().contains(me)); }
            public void onError(QBResponseException e) { }
        });
        // Lets the callback run before the assertion reads the list.
        idle();
        assertEquals(all(false, true, true), read);

        // Bob's picture opens his profile, with the favourite icon shown.
        row(list, 1).findViewById(R.id.chat_sender_image).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(all(UserProfileActivity.class, "" + id(bob), "true"), all(classOf(profile), profile.getStringExtra("user_id"), profile.getStringExtra("show_fav_icon")));
        View camera = a.findViewById(R.id.camera_layout);
        // The camera button opens the photo panel, and tapping any row closes it.
        a.findViewById(R.id.chat_camera).performClick();
        assertEquals(View.VISIBLE, camera.getVisibility());
        row(list, 0).performClick();
        assertEquals(View.GONE, camera.getVisibility());

        EditText box = a.findViewById(R.id.chat_message);
        box.setText("See you soon");
        // Sending appends Ann's text at row 3 and clears the box.
        a.findViewById(R.id.chat_send).performClick();
        assertEquals("me: See you soon", shown(row(list, 3)));
        assertEquals("", box.getText().toString());
        // A message of spaces only is expected to add no row, which the position of "Bye" at row 4
        // confirms.
        box.setText("   ");
        a.findViewById(R.id.chat_send).performClick();
        say(bob, dialog, "Bye");
        // say() left Quickblox logged out; logging Ann in again lets the open screen receive Bob's
        // "Bye".
        Quickblox.getInstance(app, new UserDataSource(app).getInfo());
        assertEquals("them: Bye [pic]", shown(row(list, 4)));

        a.findViewById(R.id.chat_camera).performClick();
        a.findViewById(R.id.take_photo).performClick();
        // The camera result carries the bitmap under "data"; the panel closes and the photo
        // appears as Ann's attachment at row 5.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap()));
        assertEquals(View.GONE, camera.getVisibility());
        View taken = row(list, 5);
        waitFor(() -> pictured(taken, R.id.chat_receiver_attachment));
        // The gallery path gets a real JPEG file, passed as a file Uri.
        File jpeg = File.createTempFile("pick", ".jpg");
        bitmap().compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(jpeg));
        a.findViewById(R.id.choose_photo).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        View chosen = row(list, 6);
        waitFor(() -> pictured(chosen, R.id.chat_receiver_attachment));
        a.findViewById(R.id.choose_photo).performClick();
        // A cancelled pick with null data adds no row, so the count stays at 7.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(7, list.getCount());

        // A fresh screen for the same dialog loads all 7 messages again, with the sent text still
        // at row 3.
        c.pause().stop().destroy();
        ListView again = Robolectric.buildActivity(ChatStartActivity.class, intent).setup().get().findViewById(R.id.chat_list);
        waitFor(() -> again.getCount() == 7);
        assertEquals("me: See you soon", shown(row(again, 3)));
    }

    @Test
    public void pushRaisesTheCountTheNavigationBadgeShows() throws Exception {
        signIn(account("ann@example.org"), "null");
        // Two push broadcasts in the app's category raise the stored count from 0 to 2, which the
        // settings screen badge then shows.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.jaltalia.jaltalia");
        app.sendBroadcast(push);
        app.sendBroadcast(push);
        idle();
        assertEquals(2, new UserDataSource(app).getInfo().getNotification());
        TextView badge = open(SettingActivity.class).findViewById(R.id.notification_count);
        assertEquals(all("2", View.VISIBLE), all(badge.getText().toString(), badge.getVisibility()));
    }
}
