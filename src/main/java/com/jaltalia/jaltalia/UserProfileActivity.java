/*
 * Shows another user's profile. onCreate reads the target user id and display flags from string
 * intent extras. If a non-empty stored access token and a nonzero id are present, it builds the
 * screen and starts a background GET for that user; otherwise it opens MainActivity and finishes.
 * When the GET returns, composeUserProfile parses the JSON, fills the text views, adds one
 * indicator dot per photo and hands the photo objects to an ImagePagerAdapter. Favoriting posts
 * straight to the API, while flagging and blocking first pass through a yes/no dialog. The
 * quickblox ids and first photo url saved during parsing are later handed to ChatStartActivity.
 */
package com.jaltalia.jaltalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltalia.jaltalia.adapters.ImagePagerAdapter;
import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.helpers.MyViewPager;
import com.jaltalia.jaltalia.requests.UserRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends CommonActivity {
    /**
     * Id of the profiled user; it stays 0 when no extras arrive, which sends onCreate to the
     * MainActivity branch.
     */
    int userId =0 ;
    /**
     * Drives both the visibility of the block menu item and of the start-chat button.
     */
    boolean showBlockMenu = false;
    /**
     * When false, neither favorite icon is made visible after loading.
     */
    boolean showFav = true;
    /**
     * Starting favorite state: it picks which icon appears after loading, and onBackPressed uses
     * it to decide whether to reopen FavoriteUsersActivity. executeFavorite works on its own
     * parameter of the same name and does not change this field.
     */
    boolean isFav = false;
    /**
     * Url of the first photo, set in composeUserProfile and passed to the chat screen; it stays
     * empty when the user has no photos.
     */
    String userImage = "";
    UserDataSource user;
    UserInformation info;
    MyViewPager imageViewer;
    ImagePagerAdapter imageAdapter;
    TextView userName;
    TextView userInfo;
    TextView userLocation;
    TextView description;
    ProgressBar progress;
    Button startChat;
    ImageView favOff,favOn;
    LinearLayout indicatorLayout;
    /**
     * Indicator dots in photo order, so index i matches pager page i.
     */
    List<ImageView> allIndicators;
    /**
     * Filled from the profile response and null until it has been parsed.
     */
    String quickbloxDialog, quickbloxId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if(extras !=null) {
            // Whenever extras exist, "user_id" must be a decimal string, because Integer.parseInt
            // throws on a missing or non-numeric value.
            userId = Integer.parseInt(extras.getString("user_id"));
            // These flags arrive as strings; any text other than "true" (case-insensitive) parses
            // as false, and an absent key uses the given default.
            showBlockMenu = Boolean.parseBoolean(extras.getString("show_block_menu","false"));
            showFav = Boolean.parseBoolean(extras.getString("show_fav_icon","true"));
            isFav = Boolean.parseBoolean(extras.getString("is_fav","false"));
        }
        user = new UserDataSource(getApplicationContext());
        info = user.getInfo();
        allIndicators = new LinkedList<>();
        // A profile is only shown with a non-empty token and a real user id; otherwise the else
        // branch leaves for MainActivity.
        if(info.getAccessToken() != null && info.getAccessToken().length() != 0 && userId != 0) {
            setContentView(R.layout.activity_user_profile);
            super.onCreate(savedInstanceState);
            final ActionBar bar = getSupportActionBar();
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setCustomView(R.layout.action_bar);
            bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C22F6D")));
            bar.setDisplayHomeAsUpEnabled(true);
            setNavTitle("Profile", "");
            favOn = (ImageView) findViewById(R.id.fav_btn_on);
            favOff = (ImageView) findViewById(R.id.fav_btn_off);
            userName = (TextView)findViewById(R.id.viewer_user_name);
            userInfo= (TextView)findViewById(R.id.viewer_user_info);
            userLocation = (TextView)findViewById(R.id.viewer_location);
            description = (TextView)findViewById(R.id.viewer_user_description);
            progress = (ProgressBar)findViewById(R.id.profile_progress);
            startChat = (Button) findViewById(R.id.start_chat);
            indicatorLayout = (LinearLayout) findViewById(R.id.indicatorLayout);
            imageViewer = (MyViewPager) findViewById(R.id.image_slider);
            // The GET runs on the thread pool, and its result comes back on the UI thread in
            // onPostExecute, which then fills the views found above.
            new UserProfileRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            favOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "on" icon means the user is currently a favorite, so tapping it posts to
                    // the "unfavorites" path.
                    executeFavorite(true,"unfavorites");
                }
            });
            favOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeFavorite(false,"favorites");
                }
            });
            startChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> params = new HashMap<>();
                    params.put("username",userName.getText().toString());
                    params.put("userid",String.valueOf(userId));
                    params.put("quickblox_id",quickbloxId);
                    params.put("quickblox_dialog",quickbloxDialog);
                    params.put("user_image",userImage);
                    startNewActivity(ChatStartActivity.class, true, params);
                }
            });
            imageViewer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int page) {
                // Only the dot whose index equals the selected page turns active. For example, on
                // page 2 of 4, dot 2 is active and dots 0, 1 and 3 are inactive.
                for(int itemId = 0; itemId < allIndicators.size();itemId++) {
                    if(itemId == page) {
                        allIndicators.get(itemId).setImageResource(R.drawable.indicatoractive);
                    }
                    else {
                        allIndicators.get(itemId).setImageResource(R.drawable.indicatorinactive);
                    }
                 }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            }
        else {
            // super.onCreate is still called before leaving, since Android requires it from every
            // onCreate override.
            super.onCreate(savedInstanceState);
            startNewActivity(MainActivity.class,false,null);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Arriving with is_fav true means the favorites list opened this screen, so going back
        // starts that list again instead of playing the fade animation.
        if(isFav) {
           startNewActivity(FavoriteUsersActivity.class,false,null);
        }
        else {
            this.overridePendingTransition(R.anim.fadeoutback, R.anim.fadeinback);
        }
    }

    /**
     * Expects {"data": {..., "photos": {"data": [...]}}}. A response without "data" changes
     * nothing, and a missing key inside it throws a JSONException that is only printed, leaving
     * any views set before that point filled.
     */
    private void composeUserProfile(String response) {
        ImageView imageView = null;
        ArrayList<JSONObject> images = new ArrayList<>();
        try {
            JSONObject jObject = new JSONObject(response);
            if(jObject != null && jObject.has("data")){
               jObject = jObject.getJSONObject("data");
                JSONArray jArray = jObject.getJSONObject("photos").getJSONArray("data");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject photo = jArray.getJSONObject(i);
                    images.add(photo);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(3,0,3,0);
                    imageView = new ImageView(this);
                    imageView.setLayoutParams(lp);
                    // The first dot starts active to match the pager's initial page 0, and the
                    // first photo's url becomes the image passed to chat.
                    if(i == 0){
                        imageView.setImageResource(R.drawable.indicatoractive);
                        userImage = photo.getString("url");
                    }
                    else {
                        imageView.setImageResource(R.drawable.indicatorinactive);
                    }
                    indicatorLayout.addView(imageView);
                    allIndicators.add(imageView);
                }
                quickbloxId = jObject.getString("quickblox_id");
                quickbloxDialog = jObject.getString("quickblox_dialog_id");
                userName.setText(jObject.getString("display_name"));
                // For example, age "25" and distance "3 km" give "25 years - 3 km away".
                userInfo.setText(jObject.getString("age") + " years - " + jObject.getString("distance") + " away");
                if(jObject.getString("city")!= "null")
                userLocation.setText(jObject.getString("city"));
                else
                userLocation.setVisibility(View.GONE);
                description.setText(jObject.getString("description"));
                if(showFav) {
                    if (isFav) {
                        favOn.setVisibility(View.VISIBLE);
                    } else {
                        favOff.setVisibility(View.VISIBLE);
                    }
                }
                // The chat button shares the showBlockMenu flag, so callers that hide blocking
                // also hide chatting.
                if(showBlockMenu) {
                    startChat.setVisibility(View.VISIBLE);
                }
                // The adapter receives the same photo objects in the same order as the dots, so
                // page i shows images[i].
                imageAdapter = new ImagePagerAdapter(UserProfileActivity.this, images);
                imageViewer.setAdapter(imageAdapter);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by ImagePagerAdapter's flag button; the photo id is posted to the reports endpoint
     * only after the user confirms, and a result dialog follows.
     */
    public void flagUserPhoto(int photoId) {
        LinkedList<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("photo_id", String.valueOf(photoId)));
        confirmAction(getString(R.string.flag_photo),getString(R.string.api_url) + "/photos/reports?",params, false);
    }

    /**
     * isFav is the state before the tap and fav is the path segment. With own id 7, profile 12 and
     * "favorites", the url is api_url + "/users/7/favorites/12/?".
     */
    private void executeFavorite(boolean isFav, String fav) {
     String response= new UserRequest(info.getAccessToken()).requestPost(getString(R.string.api_url) + "/users/" + info.getUserId()+ "/" + fav + "/" + userId + "/?");
        // On success, the icons swap and updateFavorite is given the new state: false after
        // unfavoriting, true after favoriting.
        if(response == "success" ){
            if(isFav){
                updateFavorite(userId,false);
                favOn.setVisibility(View.GONE);
                favOff.setVisibility(View.VISIBLE);
            }
            else {
                updateFavorite(userId,true);
                favOn.setVisibility(View.VISIBLE);
                favOff.setVisibility(View.GONE);
              }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        MenuItem block = menu.findItem(R.id.menu_block_user);
        // Hidden unless the caller passed show_block_menu "true".
        block.setVisible(showBlockMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_flag_user:
                LinkedList<NameValuePair> params = new LinkedList<>();
                // The flag request sends the profiled id as "target_id"; its success or failure is
                // reported in a dialog.
                params.add(new BasicNameValuePair("target_id", String.valueOf(this.userId)));
                confirmAction(this.getString(R.string.flag_user),getString(R.string.api_url) + "/users/reports/profile/?",params, false);
                break;
            case R.id.menu_block_user:
                // Blocking sends no parameters, and activity=true makes a successful response open
                // BlockedUserActivity.
                confirmAction(this.getString(R.string.blocked_users),getString(R.string.api_url) +"/users/" + this.info.getUserId()+ "/blocks/" + this.userId + "/?",null, true);
                break;
            case android.R.id.home:
                // The home arrow goes through onBackPressed, so it gets the same favorites or
                // animation behavior as the back key.
                this.onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * params may be null, as in the block case. activity selects what happens after the request:
     * navigation for a block, or a result dialog for a flag. Only the "yes" button sends the
     * request.
     */
    private void confirmAction(String title,final String url, final List<NameValuePair> params,final boolean activity){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(Html.fromHtml(getString(R.string.are_you_sure)))
                .setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        hideKeyboard();
                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        hideKeyboard();
                        String response= new UserRequest(info.getAccessToken(),params).requestPost(url);
                        // For a block, nothing is shown when the response is not success; for a
                        // flag, one of two dialogs is shown either way.
                        if(activity) {
                           if(response == "success" ){
                              startNewActivity(BlockedUserActivity.class, false, null);
                            }
                       }
                        else {
                            if (response == "success") {
                                showDialogue(true, getString(R.string.flag_success), android.R.drawable.btn_star_big_on);
                            } else {
                                showDialogue(true, getString(R.string.flag_response), android.R.drawable.btn_star_big_on);
                            }
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * doInBackground ignores its arguments and fetches api_url + "/users/" + userId; onPostExecute
     * hides the spinner before parsing the profile.
     */
    class UserProfileRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return new UserRequest(info.getAccessToken()).requestGet(getString(R.string.api_url) + "/users/" + userId);
        }

        @Override
        protected void onPostExecute(String result) {
            progress.setVisibility(View.GONE);
            composeUserProfile(result);
       }
    }
}
