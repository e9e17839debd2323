/*
 * Shows the signed-in user's blocked users in a list, first from a cached JSON response and then
 * from a fresh GET of the blocks endpoint. onCreate sends the user to MainActivity when no access
 * token is stored. Otherwise it sets up the bar and views, renders blockCache.json if present, and
 * starts a BlockUserRequest; each pull-to-refresh starts another. Every result goes through
 * composeBlockedList, which rewrites the cache and refills the list the adapter shows. Both the
 * back key and the bar's up arrow open SettingActivity and finish this screen.
 */
package com.jaltalia.jaltalia;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltalia.jaltalia.adapters.BlockedUserAdapter;
import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.helpers.JsonCache;
import com.jaltalia.jaltalia.requests.UserRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedUserActivity extends CommonActivity {
    ListView blockUserList;
    /**
     * noUsers, arr and adapter are static, so they outlive a single instance; onCreate gives arr a
     * fresh list each time, and composeBlockedList fills whatever list arr refers to then.
     */
    public static TextView noUsers;
    public static ArrayList<JSONObject> arr = new ArrayList<>();
    public static BlockedUserAdapter adapter = null;
    ProgressBar progress;
    UserDataSource user;
    UserInformation info;
    SwipeRefreshLayout refresh;
    /**
     * Becomes true once the adapter is built, so later results only call notifyDataSetChanged
     * instead of attaching a new adapter.
     */
    Boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_user);
        user = new UserDataSource(getApplicationContext());
        info = user.getInfo();
        arr = new ArrayList<>();
        // Return to MainActivity if there is no access token
        if (info.getAccessToken() == null || info.getAccessToken().length() == 0) {
            startNewActivity(MainActivity.class, false, null);
            finish();
            // finish() does not end onCreate, so without this return the views would be set up and
            // a request sent with no token.
            return;
        }
        ActionBar bar = getSupportActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.action_bar);
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C22F6D")));
        bar.setDisplayHomeAsUpEnabled(true);
        setNavTitle("Blocked Users", "home");

        blockUserList = (ListView) findViewById(R.id.blocked_user_list);
        noUsers = (TextView) findViewById(R.id.no_blocked_user);
        progress = (ProgressBar) findViewById(R.id.block_progress);
        refresh = (SwipeRefreshLayout) findViewById(R.id.block_refresh);

        // The cached response is rendered first so the list is filled while the network request
        // runs; the request's result then replaces it.
        String blockCache = JsonCache.readFile("blockCache.json");
        if (blockCache != null && blockCache.length() > 0) {
            composeBlockedList(blockCache);
        }

        BlockUserRequest request = new BlockUserRequest();
        // The thread-pool executor lets this run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        refresh.setColorSchemeResources(R.color.veganPink);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh.setRefreshing(true);
                setProgressBarIndeterminateVisibility(true);
                BlockUserRequest request = new BlockUserRequest();
                request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    // Adds functionality to back button on title bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // onBackPressed is overridden below, so the up arrow also lands on
                // SettingActivity.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        startNewActivity(SettingActivity.class, false, null);
        finish();
    }

    /**
     * Clears and refills the same list object that the adapter holds, so the adapter never needs
     * replacing. A response with "data" is cached for the next launch; one without "data", or
     * malformed JSON, leaves the list and the cache as they were.
     */
    private void composeBlockedList(String response) {
        try {
            JSONObject jObject = new JSONObject(response);
            if (jObject != null && jObject.has("data")) {
                JSONArray jArray = jObject.getJSONArray("data");
                // The raw response is cached before the list is rebuilt, so an empty result such
                // as {"data":[]} is cached too and clears the list on the next launch.
                JsonCache.writeFile("blockCache.json", response);
                arr.clear();
                noUsers.setVisibility(View.GONE);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject user = jArray.getJSONObject(i);
                    arr.add(user);
                }
                // If the first result has two users, the adapter is built and attached. If a later
                // result has none, initialized is true, so the adapter is notified of the
                // now-empty list and noUsers is shown. If the first result is empty, no adapter is
                // made and only noUsers appears.
                if (arr.size() > 0) {
                    if (!initialized) {
                        initialized = true;
                        adapter = new BlockedUserAdapter(this, R.layout.blocked_user_item, arr, info);
                        blockUserList.setAdapter(adapter);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    if (initialized) {
                        adapter.notifyDataSetChanged();
                    }
                    noUsers.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class BlockUserRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread, using the token loaded into info during onCreate.
            UserRequest userRequest = new UserRequest(info.getAccessToken());
            return userRequest.requestGet(getString(R.string.api_url) + "/users/blocks?");
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread; it hides the progress bar and stops the refresh
            // spinner before parsing, whatever the result.
            progress.setVisibility(View.GONE);
            refresh.setRefreshing(false);
            composeBlockedList(result);
        }
    }
}
