/*
 * Supplies a base activity that the app's screens inherit, with a network gate, fonts, session
 * restore, dialogs, navigation, date picking, image cropping and push registration. onCreate sends
 * an offline device to NoInternetActivity. Otherwise it loads the stored user and, when that user
 * has an access token, starts Quickblox and subscribes the saved GCM registration ID. The
 * favourites map is static, so every instance shares one set of user IDs that subclasses rebuild.
 * Registration IDs and remembered names share one private preferences file, and a registration ID
 * counts only while the app version stored beside it matches the installed one.
 */
package com.jaltalia.jaltalia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.quickblox.Quickblox;
import com.jaltalia.jaltalia.threads.ControlApplication;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CommonActivity extends AppCompatActivity {
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    GoogleCloudMessaging gcm;
    UserDataSource user;
    UserInformation info;
    /**
     * Static, so every screen sees one set. It is created by the first onCreate that finds a
     * network, and the favourite methods below assume that has already happened; keys and values
     * are both the user ID.
     */
    private static HashMap<Integer,Integer> favourites = null;
    /**
     * Written by the background registration thread and by setGcmRegId; getGcmRegId returns
     * whatever was last written, which may be null or empty.
     */
    String regId;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Set when onCreate finds no network; startNewActivity then skips its transition animations.
     */
    Boolean noInternet = false;

    /**
     * Returns the installed versionCode, which ties a stored registration ID to the build that
     * obtained it; a missing package is rethrown as an unchecked RuntimeException.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void flushFavorite(){
        favourites.clear();
    }

    /**
     * Passing true records the user and false removes it; removing an absent ID or adding a
     * present one changes nothing.
     */
    public void updateFavorite(int userId, boolean add){
        if(add) {
            favourites.put(userId,userId);
        }else{
            favourites.remove(userId);
        }
    }

    public boolean isFavorite(int userId){
        return favourites.containsKey(userId);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Offline, the rest of setup is skipped, so user and info stay null, which is why onResume
        // and onPause check info before using it.
        if(!isNetworkAvailable()){
            noInternet = true;
            startNewActivity(NoInternetActivity.class,true,null);
        }else {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/dosisregular.otf")
                    .setFontAttrId(R.attr.fontPath)
                    .build());
            user = new UserDataSource(getApplicationContext());
            info = user.getInfo();
                // Created only once per process, so a favourite set built on one screen carries
                // over into the next.
                if(favourites == null) {
                    favourites = new HashMap<Integer,Integer>();
                }
                // Only a logged-in user, meaning one with a non-empty token, gets Quickblox set
                // up; an empty or outdated registration ID skips the subscription.
                if (info.getAccessToken().length() > 0) {
                    Quickblox.getInstance(getApplicationContext(), info);
                    String registrationId = getRegistrationId(getApplicationContext());
                    if (registrationId.length() > 0) {
                        Quickblox.subscribeUser(getApplicationContext(), registrationId);
                    }
                }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font configured in onCreate
        // to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume(){
        super.onResume();
        // touch is called with false on resume and true on pause, and only while a session token
        // exists.
        if(info!=null && info.getAccessToken()!=null && info.getAccessToken().length()!=0) {
            getApp().touch(this,false);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        if(info!=null && info.getAccessToken()!=null && info.getAccessToken().length()!=0) {
            getApp().touch(this,true);
        }
    }

    public ControlApplication getApp() {
        return ((ControlApplication) getApplication());
    }

    /**
     * msg is parsed as HTML, the title is the success or error string depending on success, and
     * closing the dialog also hides the keyboard.
     */
    public void showDialogue(boolean success, String msg, Integer icon){
        new AlertDialog.Builder(this)
                .setTitle(success?getString(R.string.success):getString(R.string.error))
                .setMessage(Html.fromHtml(msg))
                .setNegativeButton("Close", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.cancel();
                        hideKeyboard();
                    }
                })
                .setIcon(icon)
                .show();
    }

    public void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean shouldAskPermission(){
        // True on API 23 and above, the levels newer than LOLLIPOP_MR1.
        return(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    public void startNewActivity(Class className,boolean forward,Map<String, String> content){
        Intent newActivity = new Intent(getApplicationContext(),className);
        newActivity.setType("text/plain");
        // CLEAR_TOP brings an existing instance of the target forward and drops the activities
        // above it, instead of stacking a second copy.
        newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each map entry becomes a string extra; null or empty content adds none.
        if(content!=null && !content.isEmpty()){
            for(Map.Entry<String, String> entry : content.entrySet()){
                newActivity.putExtra(entry.getKey(),entry.getValue());
            }
        }
        startActivity(newActivity);
        if(!noInternet) {
            // forward uses the fade-in pair and false uses the reverse pair; when noInternet is
            // set, no custom transition is applied.
            if (forward) {
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            } else {
                overridePendingTransition(R.anim.fadeoutback, R.anim.fadeinback);
            }
        }
    }

    public void initiateDatePicker(final EditText edit, String dateString, boolean birthdate){
        Calendar cal = Calendar.getInstance();
        // Starts from today minus eighteen years, which serves as both the default selection and,
        // for birthdates, the latest allowed day.
        cal.set(cal.get(Calendar.YEAR)-18,cal.get(Calendar.MONTH),cal.get(Calendar.DATE));
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        int year=cal.get(Calendar.YEAR);
        int month=cal.get(Calendar.MONTH);
        // The default day is one before that date, so on the 15th of a month the picker opens on
        // the 14th.
        int date=cal.get(Calendar.DAY_OF_MONTH)-1;
        // A 10-character string is read as yyyy-MM-dd, and month 07 becomes Calendar month 6
        // because Calendar months start at 0; any other length keeps the defaults.
        if(dateString.length()==10){
            String[] dateParts = dateString.split("-");
            year=Integer.parseInt(dateParts[0]);
            month=Integer.parseInt(dateParts[1])-1;
            date=Integer.parseInt(dateParts[2]);
        }
        DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                // The chosen day is written back in the same yyyy-MM-dd form that the parser above
                // reads.
                edit.setText(dateFormatter.format(newDate.getTime()));
            }
        }, year, month, date);
        // For birthdates the range runs from 75 years ago to 18 years ago, the same bounds as the
        // default age filter in saveUserInformation.
        if(birthdate) {
            datePicker.getDatePicker().setMaxDate(cal.getTimeInMillis());
            cal = Calendar.getInstance();
            cal.set(cal.get(Calendar.YEAR) - 75, cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
            datePicker.getDatePicker().setMinDate(cal.getTimeInMillis());
        }

        datePicker.show();
    }

    /**
     * Builds the stored user from a login or profile response and replaces any saved row. The
     * token and secret arguments are kept only when the response lacks meta.auth-token or
     * data.quickblox_secret. data.id, quickblox_id and display_name are required, and a missing
     * one throws JSONException before anything is deleted. Returns the profile picture URL or an
     * empty string.
     */
    public String saveUserInformation(JSONObject jObject,String accessToken,String quickbloxSecret) throws JSONException {
        UserDataSource user = new UserDataSource(getApplicationContext());
        UserInformation info = user.getInfo();
        JSONObject userInfo = jObject.getJSONObject("data");
        int userId = userInfo.getInt("id");
        int quickbloxId = userInfo.getInt("quickblox_id");
        String profileImage = "";
        String metric = "km";
        String dist = "0";
        String minAge = "18";
        String maxAge = "75";
        String gender = "both";
        String displayName = userInfo.getString("display_name");
        if(jObject.has("meta")){
            JSONObject meta = jObject.getJSONObject("meta");
            accessToken = meta.getString("auth-token");
        }
        if(userInfo.has("quickblox_secret")){
            quickbloxSecret = userInfo.getString("quickblox_secret");
        }
        // Filter settings come first from the response, then from the stored row if it belongs to
        // the same user, and otherwise from the defaults above.
        if(userInfo.has("user_filter")) {
            JSONObject filter = userInfo.getJSONObject("user_filter");
            JSONObject data = filter.getJSONObject("data");
            metric = data.getString("distance_metric");
            dist = data.getString("distance");
            minAge = data.getString("min_age");
            maxAge = data.getString("max_age");
            gender = data.getString("gender");
        }else if(info!=null && info.getUserId()==userId){
            metric = info.getMetric();
            dist = info.getDistance();
            minAge = info.getMinAge();
            maxAge = info.getMaxAge();
            gender = info.getGender();
        }
        // getString returns an object's JSON text, so an empty object "{}" (length 2) counts as no
        // picture.
        if(userInfo.has("profilePicture") && userInfo.getString("profilePicture").length() > 2){
            JSONObject profile = userInfo.getJSONObject("profilePicture");
            if(profile.has("url")) {
                profileImage = profile.getString("url");
            }
        }
        // Deleting before creating leaves the table with just this user, and the notification
        // count restarts at 0.
        user.delete();
        user.createUser(userId,quickbloxId,accessToken,quickbloxSecret,metric,dist,minAge,maxAge,gender,displayName,0);
        return profileImage;
    }

    public void updateNotification(TextView tv){
        // Only ever shows a positive count; this method never hides the view, which is
        // hideNotification's job.
        if(info!=null && info.getNotification()>0) {
            tv.setText(String.valueOf(info.getNotification()));
            tv.setVisibility(View.VISIBLE);
        }
    }

    public void hideNotification(){
        // Expects the current layout to contain notification_count.
        TextView tv = (TextView)findViewById(R.id.notification_count);
        tv.setVisibility(View.GONE);
    }

    /**
     * Keeps the largest centred square. For 800x1200, newWidth is 800 and newHeight is
     * 1200-400=800, while cropW (-200) is clamped to 0 and cropH is 200, so rows 200 to 999 are
     * kept. Scaling to 640x640 happens only when cropH exceeds 640, and 200 does not.
     */
    public Bitmap cropToSquare(Bitmap bitmap){
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int newWidth = (h > w) ? w : h;
        int newHeight = (h > w) ? h - ( h - w) : h;
        int cropW = (w - h ) / 2;
        cropW = (cropW < 0) ? 0: cropW;
        int cropH = (h - w) / 2;
        cropH = (cropH < 0)? 0: cropH;
        Bitmap cropImg = Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
        if(cropH > 640) {
            cropImg = Bitmap.createScaledBitmap(cropImg, 640, 640, false);
        }
        return cropImg;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices() {
        // Returns true only when Play services are usable. A problem the user can fix shows
        // Google's dialog, and any other problem closes this activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * An empty result means registration is needed, either because nothing is stored or because
     * the ID was stored by another app version.
     */
    public String getRegistrationId(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // A missing version reads as Integer.MIN_VALUE, so an ID saved without one is treated as
        // stale.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    public SharedPreferences getGCMPreferences(Context context) {
        // The context argument is ignored and the file is named after MainActivity, so every
        // screen reads and writes the same store.
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Registers with GCM off the main thread and stores the ID. regId changes only on success; an
     * IOException is printed and leaves the old value, and callers of getGcmRegId see that old
     * value until registration finishes.
     */
    public void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    regId = gcm.register(SENDER_ID);
                    storeRegistrationId(regId);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return regId;
            }
        }.execute(null, null, null);
    }

    public void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences(this);
        int appVersion = getAppVersion(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; when called from registerInBackground, that write happens
        // on the worker thread.
        editor.commit();
    }

    public void storeUserName(String name,String userName){
        // First value wins: a name already stored under userName is never overwritten.
        if(getStoredUserName(this,userName).isEmpty()) {
            final SharedPreferences prefs = getGCMPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(userName, name);
            editor.commit();
        }
    }

    public String getStoredUserName(Context context,String userName){
        SharedPreferences prefs = getGCMPreferences(context);
        String name = prefs.getString(userName,"");
        if(name.isEmpty()){
            return "";
        }
        return name;
    }

    public String getGcmRegId(){
        return regId;
    }

    public void setGcmRegId(String gcmId){
        regId = gcmId;
    }

    /**
     * Padding values are dp converted to pixels with rounding. At density 2, "home" gives 30 dp,
     * or (int)60.5=60 px, on the right, and "bell" gives 19 dp, or 38 px, on the left; any other
     * value leaves the padding unchanged.
     */
    public void setNavTitle(String title,String padding){
        TextView navText = (TextView)findViewById(R.id.title_bar_heading);
        navText.setText(title);
        float scale = getResources().getDisplayMetrics().density;
        switch(padding){
            case "home" :
                navText.setPadding(0,0,(int) (30 * scale + 0.5f),0);
            break;
            case "bell" :
                navText.setPadding((int) (19 * scale + 0.5f), 0, 0, 0);
            break;
            default:
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
