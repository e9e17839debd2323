/*
 * Shows the signed-in user's photos in a draggable grid and keeps that grid in step with the
 * server as photos are reordered, added from the gallery or camera, or deleted. onCreate sends a
 * user with no access token to MainActivity; otherwise it starts UploadImageRequest, whose answer
 * composeSortableImageGrid turns into three structures: arr (displayed URLs) and photoIds (ids in
 * the same order), which share grid positions, and photoUrls (id to URL). A drop rotates arr and
 * photoIds, posts the new order and undoes the move if the answer lacks "data". The photo at
 * position 0 is shown as the round profile image after every change.
 */
package com.jaltalia.jaltalia;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltalia.jaltalia.adapters.UploadImageAdapter;
import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.helpers.ImageHelper;
import com.jaltalia.jaltalia.requests.UserRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageActivity extends CommonActivity{

    UserDataSource user;
    UserInformation info;
    UploadImageAdapter gridViewAdpter;
    DynamicGridView gridView;
    ImageView profileImage;
    TextView noOfImage;
    RelativeLayout uploadBtn;
    ProgressBar progress;
    int startPosition = 0, endPosition = 0;
    /**
     * URLs in grid order; index i here and in photoIds always describes the same photo, so every
     * move, add and delete changes both lists together.
     */
    ArrayList<String> arr;
    /**
     * Request codes that onActivityResult compares to tell a gallery result from a camera result.
     */
    int PICK_PHOTO_FOR_AVATAR = 100, CAMERA_REQUEST = 101;
    List<Integer> photoIds;
    /**
     * Filled on load and on each upload, keyed by photo id, and read after a successful reorder to
     * find the URL of the new first photo.
     */
    Map<Integer, String> photoUrls;
    /**
     * pictureIntent is true while a permission dialog, picker or camera is in front, and onPause
     * reads it; ranking is true while a reorder request is pending and blocks new drags.
     */
    Boolean gridViewInitialized = false, pictureIntent = false, ranking = false;
    /**
     * Body of the pending ranking request, built in onActionDrop and read by its background task.
     */
    List<NameValuePair> params;
    /**
     * Request code matched in onRequestPermissionsResult to the request made in onCreate.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION = 102;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image);

        // The stored user record supplies the access token and user id that every request URL and
        // header below uses.
        user = new UserDataSource(getApplicationContext());
        info = user.getInfo();

        if ((info.getAccessToken() != null) && (info.getAccessToken().length() != 0)){

            ActionBar bar = getSupportActionBar();
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setCustomView(R.layout.action_bar);
            bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C22F6D")));
            bar.setDisplayHomeAsUpEnabled(true);
            setNavTitle("Edit Profile", "home");

            // When either storage writing or the camera is denied, all three permissions are asked
            // for together in one system dialog.
            if(shouldAskPermission()){
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

                if (permissionCheck == PackageManager.PERMISSION_DENIED || cameraPermission == PackageManager.PERMISSION_DENIED) {

                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

                    // Set before the request so that the pause caused by the system dialog takes
                    // the onPause branch; onRequestPermissionsResult clears it again.
                    pictureIntent = true;
                    requestPermissions(perms, EXTERNAL_STORAGE_PERMISSION);
                }
            }

            gridView = (DynamicGridView) findViewById(R.id.dynamic_grid);
            profileImage = (ImageView) findViewById(R.id.image_upload_profile);
            noOfImage = (TextView) findViewById(R.id.image_upload_number);
            uploadBtn = (RelativeLayout) findViewById(R.id.upload_more_images);
            progress = (ProgressBar) findViewById(R.id.upload_progress);
            photoIds = new LinkedList<>();
            photoUrls = new HashMap<>();
            arr = new ArrayList<>();

            // The list is fetched off the main thread; grid, counter and profile image are filled
            // only when UploadImageRequest's onPostExecute passes the answer to
            // composeSortableImageGrid.
            new UploadImageRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            gridView.setOnItemLongClickListener(onItemLongClickListerner);
            gridView.setOnDropListener(new DynamicGridView.OnDropListener() {
                @Override
                public void onActionDrop() {
                    // Each drop ends edit mode, so a new long press is needed for the next drag.
                    gridView.stopEditMode();

                    // A drop on the cell it started from changes no order, so no request is sent.
                    if(startPosition != endPosition){

                        // Saved first because the shift below overwrites index startPosition.
                        int startItem = photoIds.get(startPosition);
                        String url = arr.get(startPosition);

                        // shift the items between the drag start and drop positions by one
                        if(startPosition > endPosition){
                            for(int i = startPosition; i > endPosition; i--){
                                photoIds.set(i, photoIds.get(i-1));
                                arr.set(i, arr.get(i-1));
                            }
                        }else if(startPosition < endPosition){
                            for(int i = startPosition; i < endPosition; i++){
                                photoIds.set(i, photoIds.get(i+1));
                                arr.set(i, arr.get(i+1));
                            }
                        }

                        // The saved item fills the drop cell: ids [a,b,c,d] with start 0 and end 2
                        // shift to [b,c,c,d] and become [b,c,a,d].
                        photoIds.set(endPosition, startItem);
                        arr.set(endPosition, url);

                        // The adapter gets the reordered list, so the grid shows the same order as
                        // photoIds.
                        gridViewAdpter.set(arr);

                        // One "photo_rankings[]" pair per photo in the new grid order, so the
                        // server receives the whole order, e.g. b, c, a, d, not just the moved
                        // photo.
                        params = new LinkedList<>();
                        for(int i=0; i<photoIds.size(); i++){
                            params.add(new BasicNameValuePair("photo_rankings[]", photoIds.get(i).toString()));
                        }

                        // The answer is read when it comes. Until then no new drag starts, so
                        // the positions and the move that an undo needs stay as they are.
                        ranking = true;
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... none) {
                                return new UserRequest(info.getAccessToken(), params).requestPost(getString(R.string.api_url)+"/users/"+info.getUserId()+"/photos/ranks?");
                            }

                            @Override
                            protected void onPostExecute(String rankResponse) {
                                ranking = false;
                                try {
                                    JSONObject jObject = new JSONObject(rankResponse);
                                    if(jObject.has("data")){
                                        // A drag may bring a different photo to position 0, so the
                                        // profile image is reset from the first id's URL.
                                        ImageHelper.setRoundImageFromBitmap(getApplicationContext(), profileImage, photoUrls.get(photoIds.get(0)));
                                    }else{
                                        // A response with no "data" key, or one that is not JSON, makes
                                        // the lists and the grid undo the move.
                                        photoIds.add(startPosition, photoIds.remove(endPosition));
                                        arr.add(startPosition, arr.remove(endPosition));
                                        gridView.undoLastModification();
                                    }
                                } catch (JSONException e) {
                                    photoIds.add(startPosition, photoIds.remove(endPosition));
                                    arr.add(startPosition, arr.remove(endPosition));
                                    gridView.undoLastModification();
                                    e.printStackTrace();
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                }
            });

            gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
                @Override
                public void onDragStarted(int position) {
                    // startPosition is where the drag began; endPosition is the last cell the item
                    // was dragged over (the start until it crosses one), and onActionDrop reads both.
                    startPosition = endPosition = position;
                }

                @Override
                public void onDragPositionsChanged(int oldPosition, int newPosition) {
                    endPosition = newPosition;
                }
            });

            uploadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At most six photos: with six or more the error dialog replaces the chooser.
                    if(arr.size() >= 6)
                        showDialogue(false, getString(R.string.max_image_error), android.R.drawable.ic_dialog_info);
                    else{
                        new AlertDialog.Builder(UploadImageActivity.this)
                                .setTitle(getString(R.string.app_name))
                                .setMessage("Please select action for uploading image")
                                .setNegativeButton("Select Image", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pictureIntent = true;
                                        dialog.cancel();
                                        hideKeyboard();
                                        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                        photoPickerIntent.setType("image/*");
                                        startActivityForResult(photoPickerIntent, PICK_PHOTO_FOR_AVATAR);
                                    }
                                }).setPositiveButton("Take Picture", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pictureIntent = true;
                                dialog.cancel();
                                hideKeyboard();
                                // With no output URI given, the camera returns only a small bitmap
                                // in the "data" extra, which onActivityResult reads under
                                // CAMERA_REQUEST.
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                startActivityForResult(cameraIntent, CAMERA_REQUEST);
                            }
                        }).show();
                    }
                }
            });

        }else {
            // Finishing here keeps Back from returning to a screen that was never set up.
            startNewActivity(MainActivity.class, false, null);
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // Back first leaves drag edit mode; only a Back outside edit mode goes to SettingActivity.
        if(gridView.isEditMode()){
            gridView.stopEditMode();
        }else {
            startNewActivity(SettingActivity.class, false, null);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses caused by the permission dialog, picker or camera, those with pictureIntent
        // set, make this call; other pauses skip it.
        if(pictureIntent){
            getApp().touch(this, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The action bar's up arrow behaves like the Back key.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the picker or the camera, chosen or not: later pauses are not expected ones.
        pictureIntent = false;
        // Only a successful gallery result is read; a cancelled one leaves the grid as it is.
        if (requestCode == PICK_PHOTO_FOR_AVATAR && resultCode == Activity.RESULT_OK) {

            if (data == null) {
                return;
            }
            Uri selectedImageUri = data.getData();

            try {
                InputStream imageStream = getContentResolver().openInputStream(selectedImageUri);

                // The chosen image is decoded at full size in ARGB_8888, and the stream is closed
                // before the upload starts.
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, o);
                imageStream.close();

                // The bar stays visible until UploadImageAddImageRequest's onPostExecute hides it,
                // whether the upload worked or not.
                progress.setVisibility(View.VISIBLE);
                new UploadImageAddImageRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bitmap[]{bitmap});

            } catch (IOException e) {
                e.printStackTrace();
                showDialogue(false, getString(R.string.invalid_response), android.R.drawable.ic_dialog_info);
            }
        }

        if(requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK){
            if (data != null) {
                progress.setVisibility(View.VISIBLE);
                // The camera's small bitmap goes to the same upload task as a gallery image.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                new UploadImageAddImageRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bitmap[]{photo});
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Clears the flag that onCreate set before asking, so later pauses skip the call in
        // onPause.
        pictureIntent = false;
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION: {
                // Only the first result, WRITE_EXTERNAL_STORAGE as the first entry of perms,
                // decides; when it is denied the upload button is hidden for the rest of this
                // screen's life.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    uploadBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fetches the user's photo list with a GET and hands the raw answer to
     * composeSortableImageGrid on the main thread.
     */
    class UploadImageRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return new UserRequest(info.getAccessToken()).requestGet(getString(R.string.api_url)+"/users/"+info.getUserId()+"/photos?");
        }

        @Override
        protected void onPostExecute(String result) {
            progress.setVisibility(View.GONE);
            composeSortableImageGrid(result);
        }
    }

    /**
     * Uploads the one bitmap passed to execute, cropped by cropToSquare, under the key "photos[]",
     * then appends the photo the server returns.
     */
    class UploadImageAddImageRequest extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected String doInBackground(Bitmap... params) {
            Map<String, Bitmap> bitmaps = new HashMap<>();
            bitmaps.put("photos[]", cropToSquare(params[0]));
            return new UserRequest(info.getAccessToken(), bitmaps).requestPost(getString(R.string.api_url)+"/users/"+info.getUserId()+"/photos?");
        }

        @Override
        protected void onPostExecute(String result) {
            progress.setVisibility(View.GONE);
            try {
                JSONObject jObject = new JSONObject(result);
                if(jObject.has("data")){
                    // Only the first element of "data" is read; the new photo goes at the end of
                    // arr and photoIds and into photoUrls, and the adapter is rebuilt from arr.
                    jObject = jObject.getJSONArray("data").getJSONObject(0);
                    int id = jObject.getInt("id");
                    String url = jObject.getString("url");
                    arr.add(url);
                    photoIds.add(id);
                    photoUrls.put(id, url);
                    noOfImage.setText(String.valueOf(arr.size()));
                    gridViewAdpter = new UploadImageAdapter(UploadImageActivity.this, arr, 3);
                    gridView.setAdapter(gridViewAdpter);
                    gridViewAdpter.notifyDataSetChanged();
                    gridViewInitialized = true;

                    // When this is the user's only photo it becomes the profile image; otherwise
                    // the current first photo keeps that place.
                    if(arr.size() == 1){
                        ImageHelper.setRoundImageFromBitmap(getApplicationContext(), profileImage, url);
                    }

                }



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for confirmation, then sends a DELETE for the photo at the given grid position and
     * removes it from the lists only after the server agrees.
     */
    public void deleteImage(final int position){
        new AlertDialog.Builder(UploadImageActivity.this)
                .setTitle(getString(R.string.delete_image))
                .setMessage(Html.fromHtml(getString(R.string.are_you_sure)))
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        hideKeyboard();
                    }
                }).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                hideKeyboard();

                // The id is taken when Yes is pressed, so the request deletes the photo that was
                // at this position at that moment.
                final Integer photoId = photoIds.get(position);
                // The answer is read when it comes; the photo is then found again by its id, as
                // the grid may have changed meanwhile.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... none) {
                        return new UserRequest(info.getAccessToken()).requestDelete(getString(R.string.api_url) + "/users/" + info.getUserId() + "/photos/" + String.valueOf(photoId) + "?");
                    }

                    @Override
                    protected void onPostExecute(String response) {
                        // Only a body of exactly "success" counts; any other answer leaves the
                        // grid unchanged, with no message.
                        if("success".equals(response)){

                            int at = photoIds.indexOf(photoId);
                            photoIds.remove(at);
                            arr.remove(at);
                            gridViewAdpter.set(arr);
                            noOfImage.setText(String.valueOf(arr.size()));

                            // After a delete, the new first photo becomes the profile image, or
                            // the image is cleared when none are left.
                            if(arr.size() > 0){
                                ImageHelper.setRoundImageFromBitmap(getApplicationContext(), profileImage, arr.get(0));
                            }else {
                                ImageHelper.setRoundImageFromBitmap(getApplicationContext(), profileImage, null);
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            }
        }).setIcon(android.R.drawable.ic_dialog_info).show();

    }

    /**
     * Appends each entry of "data" to arr, photoIds and photoUrls in the server's order, using its
     * "thumbnail_url" and "id"; the entry whose "rank" is 1 becomes the profile image.
     */
    private void composeSortableImageGrid(String response){
        try {
            JSONObject jObject = new JSONObject(response);
            if(jObject != null){
                if(jObject.has("data")){
                    JSONArray jArray = jObject.getJSONArray("data");
                    for (int i=0; i < jArray.length(); i++)
                    {
                        JSONObject user = jArray.getJSONObject(i);
                        arr.add(user.getString("thumbnail_url"));
                        photoIds.add(user.getInt("id"));
                        photoUrls.put(user.getInt("id"), user.getString("thumbnail_url"));
                        // The profile image follows the server's rank 1, not list position, on
                        // this first load.
                        if(user.getInt("rank") == 1)
                            ImageHelper.setRoundImageFromBitmap(getApplicationContext(), profileImage, user.getString("thumbnail_url"));
                    }
                    // An empty list leaves the counter and the grid untouched. A JSON error
                    // partway through leaves earlier entries in the lists but builds no grid.
                    if(arr.size() > 0){
                        noOfImage.setText(String.valueOf(arr.size()));
                        gridViewAdpter = new UploadImageAdapter(UploadImageActivity.this, arr, 3);
                        gridView.setAdapter(gridViewAdpter);
                        gridViewAdpter.notifyDataSetChanged();
                        gridViewInitialized = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared long-press listener that starts drag edit mode on the pressed cell, which leads to
     * onDragStarted and then onActionDrop.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListerner
            = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
            // Returning true consumes the long press so that it only starts edit mode, and no
            // drag starts while the last one's order is still being sent.
            if(!ranking)
                gridView.startEditMode(position);
            return true;
        }
    };
}
