/*
 * Lets a signed-in user set a profile picture, either picked with a content chooser or taken with
 * the camera, and uploads it in the background. The picked bitmap is passed to
 * ProfileImageRequest, which crops it to a square and POSTs it to the user's photos endpoint.
 * checkUserProfileResponse then reads the reply and moves on to MainActivity. pictureIntent is
 * shared by the click handlers, the result callbacks and onPause, and marks when another screen is
 * in front for a picture or a permission.
 */
package com.jaltalia.jaltalia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.requests.UserRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileImageActivity extends CommonActivity {

    /**
     * The request codes tell onActivityResult which screen returned; EXTERNAL_STORAGE_PERMISSION
     * tags the permission request.
     */
    int PICK_PHOTO_FOR_AVATAR = 100;
    int CAMERA_REQUEST = 101;
    private static final int EXTERNAL_STORAGE_PERMISSION = 102;
    Button choosePhoto;
    Button takePhoto;
    Button later;
    ProgressBar progress;
    ImageView noImage;
    UserInformation info;
    Boolean pictureIntent = false;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_image);

        UserDataSource user = new UserDataSource(getApplicationContext());

        info = user.getInfo();

        if (info.getAccessToken() == null || info.getAccessToken().length() == 0) {
            startNewActivity(MainActivity.class,false, null);
            finish();
        } else {
            ActionBar bar = getSupportActionBar();
            bar.setDisplayOptions (ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setCustomView(R.layout.action_bar);
            bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C22F6D")));

            if(shouldAskPermission()){
                int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
                int cameraPermission = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA");

                // The prompt appears if either storage write or camera is denied. Read storage is
                // also requested, though it is not checked here.
                if(permissionCheck == PackageManager.PERMISSION_DENIED || cameraPermission == PackageManager.PERMISSION_DENIED) {

                    pictureIntent = true;

                    String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};
                    requestPermissions(perms, EXTERNAL_STORAGE_PERMISSION);
                }
            }

            noImage = (ImageView) findViewById(R.id.no_image);
            choosePhoto = (Button) findViewById(R.id.choose_photo);
            takePhoto = (Button) findViewById(R.id.take_photo);
            later = (Button) findViewById(R.id.take_photo_later);
            progress = (ProgressBar) findViewById(R.id.image_progress);

            choosePhoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Set before leaving for the picker so onPause sees it. It is cleared on any
                    // result, chosen or cancelled, or on a permission result.
                    pictureIntent = true;

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, PICK_PHOTO_FOR_AVATAR);
                }
            });

            takePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pictureIntent = true;

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, CAMERA_REQUEST);
                }
            });

            later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skipping the picture leads straight to MainActivity with no upload.
                    startNewActivity(MainActivity.class, true, null);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (pictureIntent) {
            getApp().touch(this, false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared on every result, including a cancel, which matches neither branch below and does
        // nothing else.
        pictureIntent = false;

        // avatar
        if (requestCode == PICK_PHOTO_FOR_AVATAR && resultCode == Activity.RESULT_OK){
            if (data == null)
            {
                // With no Intent there is no URI to read, so the method returns before the
                // progress bar is shown.
                return;
            }

            progress.setVisibility(View.VISIBLE);

            Uri selectedImageUri = data.getData();

            try {
                // The stream is opened through the content resolver, decoded in full as ARGB_8888,
                // and closed before the upload task starts.
                InputStream inputStream = getContentResolver().openInputStream(selectedImageUri);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap selectedImage = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();

                ProfileImageRequest rq = new ProfileImageRequest();
                // THREAD_POOL_EXECUTOR lets this upload run in parallel with other AsyncTasks
                // instead of queuing on the serial default executor.
                rq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedImage);

            } catch (IOException e) {
                e.printStackTrace();
                progress.setVisibility(View.GONE);
                showDialogue(false, getString(R.string.invalid_response), android.R.drawable.ic_dialog_info);
            }
        }

        // camera img
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK){
            if (data != null) {
                progress.setVisibility(View.VISIBLE);

                // With no output URI given, the camera app returns only a small thumbnail bitmap
                // in the "data" extra.
                Bitmap photo = (Bitmap) data.getExtras().get("data");

                ProfileImageRequest rq = new ProfileImageRequest();
                rq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photo);
            }
        }
    }

    /**
     * Crops and uploads on a worker thread, then hands the reply to the activity on the UI thread.
     */
    class ProfileImageRequest extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected String doInBackground(Bitmap... params) {
            Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

            // The square bitmap from cropToSquare is sent under the form field "photos[]".
            bitmaps.put("photos[]", cropToSquare(params[0]));

            String apiUrl = getString(R.string.api_url);
            // For user id 42 this is apiUrl + "/users/42/photos?".
            String requestUrl = apiUrl + "/users/" + info.getUserId() + "/photos?";

            UserRequest rq = new UserRequest(info.getAccessToken(), bitmaps);

            return rq.requestPost(requestUrl);
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress bar is hidden before the reply is parsed, so it is gone whether the
            // upload succeeded or failed.
            progress.setVisibility(View.GONE);

            ProfileImageActivity.this.checkUserProfileResponse(result);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pictureIntent = false;

        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION:
                // Only the first result, write storage, is checked: denying it sends the user to
                // MainActivity, while a camera-only denial keeps this screen open.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    startNewActivity(MainActivity.class, true, null);
                    finish();
                }
                break;
        }
    }

    // check user info response if user has a valid response
    private void checkUserProfileResponse(String response) {

        //process the response
        try {
            JSONObject jObject = new JSONObject(response);

            // Only a response with "data" moves on. Any other response, or invalid JSON, leaves
            // the user here with an error.
            if (jObject.has("data")) {
                startNewActivity(MainActivity.class, true, null);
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
