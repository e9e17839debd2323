/*
 * Shows a text page, either the privacy policy or the terms of service, fetched as HTML from the
 * API and rendered in a WebView. onCreate reads a title and a type from the intent extras, sets up
 * the action bar with that title, and starts StaticRequest with the chosen URL. StaticRequest's
 * onPostExecute then hides the spinner and loads the body. The back key and the action bar's up
 * button both finish the screen with a fade.
 */
package com.jaltalia.jaltalia;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.jaltalia.jaltalia.requests.UserRequest;

public class StaticPageActivity extends CommonActivity {
	
	ProgressBar progress;
	WebView container;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_static_page);
		String title="";
		String type="";
		container=(WebView)findViewById(R.id.static_content);
		
		Bundle extras=getIntent().getExtras();
		
		if(extras!=null)
		{
			title=extras.getString("title");
			type=extras.getString("type");
		}
		
		progress=(ProgressBar)findViewById(R.id.static_progress);
		
		ActionBar bar=getSupportActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView(R.layout.action_bar);
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C22F6D")));
        bar.setDisplayHomeAsUpEnabled(true);
        
        setNavTitle(title, "home");
        
        // Only the exact type "privacy" selects the policy; "terms", the empty default and any
        // other value load the terms of service.
        if(type.equals("privacy")) {
        	new StaticRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getString(R.string.api_url)+"/privacy-policy?");
        }
        else {
        	new StaticRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getString(R.string.api_url)+"/tos?");
        }
		
	}
	
	class StaticRequest  extends AsyncTask<String, Void, String> 
	{

		@Override
		protected String doInBackground(String... arg0) 
		{
			UserRequest reqUser = new UserRequest("test");
		    // The page URL arrives as the first argument passed to executeOnExecutor.
		    return reqUser.requestGet(arg0[0]);
		}
		
		@Override
        protected void onPostExecute(String Result) {
			
			progress.setVisibility(ProgressBar.GONE);
			
			// The body is wrapped in a justified div and loaded as UTF-8 HTML. A null result
			// becomes the text "null" through string concatenation.
			container.loadData(
                    "<div style='text-align: justify'>" + Result + "</div>",
                    "text/html; charset=utf-8",
                    "UTF-8"
            );
			
			
        }
		
	}
	

	@Override
    public void onBackPressed(){
        super.onBackPressed();
        // The transition is set after super.onBackPressed, so it replaces the default animation
        // for this screen's exit.
        overridePendingTransition(R.anim.fadeoutback, R.anim.fadeinback);
        finish();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// Up is sent through onBackPressed, so both ways out use the same fade and finish.
	        	onBackPressed();
	            break;
	       
        }
	    
	    return super.onOptionsItemSelected(item);
	}
}
