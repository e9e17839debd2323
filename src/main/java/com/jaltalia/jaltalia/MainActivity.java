/*
 * Serves as the app's entry screen. A user who already has a stored access token is sent straight
 * on, and anyone else gets a sign-in screen offering Facebook, Google or email registration. Each
 * route builds name–value pairs for /users/register and passes the reply to checkRegistration,
 * which chains into autoLoginUser and then checkLogin against /users/authenticate. The fields
 * thirdPartyAppId, loginEmail and loginPass carry the identity between those steps, so a
 * registration handler must set them before autoLoginUser runs. The login reply then decides
 * whether the profile image, profile edit or meet screen comes next.
 */
package com.jaltalia.jaltalia;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.requests.UserLogin;
import com.jaltalia.jaltalia.requests.UserRegistration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CommonActivity {

    /**
     * Receives Facebook login results; onActivityResult forwards every request code other than
     * RC_SIGN_IN to it.
     */
    CallbackManager callbackManager;
    /**
     * Request code that marks the Google sign-in result when it comes back in onActivityResult.
     */
    int RC_SIGN_IN = 9001;
    GoogleApiClient mGoogleApiClient;
    GoogleSignInAccount acct;
    RelativeLayout googleSignIn;
    RelativeLayout fbLayout, registerLayout;
    RelativeLayout mainLayout, emailLogin, signUp;
    EditText passInput, emailInput, confirmInput;
    LoginButton fbLogin;
    /**
     * Secure ANDROID_ID of the device, sent as device_id in every login request.
     */
    String androidId;
    /**
     * loginEmail stays null unless the email branch of checkRegistration sets it, and
     * autoLoginUser tests that null to choose between email/password and thirdparty_app_id
     * credentials.
     */
    String thirdPartyAppId, loginEmail = null, loginPass =null;
    Button register;
    ImageView cancel;
    UserInformation info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        UserDataSource user = new UserDataSource(this.getApplicationContext());
        info = user.getInfo();
        Map<String,String> content = new HashMap<String, String>();
        content.put("hasProfile","true");
        // A non-empty stored token means the user is already signed in, so the sign-in layout is
        // never inflated; a birthdate that is empty or the text "null" counts as an unfinished
        // profile.
        if(info.getAccessToken().length() > 0){
            if(info.getBirthdate().length()!=0 && !info.getBirthdate().equals("null")){
                startNewActivity(SettingActivity.class,true,null);
                finish();
            } else {
                // Only this route passes content, flagging hasProfile as true for the edit screen.
                startNewActivity(ProfileEditActivity.class,true,content);
                finish();
            }
        } else {
            // GCM registration
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(this);
                // A stored registration id is reused; an empty one starts a fresh background
                // registration.
                regId = getRegistrationId(this);
                if (regId.isEmpty()) {
                    registerInBackground();
                } else
                    setGcmRegId(regId);
            }
            // The SDK is initialised before setContentView, which inflates the Facebook
            // LoginButton used below.
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);

            callbackManager = CallbackManager.Factory.create();

            setContentView(R.layout.activity_main);

            //Email Login
            registerLayout = (RelativeLayout) findViewById(R.id.registerLayout);
            mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
            googleSignIn = (RelativeLayout) findViewById(R.id.google_login_layout);

            // Read once here and reused by autoLoginUser as device_id.
            androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            emailInput = (EditText)findViewById(R.id.registerEmail);
            passInput = (EditText)findViewById(R.id.registerPassword);
            confirmInput = (EditText)findViewById(R.id.registerConfirmPassword);
            emailLogin = (RelativeLayout)findViewById(R.id.email_login_layout);
            signUp = (RelativeLayout)findViewById(R.id.register_layout);
            cancel = (ImageView)findViewById(R.id.cancelBtn);
            register = (Button) findViewById(R.id.registerUser);

            // Facebook
            fbLogin = (LoginButton)findViewById(R.id.fb_login_button);
            // Only public_profile is requested, which covers the id and name read in
            // getFacebookInfo.
            fbLogin.setReadPermissions(Arrays.asList(
                    "public_profile"));
            fbLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AccessToken accessToken = loginResult.getAccessToken();
                    getFacebookInfo(accessToken);
                }
                // Cancel and error leave the screen as it is, with no message.
                @Override
                public void onCancel() {
                }
                @Override
                public void onError(FacebookException exception) {
                }
            });

            // Google sign-in

            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this /* FragmentActivity */, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                        }
                    } /* OnConnectionFailedListener */)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            googleSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen account comes back through onActivityResult under RC_SIGN_IN.
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            });

            // Closes the registration panel and brings the main sign-in options back.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    registerLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);
                }
            });
            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // Email sign-up has no third-party name, so the stored one is cleared.
                    storeUserName("","thirdparty_user_name");
                    String emailAddress = String.valueOf(emailInput.getText());
                    String password = String.valueOf(passInput.getText());
                    String confirmPass = String.valueOf(confirmInput.getText());
                    // Checks run in order and the first failure shows its dialog and stops; for
                    // example a five-character password fails the length check even when the
                    // confirmation matches.
                    if(!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()){
                        showDialogue(false,getString(R.string.invalid_email), android.R.drawable.ic_dialog_info);
                    } else if(password.length()<6){
                        showDialogue(false,getString(R.string.password_error), android.R.drawable.ic_dialog_info);
                    } else if(!password.equals(confirmPass)){
                        showDialogue(false,getString(R.string.password_mismatch), android.R.drawable.ic_dialog_info);
                    } else {
                        List<NameValuePair> params = new LinkedList<>();
                        params.add(new BasicNameValuePair("email", emailAddress));
                        params.add(new BasicNameValuePair("password", password));
                        params.add(new BasicNameValuePair("password_confirmation", confirmPass));
                        params.add(new BasicNameValuePair("sign_up_method", "email"));
                        UserRegistration userRegistration = new UserRegistration(params);
                        // signIn returns the response text directly, so the reply is checked right
                        // away on this thread.
                        String signInResult = userRegistration.signIn(getString(R.string.api_url) + "/users/register?");
                        checkRegistration(signInResult);
                    }
                }
            });

            emailLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only while the registration panel is hidden.
                    if(registerLayout.getVisibility() == View.GONE){
                        startNewActivity(EmailLoginActivity.class,true,null);
                        finish();
                    }

                }
            });

            signUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainLayout.setVisibility(View.GONE);
                    // The panel starts one parent-height below its place and animates up to zero
                    // over 500 ms, speeding up with an acceleration factor of 2.
                    registerLayout.setTranslationY(((RelativeLayout)registerLayout.getParent()).getHeight());
                    registerLayout.setVisibility(View.VISIBLE);
                    registerLayout.animate().translationX(0)
                            .translationY(0)
                            .setInterpolator(new AccelerateInterpolator(2))
                            .setDuration(500);
                }
            });

            fbLayout = (RelativeLayout) findViewById(R.id.fb_login_layout);
            fbLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An existing Facebook token skips the login dialog; otherwise clicking the
                    // hidden LoginButton starts login, and its result reaches the callback
                    // registered above.
                    if(AccessToken.getCurrentAccessToken() != null){
                        getFacebookInfo(AccessToken.getCurrentAccessToken());
                    } else{
                        fbLogin.performClick();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The intent data is turned into a GoogleSignInResult before any success check.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            callbackManager.onActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * Acts only on success: the display name is stored, and the Google account id is registered as
     * thirdparty_app_id with sign_up_method gmail; a failed result does nothing.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            // Signed in successfully, register the Google account.
            acct = result.getSignInAccount();
            storeUserName(acct.getDisplayName(),"thirdparty_user_name");
            thirdPartyAppId = acct.getId();
            List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair("thirdparty_app_id", thirdPartyAppId));
            params.add(new BasicNameValuePair("sign_up_method", "gmail"));
            UserRegistration userRegistration = new UserRegistration(params);
            String signInResult = userRegistration.signIn(getString(R.string.api_url) + "/users/register?");
            checkRegistration(signInResult);
        }
    }

    /**
     * Parses the /users/register reply: a data object sets up credentials and logs in, an errors
     * object either still logs in or is shown as a list, and unparsable text shows the invalid
     * response dialog.
     */
    private void checkRegistration(String signInResult) {
        try {
            JSONObject jObject = new JSONObject(signInResult);
            if (jObject.has("data")) {
                jObject = jObject.getJSONObject("data");
                // A value longer than four characters counts as a third-party id; an empty value
                // or the text "null" (four characters) takes the email branch.
                if(jObject.getString("thirdparty_app_id").length()>4){
                    thirdPartyAppId = jObject.getString("thirdparty_app_id");
                } else {
                    loginEmail = jObject.getString("email");
                    // The password is read again from the registration field, since the reply
                    // carries only the email.
                    loginPass = passInput.getText().toString();
                }
                autoLoginUser();
            } else {
                jObject = jObject.getJSONObject("errors");
                // An error keyed on thirdparty_app_id still proceeds to login, using the
                // thirdPartyAppId set before registration.
                if (jObject.has("thirdparty_app_id")) {
                    autoLoginUser();
                } else {
                    Iterator<?> keys = jObject.keys();
                    String errors = "";
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String val = jObject.getString(key);
                        // Each value loses two characters at each end, so a value of ["taken"] (9
                        // characters) becomes taken, and each pair becomes an HTML list item for
                        // the dialog.
                        errors += "<li>" + key + ": " + val.substring(2, val.length() - 2) + "</li>";
                    }
                    showDialogue(false, errors, android.R.drawable.ic_dialog_info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showDialogue(false, getString(R.string.invalid_response), android.R.drawable.ic_dialog_info);
        }
    }

    /**
     * Builds the /users/authenticate request from whichever credentials checkRegistration left,
     * plus the device type, ANDROID_ID and GCM registration id, then passes the reply to
     * checkLogin.
     */
    private void autoLoginUser() {
        List<NameValuePair> params = new LinkedList<>();
        if(loginEmail != null){
            params.add(new BasicNameValuePair("email", loginEmail));
            params.add(new BasicNameValuePair("password", loginPass));
        } else {
            params.add(new BasicNameValuePair("thirdparty_app_id", thirdPartyAppId));
        }
        params.add(new BasicNameValuePair("device_type", "android"));
        params.add(new BasicNameValuePair("device_id", androidId));
        params.add(new BasicNameValuePair("registration_id", getGcmRegId()));
        UserLogin userLogin = new UserLogin(params);
        String signInResult = userLogin.login(getString(R.string.api_url) + "/users/authenticate?");
        checkLogin(signInResult);
    }

    /**
     * Routes on the login reply: on success the user data is saved and the next screen chosen;
     * otherwise the errors are listed the same way as in checkRegistration.
     */
    private void checkLogin(String signInResult) {
        try {
            JSONObject jObject = new JSONObject(signInResult);
            if (jObject.has("data")) {
                // The returned image value decides the route; an empty one sends the user to
                // ProfileImageActivity first.
                String imageValue = saveUserInformation(jObject,null,null);
                if(imageValue.length() > 0){
                    // info is reloaded because saveUserInformation has just changed the stored
                    // data.
                    info = user.getInfo();
                    // The same birthdate test as onCreate: empty or "null" means the profile still
                    // needs editing.
                    if(info.getBirthdate().length() == 0 || info.getBirthdate().equals("null")){
                        startNewActivity(ProfileEditActivity.class,true,null);
                        finish();
                    } else {
                        startNewActivity(MeetPageActivity.class,true,null);
                        finish();
                    }
                } else {
                    startNewActivity(ProfileImageActivity.class,true,null);
                    finish();
                }
            } else {
                jObject = jObject.getJSONObject("errors");
                Iterator<?> keys = jObject.keys();
                String errors = "";
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    String val = jObject.getString(key);
                    errors += "<li>"+ key +": "+val.substring(2,val.length()-2)+"</li>";
                }
                showDialogue(false,errors, android.R.drawable.ic_dialog_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showDialogue(false, getString(R.string.invalid_response), android.R.drawable.ic_dialog_info);
        }
    }

    /**
     * Sends an asynchronous Graph "me" request for the token's user; when it completes, the name
     * is stored and the Facebook id is registered with sign_up_method fb, following the same path
     * as Google.
     */
    private void getFacebookInfo(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        // optString gives an empty string for a missing field rather than
                        // throwing.
                        storeUserName(object.optString("name"),"thirdparty_user_name");
                        thirdPartyAppId = object.optString("id");
                        List<NameValuePair> params = new LinkedList<>();
                        params.add(new BasicNameValuePair("thirdparty_app_id", thirdPartyAppId));
                        params.add(new BasicNameValuePair("sign_up_method", "fb"));
                        UserRegistration userRegistration = new UserRegistration(params);
                        String signInResult = userRegistration.signIn(getString(R.string.api_url) + "/users/register?");
                        checkRegistration(signInResult);
                    }
                });
        request.executeAsync();
    }
}
