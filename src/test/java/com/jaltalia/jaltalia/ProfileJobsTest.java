/*
 * These tests cover the profile-picture step, profile editing and the photo grid, using real
 * bitmap pixels and the test backend. Solid-colour bitmaps are fed to the screens either as a
 * picked content URI or as a camera result extra. Permission prompts and dialogs are answered
 * directly, and uploaded photos are read back through REST calls made with the signed-in account.
 * A Geocoder shadow turns exactly one coordinate into an address, so a location fix set to those
 * values yields a known location string. Every test must call signedIn first, because the REST
 * helpers use the me field it sets.
 */
package com.jaltalia.jaltalia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.location.*;
import android.net.Uri;
import android.os.Build;
import android.view.*;
import android.widget.*;

import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.requests.UserRequest;

import java.io.*;
import java.net.URL;
import java.util.*;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics gives bitmaps real pixels, so the colour and transparency checks below can read
 * them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends AppTestCase {
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE", CAMERA = "android.permission.CAMERA";
    static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;
    /**
     * The signed-in account, set by signedIn and used for the token and id in every REST helper.
     */
    JSONObject me;

    /**
     * Only the exact pair (43.65, -79.38) resolves, to a single address in Ontario, Canada, and
     * every other pair gives an empty list. Because the doubles are compared with ==, a fix must
     * use these literal values.
     */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.US);
            a.setAdminArea("Ontario");
            a.setCountryName("Canada");
            return lat == 43.65 && lng == -79.38 ? list(a) : List.of();
        }
    }

    /**
     * Arrays.asList is fixed-size, so remove or add on its result throws. Tests that edit id lists
     * use the ArrayList from photos().
     */
    static <T> List<T> list(T... items) { return Arrays.asList(items); }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    void signedIn(String... granted) throws Exception {
        // me is assigned before signIn runs. The permissions granted afterwards apply to the whole
        // application.
        signIn(me = account("ann@example.org"), "null");
        shadowOf(app()).grantPermissions(granted);
    }

    static Bitmap bitmap(int w, int h, int colour) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        return b;
    }

    static void result(Activity a, Intent data) {
        // Answers the most recently started activity, such as a picker or the camera, with
        // RESULT_OK. That intent is taken off the queue, so this must follow the click that
        // started it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, data);
    }

    static void pick(Activity a, int w, int h, int colour) {
        var png = new ByteArrayOutputStream();
        // PNG keeps the colour exact. The URI includes the colour, so each colour gets its own
        // registered stream.
        bitmap(w, h, colour).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://pictures/" + colour);
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        result(a, new Intent().setData(uri));
    }

    JSONObject get(String path) throws Exception { return new JSONObject(new UserRequest(token(me)).requestGet(API + path)).getJSONObject("data"); }

    /**
     * Returns the photo ids in the order the backend lists them, which is the order the ranking
     * assertions compare.
     */
    List<Integer> photos() throws Exception {
        JSONArray a = new JSONObject(new UserRequest(token(me)).requestGet(API + "/users/" + id(me) + "/photos?")).getJSONArray("data");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) ids.add(a.getJSONObject(i).getInt("id"));
        return ids;
    }

    void upload(int colour) throws Exception {
        // Uploads a 40 by 40 solid image straight to the backend, bypassing the screens.
        new UserRequest(token(me), Map.of("photos[]", bitmap(40, 40, colour))).requestPost(API + "/users/" + id(me) + "/photos?");
    }

    static String url(int photo) { return API + "/files/" + photo + ".jpg"; }

    static Bitmap file(int photo) throws Exception { return BitmapFactory.decodeStream(new URL(url(photo)).openStream()); }

    // round, with the colour at its centre
    static boolean shows(Activity a, int id, int colour) {
        Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        if (!(d instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // The mask keeps alpha and the top two bits of each colour channel, which tolerates lossy
        // shifts. For example, 0xFF08F010 and pure green 0xFF00FF00 both give 0xFF00C000. The
        // transparent top-left corner shows that the image was cropped round.
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.alpha(b.getPixel(0, 0)) == 0 && (c & 0xFFC0C0C0) == (colour & 0xFFC0C0C0);
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    static String message() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. One answer is passed for each entry the
     * caller supplies, and the answers go to the last request the activity made.
     */
    static void permission(Activity a, int... answers) {
        var r = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, answers);
    }

    /**
     * 3.15576e10 ms is 365.25 days, so a time 18 such years ago rounds to 18.
     */
    static long yearsAgo(long time) { return Math.round((System.currentTimeMillis() - time) / 3.15576e10); }

    static void drag(DynamicGridView grid, int from, int to) {
        // The long click puts the grid into drag mode. A move and a release at the centre of the
        // target cell then drop the item there; the event times are left at 0.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(from), from, from);
        View c = grid.getChildAt(to);
        for (int action : new int[] {MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, c.getLeft() + c.getWidth() / 2f, c.getTop() + c.getHeight() / 2f, 0));
    }

    @Test
    public void profilePictureStep() throws Exception {
        signedIn(STORAGE, CAMERA);
        var a = open(ProfileImageActivity.class);
        click(a, R.id.choose_photo);
        // A 300 by 200 pick is stored as a file 200 pixels wide, and the screen then finishes and
        // starts main.
        pick(a, 300, 200, RED);
        waitFor(a::isFinishing);
        assertEquals(MainActivity.class, next(a));
        assertEquals(200, file(photos().get(0)).getWidth());
        // Once a photo exists, opening main leads on to profile edit.
        assertEquals(ProfileEditActivity.class, next(open(MainActivity.class)));
    }

    @Test
    public void profilePictureByCameraLaterOrDenied() throws Exception {
        signedIn(STORAGE, CAMERA);
        var a = open(ProfileImageActivity.class);
        click(a, R.id.take_photo);
        // The camera's result carries its bitmap in the data extra. The 120 by 160 image is served
        // back 120 pixels high.
        result(a, new Intent().putExtra("data", bitmap(120, 160, BLUE)));
        waitFor(a::isFinishing);
        assertEquals(MainActivity.class, next(a));
        assertEquals(120, file(photos().get(0)).getHeight());
        var b = open(ProfileImageActivity.class);
        // The later button goes to main without uploading, so there is still one photo.
        click(b, R.id.take_photo_later);
        assertEquals(MainActivity.class, next(b));
        assertEquals(1, photos().size());
        shadowOf(app()).denyPermissions(STORAGE, CAMERA);
        var c = open(ProfileImageActivity.class);
        // With the permissions denied, the screen asks for them. Refusing all three answers sends
        // the user to main.
        permission(c, -1, -1, -1);
        assertEquals(MainActivity.class, next(c));
    }

    @Test
    @Config(shadows = Places.class)
    public void profileEdit() throws Exception {
        signedIn();
        upload(GREEN);
        var fix = new Location("gps");
        fix.setLatitude(43.65);
        fix.setLongitude(-79.38);
        // This last-known gps fix matches the Places shadow, so the profile's location becomes
        // Ontario, Canada.
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation("gps", fix);

        // The extras mirror what the settings screen passes when it opens this editor.
        var a = open(ProfileEditActivity.class, "name", "Ann", "birthdate", "1990-05-17", "gender", "female",
                "description", "Hi there", "image", url(photos().get(0)));
        assertEquals(list("Ann", "Ann", "1990-05-17", "Hi there", "female"), list(text(a, R.id.edit_user_name), text(a, R.id.name_field),
                text(a, R.id.edit_user_age), text(a, R.id.edit_about_me), ((Spinner) a.findViewById(R.id.edit_user_gender)).getSelectedItem()));
        waitFor(() -> shows(a, R.id.edit_profile_image, GREEN));

        click(a, R.id.edit_user_age);
        var picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // The date picker allows birthdates from 75 to 18 years ago.
        assertEquals(list(18L, 75L), list(yearsAgo(picker.getMaxDate()), yearsAgo(picker.getMinDate())));
        // The month is zero-based, so (1991, 1, 3) is 3 February 1991, shown as 1991-02-03.
        picker.updateDate(1991, 1, 3);
        press(DatePickerDialog.BUTTON_POSITIVE);
        assertEquals("1991-02-03", text(a, R.id.edit_user_age));

        // Grant whatever the screen asked for, then report two grants so that it reads the last
        // known location.
        shadowOf(app()).grantPermissions(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        permission(a, 0, 0);
        click(a, R.id.update_profile);
        assertEquals(SettingActivity.class, next(a));
        var p = get("/users/profile?");
        // The backend now holds the edited birthdate and the geocoded Ontario, Canada.
        assertEquals(list("Ann", "1991-02-03", "female", "Hi there", "Ontario, Canada"), list(p.getString("display_name"),
                p.getString("birthdate"), p.getString("sex"), p.getString("description"), p.getString("location")));
        assertEquals("Ann", new UserDataSource(app()).getInfo().getBirthdate());
    }

    @Test
    public void profileEditNameButtonsAndBack() throws Exception {
        signedIn();
        var a = open(ProfileEditActivity.class, "name", "");
        shadowOf(app()).grantPermissions(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // This is the same permission handling as in profileEdit, but without a location fix.
        permission(a, 0, 0); // location allowed, but no fix known: none is sent
        click(a, R.id.update_profile);
        // An empty name stops the update with a dialog, and nothing reaches the backend.
        assertEquals(a.getString(R.string.name_required), message());
        assertTrue(get("/users/profile?").isNull("display_name"));
        ((TextView) a.findViewById(R.id.edit_user_name)).setText("Ann");
        click(a, R.id.update_profile);
        assertEquals(SettingActivity.class, next(a));
        assertEquals("Ann", get("/users/profile?").getString("display_name"));
        assertTrue(get("/users/profile?").isNull("location"));

        // With hasProfile the upload-images button is GONE.
        assertEquals(View.GONE, open(ProfileEditActivity.class, "hasProfile", "true").findViewById(R.id.upload_images).getVisibility());
        var b = open(ProfileEditActivity.class, "name", "Ann");
        click(b, R.id.upload_images);
        assertEquals(UploadImageActivity.class, next(b));
        var c = open(ProfileEditActivity.class, "name", "Ann");
        c.onBackPressed();
        assertEquals(SettingActivity.class, next(c));

        // before Android 6 the screen listens for location updates, until it is destroyed
        int sdk = Build.VERSION.SDK_INT;
        // The SDK level is lowered only while the activity is built, then restored at once, so the
        // other checks run at the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        var old = Robolectric.buildActivity(ProfileEditActivity.class).setup();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        var lm = app().getSystemService(LocationManager.class);
        String provider = lm.getBestProvider(new Criteria(), false);
        // Exactly one update request is registered for the best provider, and destroying the
        // activity removes it.
        assertEquals(1, shadowOf(lm).getLocationRequests(provider).size());
        old.pause().stop().destroy();
        assertEquals(0, shadowOf(lm).getLocationRequests(provider).size());
    }

    @Test
    public void photoGrid() throws Exception {
        signedIn(STORAGE, CAMERA);
        upload(RED);
        upload(GREEN);
        var a = open(UploadImageActivity.class);
        DynamicGridView grid = a.findViewById(R.id.dynamic_grid);
        // There are two tiles, and the first uploaded (red) photo is the profile picture.
        waitFor(() -> grid.getChildCount() == 2 && shows(a, R.id.image_upload_profile, RED));
        assertEquals("2", text(a, R.id.image_upload_number));

        click(a, R.id.upload_more_images);
        // The negative button leads to the gallery pick; the positive button is used for the
        // camera in the next test.
        press(AlertDialog.BUTTON_NEGATIVE);
        pick(a, 80, 50, BLUE);
        waitFor(() -> grid.getChildCount() == 3);
        var ids = photos();

        // Deleting the first tile removes the red photo, so green becomes the profile picture and
        // the backend keeps the rest in order.
        grid.getChildAt(0).findViewById(R.id.upload_cell_delete).performClick();
        assertEquals(a.getString(R.string.are_you_sure), message());
        withoutWaiting(() -> press(AlertDialog.BUTTON_POSITIVE));
        ids.remove(0);
        waitFor(() -> grid.getChildCount() == 2 && shows(a, R.id.image_upload_profile, GREEN));
        assertEquals(ids, photos());

        // After the delete the order is green, blue. Dragging tile 0 onto tile 1 swaps them, which
        // makes blue the profile picture on screen and on the backend.
        withoutWaiting(() -> drag(grid, 0, 1));
        waitFor(() -> shows(a, R.id.image_upload_profile, BLUE));
        assertEquals(list(ids.get(1), ids.get(0)), photos());
        assertEquals(url(ids.get(1)), grid.getAdapter().getItem(0));

        // While the grid is in edit mode, back only leaves edit mode and starts nothing. The next
        // back goes to settings.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        a.onBackPressed();
        assertFalse(grid.isEditMode());
        assertNull(next(a));
        a.onBackPressed();
        assertEquals(SettingActivity.class, next(a));
    }

    @Test
    public void photoFirstSeventhAndRefusedOrder() throws Exception {
        signedIn(STORAGE, CAMERA);
        var a = open(UploadImageActivity.class);
        waitFor(() -> a.findViewById(R.id.upload_progress).getVisibility() == View.GONE);
        click(a, R.id.upload_more_images);
        // The positive button takes a camera photo. On an empty account that first photo becomes
        // the profile picture.
        press(AlertDialog.BUTTON_POSITIVE);
        result(a, new Intent().putExtra("data", bitmap(50, 90, RED)));
        waitFor(() -> shows(a, R.id.image_upload_profile, RED));

        // With five more uploads there are six photos, and asking for another shows
        // max_image_error and starts nothing.
        for (int i = 0; i < 5; i++) upload(GREEN);
        var ids = photos();
        var b = open(UploadImageActivity.class);
        DynamicGridView grid = b.findViewById(R.id.dynamic_grid);
        // Only the attached cells are counted, so the test waits for three rather than all six.
        waitFor(() -> grid.getChildCount() >= 3);
        click(b, R.id.upload_more_images);
        assertEquals(b.getString(R.string.max_image_error), message());
        assertNull(next(b));

        // Dragging 0 onto 1 swaps the first two photos, and dropping 2 onto itself changes
        // nothing. ranking turns false once each reorder has finished.
        drag(grid, 0, 1);
        ids.add(1, ids.remove(0));
        waitFor(() -> !b.ranking);
        drag(grid, 2, 2);
        waitFor(() -> !b.ranking);
        assertEquals(ids, photos());

        // The first photo is deleted on the backend without the screen knowing.
        new UserRequest(token(me)).requestDelete(API + "/users/" + id(me) + "/photos/" + ids.remove(0) + "?");
        // The reorder is refused and the grid keeps its order, so cell 1 is still the first id
        // left on the backend.
        drag(grid, 0, 1);
        waitFor(() -> !b.ranking);
        assertEquals(url(ids.get(0)), grid.getAdapter().getItem(1));
        grid.getChildAt(1).findViewById(R.id.upload_cell_delete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        ids.remove(0);
        // The adapter still holds the photo deleted behind its back. That is why it has five
        // entries while the backend has four.
        waitFor(() -> grid.getAdapter().getCount() == 5);
        assertEquals(ids, photos());
    }
}
