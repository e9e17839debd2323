/*
 * Handles email sign-in. It validates the form, posts the credentials with device and GCM
 * identifiers to the users/authenticate endpoint off the main thread, and on success stores the
 * session through saveUserInformation. The inherited onCreate runs first, so an offline device is
 * redirected before this layout is set. A forgot-password panel slides up over the sign-in panel,
 * and the reset button swaps them back, while Back and the no-account link both return to
 * MainActivity.
 */
package com.jaltalia.jaltalia;

import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jaltalia.jaltalia.requests.UserLogin;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailLoginActivity extends CommonActivity {

    EditText email,password;
    TextView forgotPassword,noAccount;
    RelativeLayout signupLayout,forgotLaoyut;
    Button login;
    ImageView resetBtn;
    private String androidId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_email_login);

        // Reuses a registration ID saved for this app version, or otherwise starts registering in
        // the background. Until that finishes, getGcmRegId returns the empty string, and a login
        // sent meanwhile carries it.
        if(checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regId = getRegistrationId(this);
            if (regId.isEmpty()) {
                registerInBackground();
            }else{
                setGcmRegId(regId);
            }
        }

        email = (EditText) findViewById(R.id.emailAddress);
        password = (EditText) findViewById(R.id.password);
        login = (Button)findViewById(R.id.signInBtn);
        resetBtn = (ImageView)findViewById(R.id.reset_cancel_btn);
        forgotPassword = (TextView)findViewById(R.id.forgot_password);
        noAccount = (TextView)findViewById(R.id.no_account);
        signupLayout = (RelativeLayout)findViewById(R.id.signup_layout);
        forgotLaoyut = (RelativeLayout)findViewById(R.id.reset_layout);
        // Read once here and sent as device_id with every login attempt.
        androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        resetBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                hideKeyboard();
                forgotLaoyut.setVisibility(View.GONE);
                signupLayout.setVisibility(View.VISIBLE);
            }
        });

       forgotPassword.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                signupLayout.setVisibility(View.GONE);
                RelativeLayout parent=(RelativeLayout)forgotLaoyut.getParent();
                // Placing the panel one parent height down before showing it lets the animation
                // slide it up to 0 over 500 ms, speeding up as it goes.
                forgotLaoyut.setTranslationY(parent.getHeight());
                forgotLaoyut.setVisibility(View.VISIBLE);
                forgotLaoyut.animate().translationX(0).translationY(0).setInterpolator(new AccelerateInterpolator(2)).setDuration(500);
            }
        });

        noAccount.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Follows the same path as Back: MainActivity opens and this screen closes.
                onBackPressed();
            }
        });

        login.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                hideKeyboard();
                String emailAddress = String.valueOf(email.getText());
                String passValue = String.valueOf(password.getText());
                // The email must match Android's address pattern and the password must be at least
                // 5 characters; either failure shows a dialog and sends nothing.
                if(!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()){
                    showDialogue(false,getString(R.string.invalid_email),android.R.drawable.ic_dialog_info);
                }else if(passValue.length()<5){
                    showDialogue(false,getString(R.string.password_error),android.R.drawable.ic_dialog_info);
                }else {
                    List<NameValuePair> params = new LinkedList<NameValuePair>();
                    params.add(new BasicNameValuePair("email", emailAddress));
                    params.add(new BasicNameValuePair("password", passValue));
                    params.add(new BasicNameValuePair("device_type", "android"));
                    params.add(new BasicNameValuePair("device_id",androidId));
                    params.add(new BasicNameValuePair("registration_id",getGcmRegId()));
                    // This local login is the request object; inside this block it hides the
                    // button field of the same name.
                    UserLogin login = new UserLogin(params);
                    // The screen does not wait for the answer: it is checked when it comes.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... none) {
                            // Runs on the thread pool, and its result string reaches checkLogin on
                            // the main thread.
                            return login.login(getString(R.string.api_url)+"/users/authenticate?");
                        }

                        @Override
                        protected void onPostExecute(String signInResult) {
                            checkLogin(signInResult);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

        });

    }

    @Override
    public void onBackPressed(){
        // Opens MainActivity with the backward animation, then finishes so this screen leaves the
        // stack.
        startNewActivity(MainActivity.class,false,null);
        finish();
    }

    /**
     * A "data" key means success. Null token and secret are passed, so the values must come from
     * the response. Unparseable JSON shows an error.
     */
    private void checkLogin(String response){
        try {
            JSONObject jObject = new JSONObject(response);
            if(jObject.has("data")) {
                String profileImage = saveUserInformation(jObject,null,null);
                // A stored picture URL leads to SettingActivity and none leads to
                // ProfileImageActivity; either way this screen finishes.
                if(profileImage.length() > 0){
                    startNewActivity(SettingActivity.class,true,null);
                    finish();
                }else {
                    startNewActivity(ProfileImageActivity.class, true, null);
                    finish();
                }
            }else{
                showDialogue(false,getString(R.string.invalid_credentials),android.R.drawable.ic_dialog_info);
            }
        }catch(JSONException e){
            e.printStackTrace();
            showDialogue(false,getString(R.string.invalid_response),android.R.drawable.ic_dialog_info);
        }
    }

}
