/*
 * Shows a grid of other users chosen by saved filters. onCreate loads the stored filter choices
 * into the spinners, toggle and seek bar, and draws the last cached response straight away.
 * composeMeetUsers then builds a query from the current widget values, starts a MeetRequest and
 * saves those values back. The response reaches checkResponse, which refills the users list the
 * adapter shows and rewrites the cache. The home button switches between the filter panel and the
 * grid, and applying the filter or swiping to refresh sends the request again.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jaltalia.jaltalia.adapters.UserListingAdapter;
import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.helpers.JsonCache;
import com.jaltalia.jaltalia.requests.UserRequest;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetPageActivity extends MainPageActivity {

	GridView meetUserList;
	TextView noUsers;
	SwipeRefreshLayout refresh;
	UserListingAdapter adapter = null;
	/**
	 * Rows of the grid. It is created once in onCreate and only changed after that, because the
	 * adapter keeps a reference to this same list.
	 */
	ArrayList<JSONObject> users;
	List<NameValuePair> params;
	int spinnerPosition;
	/**
	 * Distance the request sends, as a string; only updateDistanceValue sets it, from the seek bar
	 * position.
	 */
	String filterDistanceValue = "0";
	RelativeLayout filterLayout, mainLayout;
	Button applyFilter;
	Spinner fromAge, toAge, gender;
	ToggleButton metricToggle;
	SeekBar seekBar;
	ImageView meetImage;
	TextView meetText;
	/**
	 * Filter values read from the stored user info on start. filterDistance follows
	 * filterDistanceValue when the seek bar moves, and it is the distance composeMeetUsers writes
	 * back.
	 */
	String filterMetric, filterDistance, filterMinAge, filterMaxAge, filterGender;
	/**
	 * Set once checkResponse creates the adapter, so later responses only notify it.
	 */
	Boolean initialized = false;
	ArrayAdapter ageAdapter, genderAdapter;
	UserDataSource user;
	UserInformation info; 
	ProgressBar progress;
	/**
	 * The most recent MeetRequest started; onPostExecute drops the response of any other.
	 */
	MeetRequest latestRequest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_meet_page);
		setCurrentScreen(2, true);
		super.onCreate(savedInstanceState);
		user = new UserDataSource(getApplicationContext());
		info =  user.getInfo();
		// Without a stored access token the screen is not built; the else branch goes to
		// MainActivity and finishes this activity.
		if(info.getAccessToken() != null && info.getAccessToken().length() != 0){
			filterMetric = info.getMetric();
			filterDistance = info.getDistance();
			filterMinAge = info.getMinAge();
			filterMaxAge = info.getMaxAge();
			filterGender = info.getGender();
			ActionBar actionbar = getSupportActionBar(); 
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);  
			actionbar.setCustomView(R.layout.action_bar);
			actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C22F6D")));
			actionbar.setHomeAsUpIndicator(R.drawable.filter);
			actionbar.setDisplayHomeAsUpEnabled(true); 
			
			setNavTitle("Vegan Singles", "home");
			
			meetImage = (ImageView) findViewById(R.id.meet_nav);
			meetText = (TextView) findViewById(R.id.meet_nav_text);
			noUsers = (TextView) findViewById(R.id.no_meet_user);
			meetUserList = (GridView) findViewById(R.id.meet_grid_view);
			mainLayout = (RelativeLayout) findViewById(R.id.meet_grid_container);
			filterLayout = (RelativeLayout) findViewById(R.id.filter_layout);
			progress = (ProgressBar) findViewById(R.id.meet_progress);
			refresh = (SwipeRefreshLayout) findViewById(R.id.meet_refresh);
			users = new ArrayList<JSONObject>();
			meetImage.setImageResource(R.drawable.meetpink);
			meetText.setTextColor(Color.parseColor("#C22F6D"));
			metricToggle = (ToggleButton) findViewById(R.id.filter_metric);
			seekBar = (SeekBar)findViewById(R.id.distance);
			fromAge = (Spinner) findViewById(R.id.filter_age_from);
			toAge = (Spinner) findViewById(R.id.filter_age_to);
			gender = (Spinner) findViewById(R.id.filter_user_gender);
			applyFilter = (Button) findViewById(R.id.apply_filter);
			
			// composeMeetUsers sends the toggle's displayed text as the metric, so its checked
			// state decides the unit; only a stored "km" clears it here.
			if (filterMetric.equals("km"))
				metricToggle.setChecked(false);
			
			ageAdapter = ArrayAdapter.createFromResource(this,
					R.array.user_ages, android.R.layout.simple_spinner_item);
			ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fromAge.setAdapter(ageAdapter);
			toAge.setAdapter(ageAdapter);
			spinnerPosition = ageAdapter.getPosition(filterMinAge);
			fromAge.setSelection(spinnerPosition);
			spinnerPosition = ageAdapter.getPosition(filterMaxAge);
			toAge.setSelection(spinnerPosition);
			
			genderAdapter = ArrayAdapter.createFromResource(this,
					R.array.user_gender_filter, android.R.layout.simple_spinner_item);
			genderAdapter.setDropDownViewResource(R.layout.my_spinner_style);
			gender.setAdapter(genderAdapter);
			spinnerPosition = genderAdapter.getPosition(filterGender);
			gender.setSelection(spinnerPosition);
		    
		    // Progress runs from 0 to 50 in steps of 10, which gives six positions that
		    // updateDistanceValue maps to distances.
		    seekBar.setProgress(0);
			seekBar.incrementProgressBy(10);
			seekBar.setMax(50);
			seekBar.setPadding(0, 0, 0, 0);
			
			// No saved distance is any distance, "0", as the request sends it.
			if(filterDistance.length() == 0) filterDistance = "0";
			// A stored "30" rounds to 30, which getProgressUnit maps to position 20;
			// updateDistanceValue turns 20 back into "30", so the slider and the sent value agree.
			// Any value not in the table, "0" included, lands on 50.
			seekBar.setProgress(getProgressUnit(Math.round(Float.parseFloat(filterDistance))));
			updateDistanceValue(seekBar.getProgress());
			
		    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
				@Override
			    public void onStopTrackingTouch(SeekBar seekBar) {
			    }
	
			    @Override
			    public void onStartTrackingTouch(SeekBar seekBar) {
			         
			    }
	
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
			
					// A drag to 27 becomes round(2.7)*10 = 30. setProgress(30) calls this listener
					// again with 30, which is already a step, so nothing changes on that second
					// call.
					int _progress = Math.round(progress/10f)*10;//Snap to multiples of 10
					seekBar.setProgress(_progress);
					updateDistanceValue(_progress);
					// Keeps filterDistance in step, so composeMeetUsers saves the chosen distance.
					filterDistance = filterDistanceValue;
				}
			});
			
		    // A response cached by an earlier run fills the grid before the network request
		    // returns.
		    String data = JsonCache.readFile("meetCache.json");
			if(data != null && data.length() > 0)
				checkResponse(data);
			
			// The request is sent on every start with the restored filters, and those filters are
			// saved again.
			composeMeetUsers();
			
			applyFilter.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					composeMeetUsers();
				}
			});
			
			refresh.setColorSchemeResources(R.color.veganPink);
			
			refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
				@Override
				public void onRefresh() {
					refresh.setRefreshing(true);
					setProgressBarIndeterminate(true);
					composeMeetUsers();
				}
				
			});
		 
		}else{
			startNewActivity(MainActivity.class, false, null);
			finish();
		}
	}
	
	/**
	 * Reads the widgets, not the stored info, so unapplied edits in the filter panel are sent too.
	 * If the items are km, position 10, ages 20 and 30 and a gender, the URL gets
	 * distance_metric=km&distance=10&min_age=20&max_age=30&gender=… after "/users/filters?".
	 */
	private void composeMeetUsers(){
		
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("distance_metric", metricToggle.getText().toString().toLowerCase()));
		params.add(new BasicNameValuePair("distance", filterDistanceValue));
		params.add(new BasicNameValuePair("min_age", fromAge.getSelectedItem().toString()));
		params.add(new BasicNameValuePair("max_age", toAge.getSelectedItem().toString()));
		params.add(new BasicNameValuePair("gender", gender.getSelectedItem().toString()));
		String meetUserUrl = getResources().getString(R.string.api_url) + "/users/filters?";
		// URLEncodedUtils percent-encodes each name and value and joins the pairs with "&", so
		// spinner text with spaces goes into the query encoded.
		meetUserUrl += URLEncodedUtils.format(params, "utf-8");
		
		MeetRequest request = new MeetRequest();
		// Each apply or refresh starts its own task on the shared pool; only the latest one's
		// response is shown, so an older one finishing last cannot bring back stale filters.
		latestRequest = request;
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, meetUserUrl);
		filterLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.VISIBLE);
		
		// The saved metric is the same lowercased toggle text that was sent.
		info.setMetric(metricToggle.getText()
				.toString().toLowerCase());
		info.setDistance(filterDistance);
		info.setMinAge(fromAge.getSelectedItem()
				.toString());
		info.setMaxAge(toAge.getSelectedItem()
				.toString());
		info.setGender(gender.getSelectedItem()
				.toString());
		info.save(getApplicationContext());
		
	}
	
	/**
	 * Inverse of updateDistanceValue: maps a distance in the chosen unit to its seek bar position.
	 * Only the five listed distances have their own position; every other value, 0 included, falls
	 * to 50.
	 */
	private int getProgressUnit(int value){
		int unit;
		switch(value){
			case 5: unit = 0; break;
			case 10: unit = 10; break;
			case 30: unit = 20; break;
			case 100: unit = 30; break;
			case 500: unit = 40; break;
			default: unit = 50; break;
		}
		return unit;
	}
	
	@Override
	public void onBackPressed(){
		// Back first closes an open filter panel; only when the grid is showing does it leave the
		// activity.
		if(filterLayout.getVisibility() == View.VISIBLE){
			filterLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			
		}else{
			super.onBackPressed();
		}	
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notification_menu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		switch (id) {
		case R.id.notification_icon:
			startNewActivity (NotificationActivity.class, true, null); break;
		// The home icon, drawn with the filter image, switches between the filter panel and the
		// grid without sending a request; only the apply button sends one.
		case android.R.id.home: 
			if(filterLayout.getVisibility() == View.VISIBLE){
				filterLayout.setVisibility(View.GONE);
				mainLayout.setVisibility(View.VISIBLE);
			}else {
				filterLayout.setVisibility(View.VISIBLE);
				mainLayout.setVisibility(View.GONE);
			} break;
		default: ;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Positions 0 to 40 give "5", "10", "30", "100" and "500". Position 50, or any value off the
	 * steps, gives "0".
	 */
	public void updateDistanceValue(int progress){
		switch(progress){
			case 0: filterDistanceValue = "5"; break;
			case 10: filterDistanceValue = "10"; break;
			case 20: filterDistanceValue = "30"; break;
			case 30: filterDistanceValue = "100"; break;
			case 40: filterDistanceValue = "500"; break;
			default: filterDistanceValue = "0"; break;				
		}
		
	}
	
	 private void checkResponse(String outcome){		 
		// users is the list the adapter holds. It is cleared and refilled in place rather than
		// replaced, so the adapter sees the new rows. Only a response with "data" does that, and
		// is cached for the next launch; any other leaves the grid and the cache as they were.
		JSONObject jObject = null;
		
		try {
			jObject = new JSONObject(outcome);
			if(jObject.has("data")){
				JSONArray jArray = jObject.getJSONArray("data");
				JsonCache.writeFile("meetCache.json", outcome);
				users.clear();
				noUsers.setVisibility(View.GONE);
				for (int i=0; i < jArray.length(); i++){
					users.add(jArray.getJSONObject(i));
				}
					// The adapter is made on the first response with rows and only notified after
					// that. With no rows the empty message shows, and an adapter that already
					// exists is told its list is now empty.
					if( users.size() > 0){
						 if(!initialized){
							initialized = true;
							adapter = new UserListingAdapter(this, R.layout.user_grid, users, false);
							meetUserList.setAdapter(adapter);					
						}
						adapter.notifyDataSetChanged();					 
					}else{
						if(initialized)
							adapter.notifyDataSetChanged();
						noUsers.setVisibility(View.VISIBLE);
					}			
			 } 
				
		}catch (JSONException e) {
			// Parse errors are only logged; unlike the notification screen, no dialog is shown.
			e.printStackTrace();
		}		
	 }
	 
	 /**
	  * Runs the user request off the main thread. doInBackground touches no views, so all screen
	  * updates wait for onPostExecute on the main thread.
	  */
	 class MeetRequest extends AsyncTask<String, Void, String>{
			@Override
			protected String doInBackground(String... urls) {
				
				UserRequest requester = new UserRequest(info.getAccessToken());					
				// The whole query is already in the URL; requestPut gets only that URL, with the
				// token given to UserRequest.
				return requester.requestPut(urls[0]);
			}
	
			@Override
			protected void onPostExecute(String outcome) {
				// This check runs on the main thread, where latestRequest is also set, so it
				// compares against the newest request.
				if(this != latestRequest) return;
				// Only the current request stops the refresh spinner and hides the progress bar,
				// so a dropped response cannot hide them while a newer request is still running.
				refresh.setRefreshing(false);
				progress.setVisibility(View.GONE);
				checkResponse(outcome);			
				 
			} 		
		}
}
