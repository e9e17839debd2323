/*
 * Chat listing tab. After confirming an access token, it zeroes and saves the notification count,
 * styles the bar, and highlights the chat nav item. It then renders chatCache.json if present,
 * fetches chats in the background, and fetches again on pull-to-refresh. composeChatListing parses
 * each response, rewrites the cache and refills users, the list the adapter displays. When
 * shouldAskPermission holds and camera permission is denied, it requests that permission;
 * permissionIntent stays true from the request until onRequestPermissionsResult, and onPause calls
 * getApp().touch(this, false) only in that window.
 */
package com.jaltalia.jaltalia;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltalia.jaltalia.adapters.ChatListingAdapter;
import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.helpers.JsonCache;
import com.jaltalia.jaltalia.requests.UserRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListingActivity extends MainPageActivity {
    UserDataSource user;
    UserInformation info;
    ArrayList<JSONObject> users;
    TextView noChats;
    ImageView chatImage;
    ListView userChats;
    TextView chatText;
    ChatListingAdapter adapter;
    ProgressBar progress;
    SwipeRefreshLayout refresh;
    Boolean initialized = false;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult clears
     * permissionIntent without checking this code or the grant results.
     */
    int CAMERA_PERMISSION = 1093;
    boolean permissionIntent = false;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already in place when
        // MainPageActivity's onCreate runs.
        setContentView(R.layout.activity_chat_listing);
        setCurrentScreen(3, false);
        super.onCreate(savedInstanceState);
        user = new UserDataSource(getApplicationContext());
        info = user.getInfo();
        users = new ArrayList<JSONObject>();

        // With no token the user is sent to MainActivity; the else branch keeps the rest of the
        // setup and the request from running.
        if (info.getAccessToken() == null || info.getAccessToken().length() == 0) {
            startNewActivity(MainActivity.class, false, null);
            finish();
        } else {
            // The notification count is set to zero and saved through the data source before
            // hideNotification updates the display.
            info.setNotification(0);
            info.save(getApplicationContext());
            hideNotification();
            ActionBar bar = getSupportActionBar();
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setCustomView(R.layout.action_bar);
            bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C22F6D")));
            setNavTitle("Chats", "bell");

            chatImage = (ImageView) findViewById(R.id.chat_nav);
            chatText = (TextView) findViewById(R.id.chat_nav_text);
            userChats = (ListView) findViewById(R.id.user_chat_list);
            noChats = (TextView) findViewById(R.id.no_chats);
            progress = (ProgressBar) findViewById(R.id.chat_progress);
            refresh = (SwipeRefreshLayout) findViewById(R.id.chat_refresh);

            // The pink icon and text, the same colour as the bar, mark Chats as the current tab.
            chatImage.setImageResource(R.drawable.chatpink);
            chatText.setTextColor(Color.parseColor("#C22F6D"));

            // The cached listing is shown first so the screen has content while the network
            // request runs; the request's result replaces it.
            String chatCache = JsonCache.readFile("chatCache.json");
            if (chatCache != null && chatCache.length() > 0) {
                composeChatListing(chatCache);
            }

            ChatListingRequest listRequest = new ChatListingRequest();
            // The thread-pool executor lets this request run alongside other AsyncTasks instead of
            // waiting on the default serial executor.
            listRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            refresh.setColorSchemeResources(R.color.veganPink);
            refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh.setRefreshing(true);
                    setProgressBarIndeterminateVisibility(true);
                    ChatListingRequest listRequest = new ChatListingRequest();
                    listRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            if (shouldAskPermission()) {
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA);
                // The flag is set before the request because the permission dialog pauses this
                // activity, and onPause reads the flag.
                if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                    String[] perms = {Manifest.permission.CAMERA};
                    permissionIntent = true;
                    requestPermissions(perms, CAMERA_PERMISSION);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses caused by the pending permission dialog reach touch; ordinary pauses skip
        // it.
        if (permissionIntent) {
            getApp().touch(this, false);
        }
    }

    // Displays icons on title bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.notification_menu, menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared whether the permission was granted or refused, so later pauses no longer call
        // touch.
        permissionIntent = false;
    }

    // Adds functionality to title bar buttons
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.notification_icon:
                startNewActivity(NotificationActivity.class, true, null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refills the adapter's own list in place. A response with "data" is cached for the next
     * launch; a missing "data" key or bad JSON leaves the list and the cache as they were.
     */
    private void composeChatListing(String response) {
        try {
            JSONObject jObject = new JSONObject(response);
            // Bad JSON makes the constructor throw, which the catch below absorbs; a response
            // without "data" leaves the list, adapter and cache untouched.
            if (jObject.has("data")) {
                JSONArray jArray = jObject.getJSONArray("data");
                JsonCache.writeFile("chatCache.json", response);
                users.clear();
                noChats.setVisibility(View.GONE);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject item = jArray.getJSONObject(i);
                    users.add(item);
                }
                // If the first result has three chats, the adapter is built around users and
                // attached. If a later result is empty, the existing adapter is notified so the
                // rows disappear, and noChats is shown. If the first result is empty, no adapter
                // is made and only noChats appears.
                if (users.size() > 0) {
                    if (!initialized) {
                        initialized = true;
                        adapter = new ChatListingAdapter(this, R.layout.chat_listing_item, users);
                        userChats.setAdapter(adapter);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    if (initialized) {
                        adapter.notifyDataSetChanged();
                    }
                    noChats.setVisibility(View.VISIBLE);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class ChatListingRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread, using the token loaded into info during onCreate.
            UserRequest chatRequest = new UserRequest(info.getAccessToken());
            return chatRequest.requestGet(getString(R.string.api_url) + "/chats?");
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread; the spinner and progress bar are cleared before parsing, so
            // they stop whatever the response holds.
            refresh.setRefreshing(false);
            progress.setVisibility(View.GONE);
            composeChatListing(result);
        }
    }
}
