/*
 * Shows the signed-in user's favourite users in a grid, filling it first from a cached response
 * and then from a fresh request. Each response that parses with a data array replaces the list,
 * the shared favourites set from CommonActivity and the cache file. Pull-to-refresh repeats the
 * request, and both spinners stop when a result arrives. Without a session token, the screen
 * returns to MainActivity.
 */
package com.jaltalia.jaltalia;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltalia.jaltalia.adapters.UserListingAdapter;
import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.helpers.JsonCache;
import com.jaltalia.jaltalia.requests.UserRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteUsersActivity extends MainPageActivity {
    /**
     * These hide the same-named fields in CommonActivity, so inherited methods such as onResume
     * and updateNotification read the parent's copies, not these.
     */
    UserDataSource user;
    UserInformation info;
    UserListingAdapter adapter;
    GridView favUserList;
    ArrayList<JSONObject> users;
    TextView noUsers,favNavText;
    ImageView favNav;
    ProgressBar progress;
    SwipeRefreshLayout refresh;
    /**
     * Becomes true once the adapter exists; the adapter is built for the first non-empty list and
     * reused after that.
     */
    Boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The layout and current screen are set before the parent onCreate runs, so that call sees
        // this layout already in place.
        setContentView(R.layout.activity_favorite_users);
        setCurrentScreen(1,true);
        super.onCreate(savedInstanceState);
        user = new UserDataSource(getApplicationContext());
        info = user.getInfo();
        users = new ArrayList<JSONObject>();
        if(info.getAccessToken()!=null && info.getAccessToken().length()!=0) {
            ActionBar aBar = getSupportActionBar();
            aBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            aBar.setCustomView(R.layout.action_bar);
            aBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C22F6D")));
            setNavTitle("Favorites","bell");
            favUserList = (GridView)findViewById(R.id.fav_grid_view);
            noUsers = (TextView)findViewById(R.id.no_fav_user);
            favNav = (ImageView)findViewById(R.id.fav_nav);
            favNavText = (TextView)findViewById(R.id.fav_nav_text);
            progress = (ProgressBar)findViewById(R.id.fav_progress);
            refresh = (SwipeRefreshLayout)findViewById(R.id.fav_refresh);
            favNav.setImageResource(R.drawable.favpink);
            favNavText.setTextColor(Color.parseColor("#C22F6D"));
            // Favourites from the last good response are shown at once, before the network answer
            // arrives; a null or empty cache is skipped.
            String message = JsonCache.readFile("favCache.json");
            if(message!=null && message.length() > 0){
                composeFavUserList(message);
            }
            // Each launch and each pull starts a new request, and on the thread pool these can
            // overlap.
            new FavouriteUserRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            refresh.setColorSchemeResources(R.color.veganPink);
            refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
                @Override
                public void onRefresh(){
                    refresh.setRefreshing(true);
                    setProgressBarIndeterminate(true);
                    new FavouriteUserRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }else{
            startNewActivity(MainActivity.class,false,null);
            finish();
        }
    }

    class FavouriteUserRequest extends AsyncTask<String,Void,String>
    {
        @Override
        protected String doInBackground(String ... params) {
            // Uses the session token and user ID read in onCreate.
            UserRequest request = new UserRequest(info.getAccessToken());
            return request.requestGet(getString(R.string.api_url)+"/users/"+info.getUserId()+"/favorites?");
        }

        @Override
        protected void onPostExecute(String result){
            // The spinners are cleared before parsing, so they stop even when the response has no
            // data or fails to parse.
            refresh.setRefreshing(false);
            progress.setVisibility(View.GONE);
            composeFavUserList(result);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            // Only the notification icon is handled here, and every item still goes on to the
            // parent handler.
            case R.id.notification_icon:
                startNewActivity(NotificationActivity.class,true,null);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds both the grid list and the shared favourites set from a response, and caches it for
     * the next launch. Without "data", the list, the favourites set and the cache are left as they were.
     */
    private void composeFavUserList(String matches) {
        try{
            JSONObject jObject = new JSONObject(matches);
            if(jObject.has("data")){
                JSONArray jArray = jObject.getJSONArray("data");
                // The cache is written before the entries are read, so a bad entry later on leaves
                // the new text cached but the list only partly rebuilt.
                JsonCache.writeFile("favCache.json",matches);
                users.clear();
                noUsers.setVisibility(View.GONE);
                // The shared set is cleared and refilled so it matches this response exactly;
                // other screens check it through isFavorite.
                flushFavorite();
                for(int i=0;i<jArray.length();i++){
                    JSONObject user = jArray.getJSONObject(i);
                    users.add(user);
                    updateFavorite(user.getInt("id"),true);
                }
                if(users.size()>0) {
                    if(!initialized) {
                        initialized = true;
                        // Later results reuse this adapter and only call notifyDataSetChanged
                        // after users has been refilled.
                        adapter = new UserListingAdapter(this, R.layout.user_grid,users,true);
                        favUserList.setAdapter(adapter);
                    }

                    adapter.notifyDataSetChanged();
                }else{
                    // An empty result clears an existing grid, and if no grid was ever built there
                    // is nothing to notify; the empty-state text is shown either way.
                    if(initialized) {
                        adapter.notifyDataSetChanged();
                    }
                    noUsers.setVisibility(View.VISIBLE);
                }
            }
        }catch (JSONException e) {
            // Parse errors are only printed, and the screen keeps showing what it already had.
            e.printStackTrace();
        }
    }

}
