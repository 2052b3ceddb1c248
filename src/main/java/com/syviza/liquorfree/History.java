/*
 * Shows the user's shared ratings as a web page inside a WebView, with a four-tab bar and an
 * options menu that start the other screens. loadPage builds the history URL from the device's
 * Android ID, a fixed version string and the saved nickname. A progress dialog is shown when a
 * page starts loading and dismissed when it finishes, or when the activity pauses or is destroyed.
 * A failed load is replaced by inline HTML. The back key steps through WebView history before
 * leaving the activity, and a Flurry session spans onStart to onStop.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.provider.Settings.System;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.net.URLEncoder;

public class History extends Activity { 
	/**
	 * runOnUiThread called from the UI thread runs its Runnable at once, so loadPage sets this
	 * before onCreate returns; onKeyDown relies on it.
	 */
	private WebView webview = null;
	private ProgressDialog myProgressDialog = null;
	private String Android_ID = "";
	
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.history);        
	               
	    // The tab listeners are attached before the page starts loading.
	    setListeners();
	    loadPage();
	        
	}//eof
	
	// onClickListener For Each Tab
private View.OnClickListener onClickListener = new View.OnClickListener() { 

	@Override 
	public void onClick(View v) { 
		// Main is started with CLEAR_TOP, so an existing Main instance is brought forward and
		// activities above it are cleared. All four tabs use NO_HISTORY, so the started screen is
		// not kept on the back stack. Any other id does nothing.
		switch (v.getId()) { 
			
			case R.id.tab1:
				Intent playIntent = new Intent(History.this, Main.class);
				playIntent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY);
				playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(playIntent);
				break; 
				
			case R.id.tab2:
	            Intent myIntent = new Intent(History.this, Search.class);
	            myIntent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY);
	            startActivity(myIntent);
				break;
				
			case R.id.tab3:
				
				Intent othersIntent = new Intent(History.this, Others.class);
				othersIntent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY);
	            startActivity(othersIntent);
				break;
				
			case R.id.tab4:
				Intent toolsIntent = new Intent(History.this, Dashboard.class);
				toolsIntent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY);
	            startActivity(toolsIntent);
	            break;
				
			
		} // End switch 
	} 
	}; // End onclickListener
	
	// Set Listener 
	  private void setListeners() {
	         TextView homeBtn = (TextView) findViewById(R.id.tab1); 
	         homeBtn.setOnClickListener(onClickListener); 
	         
	         TextView searchBtn = (TextView) findViewById(R.id.tab2); 
	         searchBtn.setOnClickListener(onClickListener); 
	         
	         TextView othersBtn = (TextView) findViewById(R.id.tab3); 
	         othersBtn.setOnClickListener(onClickListener); 
	         
	         TextView toolsBtn = (TextView) findViewById(R.id.tab4); 
	         toolsBtn.setOnClickListener(onClickListener); 
	    }
	
	
    void loadPage()
    {
    	// The dialog is only configured here. onPageStarted shows it.
    	myProgressDialog = new ProgressDialog(this);
    	myProgressDialog.setIcon(R.drawable.dialog);
    	myProgressDialog.setTitle("My Shared Ratings");
    	myProgressDialog.setMessage("Contacting Liquor Server...");
        final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {
			@Override
		    public void run() {
		    }
		};	    
		// WebView must be set up and loaded on the UI thread
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
    
		  	webview = (WebView) findViewById(R.id.webview);
	    	webview.getSettings().setJavaScriptEnabled(true);
	  		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    	webview.setVerticalScrollbarOverlay(true);
	    	webview.setWebViewClient(new WebViewClient() {
	     	     public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            	super.onPageStarted(view, url, favicon);
	    			// Any exception from show() is swallowed, so the page load carries on without
	    			// a dialog.
	    			try
	    			{
	    				  myProgressDialog.show();
	    			}
	    			catch (Exception e)
	    			{
	    			}      	 
	     	      }
	     	     
	     	 
	     	 
	     	     public void onPageFinished(WebView view, String url) {
	    	    	
	            	if (myProgressDialog != null)
	            	{
			    	    if (myProgressDialog.isShowing())
			    	    {
			    	    	myProgressDialog.dismiss();
			    	    }
	            	}
	    	   	      	 
	     	     }
	     	     
	     		
	     	    // The failed page is replaced with a static message, so the WebView never shows
	     	    // the raw error page.
	     	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	             String htmldata = "<html><head><style type=text/css>body{background-color:#FFFFFF;color:#000000}</style></head>"; 
	                     htmldata+= "<body><form action=''><div style='text-align:center;padding-top:130px;'>Unable to connect to the server<br /><br />Please try again later</div></form></body></html>"; 
	                     webview.loadData(htmldata, "text/html", "UTF-8"); 
	     	    } //eof function
	     	 });
	
	  		String strURL = "http://ratings-site.example/liquor/a10/" + "history?key=";
	  		// Secure.ANDROID_ID is used first. The System setting is read only if that lookup
	  		// throws.
	  		try {
	  			Android_ID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
			} catch (Exception e) {
				Android_ID = System.getString(getContentResolver(), System.ANDROID_ID);
			}
			
			//get nickname
           	String strNickPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).
           	getString("nickname","");
           	
           	// The version sent to the server is fixed in code.
           	String strVersion = "1.10";
		
	  		// Only the nickname is URL-encoded. For example, "Jo Lee" becomes "Jo+Lee", and an
	  		// empty preference gives "&nickname=".
	  		strURL += Android_ID + "&version=" + strVersion + "&nickname=" + URLEncoder.encode(strNickPref);
  		 
	    	webview.loadUrl(strURL);
		        
		        //use the handler to callback into Activity UI thread
		        uiThreadCallback.post(runInUIThread);
		    }
		});
		
    }// end loadpage
	
//Creating the Menu
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the values onOptionsItemSelected switches on.
		menu.add(0, 0 , 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");		
		return true;
	}
	
	//Implementing the functionality	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		Intent menuIntent=null;
		
		switch(item.getItemId())
		{
		case 0:
			menuIntent = new Intent(this, Main.class);
			menuIntent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY);
			menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(menuIntent);flag = true;break;
		case 1:
			menuIntent = new Intent(this, Settings.class);
			menuIntent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(menuIntent);flag = true;break;
		case 2:
			//Exit App
			menuIntent = new Intent(this, Main.class);
			menuIntent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY);
			menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Main receives mode "exit" along with CLEAR_TOP, and this activity finishes itself as
			// well.
			menuIntent.putExtra("mode", "exit");
			startActivity(menuIntent);				
			finish();
			flag = true;
			break;
		
		} //switch
		// Stays false for any other id, leaving the item to the default handling.
		return flag;		
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back goes to the previous WebView page while there is one. Otherwise the default
        // handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


      @Override
      public void onStart()
      {
    	  super.onStart();
          // Paired with onEndSession in onStop, so each visible period is one session.
          FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

      }

      @Override
      public void onStop()
      {
          FlurryAgent.onEndSession(this);
          super.onStop();
      }

	
	@Override
	protected void onPause() {
		 super.onPause();
		 
		 // A dialog still showing when the activity leaves the foreground mid-load is dismissed
		 // here.
		 if (myProgressDialog != null)
		 {
			 if (myProgressDialog.isShowing())
			 {
				 myProgressDialog.dismiss();
			 }
		 }
	}
	
	@Override
	public void onDestroy()
	{
		  super.onDestroy();
		  
		  // Applies the same check again on destroy, for a dialog that was shown after the last
		  // pause.
		  if (myProgressDialog != null)
		  {
			  if (myProgressDialog.isShowing())
			  {
				  myProgressDialog.dismiss();
			  }
		  }
	}
    
}
