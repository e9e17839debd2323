/*
 * Shows the signed-in user's settings screen: it fetches the profile from the server, fills in the
 * name, picture and hide-profile switch, and wires most buttons only after that fetch has been
 * parsed. onCreate sends a user without a stored access token back to MainActivity. Otherwise it
 * starts SettingRequest, whose onPostExecute hands the body to processUserResponse, which stores
 * the fields on the activity and calls registerListener. Those stored fields are what the edit
 * button passes on and what the hide toggle resends as display_name. Logout and the hide toggle
 * each send their own request off the main thread, building a fresh params list each time.
 */
package com.jaltalia.jaltalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.helpers.ImageHelper;
import com.jaltalia.jaltalia.quickblox.Quickblox;
import com.jaltalia.jaltalia.requests.UserRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends MainPageActivity{
	
	Button editProfile;
	ImageView userImage;
	LinearLayout logoutBtn,termsBtn,privacyBtn,blockedBtn,customerBtn,facebookBtn;
	Switch hideProfile;
	TextView userName,settingNavText;
	ProgressBar progress;
	ImageView settingNav;
	
	UserInformation info;
	UserDataSource user;
	
	/**
	 * Shared by the logout and hide-profile handlers; each replaces it with a new list before
	 * adding its values.
	 */
	List<NameValuePair> params;
	
	/**
	 * Stays the empty string when the profile has no usable picture, and is passed as is to
	 * ImageHelper and to the edit screen.
	 */
	String imageValue="";
	String deviceId;
	String name,birthDate,gender,description;
	/**
	 * Set only in processUserResponse, just before registerListener unboxes it in setChecked.
	 */
	Boolean profileStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_setting);
		setCurrentScreen(4, false);
		super.onCreate(savedInstanceState);
		
		user=new UserDataSource(getApplicationContext());
        info=user.getInfo();
        
    	// Without a token there is no session: the user is sent to MainActivity and this instance
    	// finishes, skipping all view setup and the profile request.
    	if(info.getAccessToken()==null || info.getAccessToken().length()==0)
    	{
    		startNewActivity(MainActivity.class, false, null);
			finish();
    	}
    	else
    	{
			//for the action bar setting
			ActionBar bar=getSupportActionBar();
	        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			bar.setCustomView(R.layout.action_bar);
	        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C22F6D")));
	        setNavTitle("Settings", "");
	        
			userImage=(ImageView)findViewById(R.id.profile_image);
			logoutBtn=(LinearLayout)findViewById(R.id.logout_btn);
			hideProfile=(Switch)findViewById(R.id.hide_profile_btn);
			termsBtn=(LinearLayout)findViewById(R.id.terms_btn);
			privacyBtn=(LinearLayout)findViewById(R.id.policy_btn);
			blockedBtn=(LinearLayout)findViewById(R.id.block_user_btn);
			customerBtn=(LinearLayout)findViewById(R.id.customer_btn);
			facebookBtn=(LinearLayout)findViewById(R.id.facebook_btn);
			userName=(TextView)findViewById(R.id.setting_user_name);
			editProfile=(Button)findViewById(R.id.edit_profile_btn);
			settingNav=(ImageView)findViewById(R.id.setting_nav);
			settingNavText=(TextView)findViewById(R.id.setting_nav_text);
			
			// Read once here and sent as device_id by the logout request.
			deviceId=Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			progress=(ProgressBar)findViewById(R.id.setting_progress);
			
			settingNav.setImageResource(R.drawable.settingpink);
			settingNavText.setTextColor(Color.parseColor("#C22F6D"));
	        
	        // The profile fetch runs on the thread pool. Apart from logout, no button below gets a
	        // handler until its result has been parsed.
	        new SettingRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        
	        
			logoutBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					new AlertDialog.Builder(SettingActivity.this).setTitle(getString(R.string.logout))
				    .setMessage(getString(R.string.are_you_sure))
				    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.cancel();
				            hideKeyboard();
								}
							})
				    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    			// The logout response is never read. The request goes on in the
				    			// background while the local user record is deleted and the
				    			// screen is left, whatever the server returns.
				    			params=new LinkedList<NameValuePair>();
				    			// Each confirmed logout builds a new list holding only device_id,
				    			// so values from an earlier hide-profile toggle are not sent.
				    			params.add(new BasicNameValuePair("device_id", deviceId));
			            		// The token comes from info, loaded in onCreate, so the request
			            		// still has it after user.delete runs below.
			            		UserRequest reqUser = new UserRequest(info.getAccessToken(),params);
			            		new AsyncTask<Void, Void, String>() {
			            			@Override
			            			protected String doInBackground(Void... none) {
			            				return reqUser.requestPost(getString(R.string.api_url)+"/users/logout?");
			            			}
			            		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							    
							    // Order on the main thread: the local user is deleted, then
							    // Quickblox is logged out, then MainActivity opens and this screen
							    // closes.
							    user.delete();
							    Quickblox.logout();
							    startNewActivity(MainActivity.class, false, null);
							    finish();
				        }
				     })
				    .setIcon(android.R.drawable.ic_dialog_info)
				     .show();
					
				}
			});
    	}
		
	}
	
	
	
	/**
	 * Nothing happens unless the response has a "data" object. If any listed field is absent, or
	 * the response is not JSON, registerListener is skipped, so the screen stays without handlers,
	 * and an error is shown.
	 */
	private void processUserResponse(String Result)
	{
		try{
		        JSONObject reader = new JSONObject(Result);
		        
		        if(reader.has("data"))
		        {
		        	JSONObject data = reader.getJSONObject("data");
		        	this.name=data.getString("display_name");
		    		this.birthDate=data.getString("birthdate");
		    		this.gender=data.getString("sex");
		    		this.description=data.getString("description");
		    		this.profileStatus=data.getBoolean("profile_hidden");
		    		
		    		// getString turns a nested object into its JSON text, so an empty object "{}"
		    		// has length 2 and is skipped, leaving imageValue as the empty string.
		    		if(data.getString("profilePicture").length()>2) {
		    			JSONObject userImage = data.getJSONObject("profilePicture");
		    			if(userImage.has("thumbnail_url")) {
		    				this.imageValue = userImage.getString("thumbnail_url");
		    			}
		    		}
		    		// Reached only after every field above was read without an exception.
		    		registerListener();  
			        	     
		        }
		      
		   }
	    catch(JSONException e)
	    {
	    	e.printStackTrace();
	    	showDialogue(false,getString(R.string.invalid_response),android.R.drawable.ic_dialog_info);
	    }
			
		
	}
	/**
	 * Sends a GET with the stored access token. Its body goes unchanged to processUserResponse on
	 * the main thread, after the spinner is hidden.
	 */
	class SettingRequest  extends AsyncTask<String, Void, String> 
	{

		@Override
		protected String doInBackground(String... arg0) 
		{
			UserRequest reqUser = new UserRequest(info.getAccessToken());
		    return reqUser.requestGet(getString(R.string.api_url)+"/users/profile?");
		}
		
		@Override
        protected void onPostExecute(String Result) {
			
			progress.setVisibility(ProgressBar.GONE);
			
			processUserResponse(Result);
			
			
        }
		
	}
    
    
	/**
	 * Fills the views from the parsed fields and attaches the handlers. The handlers read those
	 * same fields when clicked, not values copied now.
	 */
	private void registerListener()
    {
    	userName.setText(this.name);
    	storeUserName(this.name,"user_display_name");
    	ImageHelper.setRoundImageFromBitmap(getApplicationContext(), userImage, this.imageValue);
		// The listener is removed first, so setting the switch from the server value does not fire
		// a hide-profile PUT.
		hideProfile.setOnCheckedChangeListener(null);
    	hideProfile.setChecked(this.profileStatus);
    	
    	termsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				HashMap<String,String> content=new HashMap<String,String>();
				content.put("title", getString(R.string.terms_title));
				content.put("type", "terms");
				startNewActivity(StaticPageActivity.class, true, content);
			}
		});
    	
    	privacyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				HashMap<String,String> content=new HashMap<String,String>();
				content.put("title", getString(R.string.privacy_title));
				content.put("type", "privacy");
				startNewActivity(StaticPageActivity.class, true, content);
			}
		});
    	
    	
    	blockedBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startNewActivity(BlockedUserActivity.class, true,null);
				// This screen is finished, so coming back means a new instance whose onCreate
				// fetches the profile again.
				finish();
			}
		});
    	
    	editProfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				HashMap<String,String> content=new HashMap<String,String>();
				// The edit screen receives the values from the last parsed profile, with image as
				// the empty string when there was no picture.
				content.put("name", name);
				content.put("gender", gender);
				content.put("birthdate", birthDate);
				content.put("description", description);
				content.put("image", imageValue);
				
				startNewActivity(ProfileEditActivity.class, true, content);
				// As with the blocked-users button, this screen is finished rather than kept on
				// the back stack.
				finish();
			}
		});
    	
    	hideProfile.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            	params=new LinkedList<NameValuePair>();
		    	// The current display name is sent with the flag, and the switch state is encoded
		    	// as "1" for hidden and "0" for visible.
		    	params.add(new BasicNameValuePair("display_name", name));
		    	params.add(new BasicNameValuePair("hide_profile", isChecked?"1":"0"));
            	
				UserRequest reqUser = new UserRequest(info.getAccessToken(),params);
				// The answer is read when it comes; the screen does not wait for it. The serial
				// executor sends quick toggles in order, so the last one is what the server keeps.
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... none) {
						// A PUT to the user's own record, addressed by the user id held in info.
						return reqUser.requestPut(getString(R.string.api_url)+"/users/"+info.getUserId()+"?");
					}

					@Override
					protected void onPostExecute(String result) {
						JSONObject reader;
						try{
							reader = new JSONObject(result);

							if(reader.has("data"))
							{
								// The returned record is saved together with the access token and
								// Quickblox secret already held in info.
								saveUserInformation(reader,info.getAccessToken(),info.getQuickbloxSecret());
							}
							else
							{
								showDialogue(false,getString(R.string.invalid_response),android.R.drawable.ic_dialog_info);
							}

						}
						catch(JSONException e)
						{
							// Only a parse failure ends here, and it is printed without a dialog,
							// unlike a response that parses but has no data object.
							e.printStackTrace();
						}
					}
				}.execute();
			     	
				
            }
        });
    	
    	customerBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					// ACTION_VIEW hands the link to whatever app on the device handles it, leaving
					// this activity open underneath.
					Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("https://social.example/groups/customer-support/"));
				    startActivity(i);
			}
		});
    	
    	facebookBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("https://social.example/app-page/"));
				    startActivity(i);
			}
		});
    	
    }
}
