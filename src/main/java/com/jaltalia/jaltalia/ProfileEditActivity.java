/*
 * Lets a signed-in user edit their profile (display name, birthdate, gender, description) and
 * sends it to the server in one PUT, adding a place name and coordinates once a location fix is
 * known. Without a stored access token, onCreate sends the user to MainActivity and stops.
 * Otherwise it fills the fields from intent extras, wires the listeners, and starts getting a
 * location in one of two ways: runtime permission and then the last known fixes
 * (updateLocationData), or registered updates (onLocationChanged). Both location paths write lat,
 * lon and locationPermission, which the update button reads later; hasProfile from the extras
 * decides whether the upload button shows and where back leads.
 */
package com.jaltalia.jaltalia;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.helpers.ImageHelper;
import com.jaltalia.jaltalia.requests.UserRequest;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditActivity extends CommonActivity implements LocationListener {
    /**
     * The String fields hold the defaults used when the intent brings no matching extra; the edit
     * widgets are filled from them in onCreate.
     */
    UserDataSource user;UserInformation info;EditText name; TextView nameView; EditText birthdate; Spinner gender;
    EditText aboutMe; ImageView userImage;String userName = "";String userBirthdate = "";
    String userGender = "male";String userDescription = "";String image = "";Button updateProfile;
    /**
     * lat and lon stay 0.0 until a fix arrives. locationPermission is set from whether a fix was
     * stored, not from whether the permission was granted.
     */
    double lat = 0.0;double lon = 0.0;Boolean locationPermission = false;String hasProfile = null;
    /**
     * permissionIntent is true only while the system permission dialog started in onCreate is
     * pending; onPause reads it.
     */
    RelativeLayout uploadImages;boolean permissionIntent = false;private static final int LOCATION_PERMISSION = 5001;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        user = new UserDataSource(getApplicationContext());
        info = user.getInfo();

        // A null or empty token means no signed-in user, so nothing else in onCreate runs.
        if (info.getAccessToken() == null || info.getAccessToken().length() == 0) {
            startNewActivity(MainActivity.class,false, null);
            finish();
        } else {
            Bundle extras = getIntent().getExtras();
            if(extras != null){
                // getString falls back to the stored third-party name only when the "name" key is
                // absent or null, not when it is empty.
                userName = extras.getString("name", getStoredUserName(getApplicationContext(), "thirdparty_user_name"));
                userGender = extras.getString("gender", userGender);
                userBirthdate =  extras.getString("birthdate", userBirthdate);
                userDescription = extras.getString("description", userDescription);
                image = extras.getString("image", image);
                hasProfile = extras.getString("hasProfile", null);
            }

            // hide keyboard
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            ActionBar bar = getSupportActionBar();

            bar.setDisplayOptions (ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setCustomView(R.layout.action_bar);
            bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C22F6D")));
            bar.setDisplayHomeAsUpEnabled(true);

            setNavTitle("Edit Profile", "home");

            name = (EditText) findViewById(R.id.edit_user_name);
            birthdate = (EditText) findViewById(R.id.edit_user_age);
            gender = (Spinner) findViewById(R.id.edit_user_gender);
            aboutMe = (EditText) findViewById(R.id.edit_about_me);
            nameView = (TextView) findViewById(R.id.name_field);
            userImage = (ImageView)findViewById(R.id.edit_profile_image);
            updateProfile = (Button) findViewById(R.id.update_profile);
            uploadImages = (RelativeLayout) findViewById(R.id.upload_images);

            name.setText(userName);
            nameView.setText(userName);
            birthdate.setText(userBirthdate);
            aboutMe.setText(userDescription);
            // TYPE_NULL keeps the soft keyboard from opening for this field; the value is set only
            // through initiateDatePicker.
            birthdate.setInputType(InputType.TYPE_NULL);

            ImageHelper.setRoundImageFromBitmap(getApplicationContext(), userImage, image);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.user_gender, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            gender.setAdapter(adapter);

            // show uploadImages button only when user has not signed up
            if(hasProfile != null){
                uploadImages.setVisibility(View.GONE);
            }

            // With the default "male", getPosition looks up that exact string among the
            // R.array.user_gender entries and the spinner starts on that entry.
            if(userGender.length() > 0) {
                int spinnerPosition = adapter.getPosition(userGender);
                gender.setSelection(spinnerPosition);
            }

            updateProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String apiUrl = getString(R.string.api_url);
                    String accessToken = info.getAccessToken();

                    String firstName = name.getText().toString();
                    List<NameValuePair> params = new LinkedList<NameValuePair>();

                    if (firstName.length() <= 0) {
                        showDialogue(false, getString(R.string.name_required), android.R.drawable.ic_dialog_info);
                    } else {
                        // "firstname" always carries the stored third-party name, while the edited
                        // text goes out as "display_name".
                        params.add(new BasicNameValuePair("firstname", getStoredUserName(getApplicationContext(), "thirdparty_user_name")));
                        params.add(new BasicNameValuePair("display_name", firstName));
                        params.add(new BasicNameValuePair("birthdate", birthdate.getText().toString()));
                        params.add(new BasicNameValuePair("description", aboutMe.getText().toString()));
                        params.add(new BasicNameValuePair("sex", gender.getSelectedItem().toString()));
                        params.add(new BasicNameValuePair("lastname", ""));
                        // The location fields are sent only once a location fix is known. Until
                        // then lat and lon would still be 0.0.
                        if(locationPermission) {
                            params.add(new BasicNameValuePair("location", getLocationName(lat, lon)));
                            params.add(new BasicNameValuePair("lat", String.valueOf(lat)));
                            params.add(new BasicNameValuePair("lng", String.valueOf(lon)));
                        }

                        UserRequest rq = new UserRequest(accessToken, params);
                        // For user id 42 the URL becomes apiUrl + "/users/42?". The response
                        // string is parsed in this same handler right after the call returns.
                        String response = rq.requestPut(apiUrl + "/users/" + info.getUserId() + "?");

                        //process the response
                        try {
                            JSONObject jObject = new JSONObject(response);
                            // A "data" key is treated as success. The stored token and secret are
                            // kept, and only the profile fields are refreshed. Any other answer,
                            // JSON or not, shows an error.
                            if (jObject.has("data")) {
                                saveUserInformation(jObject, info.getAccessToken(), info.getQuickbloxSecret());
                                // On success the user moves on to SettingActivity, and this screen
                                // closes so back does not return to the form.
                                startNewActivity(SettingActivity.class, false, null);

                                finish();
                            } else {
                                showDialogue(false, getString(R.string.invalid_response), android.R.drawable.ic_dialog_info);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showDialogue(false, getString(R.string.invalid_response), android.R.drawable.ic_dialog_info);
                        }
                    }
                }
            });

            birthdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus){
                        // The focus listener handles the tap that first gives the field focus. The
                        // click listener below handles taps on the field once it already has
                        // focus, so both open the same picker.
                        initiateDatePicker(birthdate, birthdate.getText().toString(), true);
                    }

                    hideKeyboard();
                }
            });

            birthdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    initiateDatePicker(birthdate, birthdate.getText().toString(), true);
                }
            });

            uploadImages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNewActivity(UploadImageActivity.class, true,null);
                    finish();
                }
            });

            // When shouldAskPermission() is true, only the fine-location grant is checked but both
            // location permissions are requested. When it is false, location updates are requested
            // with no check.
            if(shouldAskPermission()){
                if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_DENIED) {

                    permissionIntent = true;
                    String[] perms = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
                    // The answer arrives in onRequestPermissionsResult under LOCATION_PERMISSION.
                    requestPermissions(perms, LOCATION_PERMISSION);

                }else {
                    updateLocationData();
                }
            }else{
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // An empty Criteria with enabledOnly false lets getBestProvider return a provider
                // even if it is switched off.
                String provider = locationManager.getBestProvider(new Criteria(), false);
                Location location = locationManager.getLastKnownLocation(provider);
                // Updates come at most every 20000 ms or after 1 m of movement and go to
                // onLocationChanged; onDestroy removes them.
                locationManager.requestLocationUpdates(provider, 20000, 1, this);

                if (location != null) {
                    // Seeds lat and lon at once from the cached fix, so the form need not wait for
                    // the first update.
                    onLocationChanged(location);
                }
            }
        }
    }
    /**
     * Asks the Geocoder for up to 10 addresses. Every non-null address with a non-empty admin area
     * overwrites cityName, so the last such address wins: for [admin "Ontario", country "Canada"]
     * followed by [admin null] the result is "Ontario, Canada". Returns null when no address
     * qualifies or the lookup throws IOException.
     */
    private String getLocationName(double lattitude, double longitude) {
        String cityName = null;
        Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
        List<Address> addresses;

        try {
            addresses = gcd.getFromLocation(lattitude,
                    longitude, 10);

            for (Address adrs : addresses)
            {

                if (adrs != null)
                {

                    String province = adrs.getAdminArea();
                    String country = adrs.getCountryName();

                    if (province != null && !province.equals(""))
                    {

                        cityName = province + ", " + country;

                    }

                }

            }

        }
        catch (IOException e)
        {

            e.printStackTrace();

        }

        return cityName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The up arrow goes through onBackPressed, so it follows the same navigation as
                // the back key.
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dialog has closed, so onPause no longer needs to treat leaving the screen as a
        // permission prompt.
        permissionIntent = false;

        switch (requestCode) {
            case LOCATION_PERMISSION:
                // Only the first result, fine location, is checked; a coarse-only grant does not
                // read the location.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateLocationData();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (permissionIntent) {
            // Called only while the permission dialog is in front.
            getApp().touch(this, false);
        }
    }

    /**
     * Reads the cached last fix from each provider that is enabled, then keeps the one with the
     * smaller accuracy radius, or whichever one exists.
     */
    private void updateLocationData() {

        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        Boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Location netLoc = null;
        Location gpsLoc = null;

        if (gpsEnabled){
            gpsLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if (networkEnabled) {
            netLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if (gpsLoc != null && netLoc != null) {

            // smaller the number more accurate result will
            if (gpsLoc.getAccuracy() <= netLoc.getAccuracy()) {
                lat = gpsLoc.getLatitude();
                lon = gpsLoc.getLongitude();
            } else {
                lat = netLoc.getLatitude();
                lon = netLoc.getLongitude();
            }
        } else if (gpsLoc != null) {
            lat = gpsLoc.getLatitude();
            lon = gpsLoc.getLongitude();
        } else if (netLoc != null) {
            lat = netLoc.getLatitude();
            lon = netLoc.getLongitude();
        }
        // Without a last fix on either provider there is no location to send.
        locationPermission = gpsLoc != null || netLoc != null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Before runtime permissions onCreate asked for location updates; they end with the screen.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onBackPressed() {
        // hasProfile is null when this screen was opened without that extra, and then back leads
        // to SettingActivity; the screen is finished in either case.
        super.onBackPressed();

        if(hasProfile == null) {
            startNewActivity(SettingActivity.class, false, null);
        }
        finish();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix overwrites the coordinates, so the PUT sends the latest one received.
        locationPermission = true;
        lat = location.getLatitude();
        lon = location.getLongitude();
    }

    /**
     * This and the two callbacks after it are left empty because LocationListener requires them
     * and only onLocationChanged is used.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
