/*
 * Shows the user's notifications in a list. onCreate checks for a stored access token and sends
 * one NotificationRequest. composeNotificationListing parses its response into a new
 * NotificationAdapter. Back and the home button both leave with a reverse fade.
 */
package com.jaltalia.jaltalia;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltalia.jaltalia.adapters.NotificationAdapter;
import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.requests.UserRequest;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends CommonActivity {

	TextView noNotification;
	UserDataSource user;
	UserInformation info; 
	LinkedList<NameValuePair> params;
	ListView notificationList;
	ProgressBar progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		user = new UserDataSource(getApplicationContext());
		info =  user.getInfo();
		
		// Without an access token the user goes to MainActivity and this screen finishes.
		if(info.getAccessToken() != null && info.getAccessToken().length() != 0){
			ActionBar actionbar = getSupportActionBar(); 
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);  
			actionbar.setCustomView(R.layout.action_bar);
			actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C22F6D")));
			actionbar.setDisplayHomeAsUpEnabled(true);
			setNavTitle("Notifications", "home");
			
			notificationList = (ListView) findViewById(R.id.notification_list);
			noNotification = (TextView) findViewById(R.id.no_notification);
			progress = (ProgressBar) findViewById(R.id.notification_progress);
			
			NotificationRequest request = new NotificationRequest();
			// The task takes no arguments; it builds its own URL from the api_url resource.
			request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});	
			
		}else{
			startNewActivity(MainActivity.class, false, null);
			finish();
		}
		
	}	
	
	/**
	 * Each response gets a new list and adapter, so nothing is kept between calls. A response
	 * without "data" changes nothing on screen, an empty array shows the no-notification text, and
	 * text that is not JSON shows an error dialog.
	 */
	private void composeNotificationListing(String outcome){  
		ArrayList<JSONObject> notifications = new ArrayList<JSONObject>();
		JSONObject jObject = null;
		
		try {
			jObject = new JSONObject(outcome);
		
			if(jObject.has("data")){
				JSONArray jArray = jObject.getJSONArray("data");
				for (int i=0; i < jArray.length(); i++){
					notifications.add(jArray.getJSONObject(i));
				}
				if( notifications.size() > 0){
				
					NotificationAdapter adapter = new NotificationAdapter(this, R.layout.notification_item, notifications); 
					notificationList.setAdapter(adapter);
					adapter.setNotifyOnChange(true);
							
				}else{
					noNotification.setVisibility(View.VISIBLE);
				}
			 }		
				
		} catch (JSONException e) {
			e.printStackTrace();
			showDialogue(false, getString(R.string.invalid_response), android.R.drawable.ic_dialog_info);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		switch (id) {
			// Home acts as back, so it gets the same reverse transition.
			case android.R.id.home: onBackPressed(); break;
			default: ;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Called right after the activity finishes, so this fade replaces the default exit
		// animation.
		overridePendingTransition(R.anim.fadeoutback, R.anim.fadeinback);
	}
	
	class NotificationRequest extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... urls) {
			
			// Assigns the activity's params field from the worker thread; the request carries
			// mark_as_seen=true along with the token.
			params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("mark_as_seen", "true"));
			UserRequest requester = new UserRequest(info.getAccessToken(), params);	
			// The URL ends in "?" and holds no query; the params go to the UserRequest constructor
			// instead.
			return requester.requestGet(getString(R.string.api_url) + "/notifications?");
		}

		@Override
		protected void onPostExecute(String outcome) {
			// The progress bar is hidden before parsing, whatever the outcome.
			progress.setVisibility(View.GONE);
			composeNotificationListing(outcome);			
			 
		} 		
	}
}
