/*
 * Displays a server page in a WebView under a banner ad, with the same tab bar and menu as the
 * other screens. onCreate starts the ad in the layout's adview, wires the tabs, then calls
 * loadPage, which sets up the WebView and loads a URL carrying the device ID and stored nickname.
 * The finished URL is kept in strURL so tab3, this screen's own tab, can reload it. Page script
 * can call pBridge.two to open WishEdit with a title and barcode, and the back key walks page
 * history first.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

import java.net.URLEncoder;

public class Others extends Activity {
	/**
	 * Request code passed to startActivityForResult when WishEdit is opened from the page.
	 */
	private static final int ACTIVITY_CREATE=0;
	private WebView webview;
	/**
	 * Set once by loadPage and reused by reloadWeb, so both loads go to the same address.
	 */
	private String strURL;
	private ProgressDialog myProgressDialog = null;	
	private String Android_ID = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Must come before setContentView, because the platform rejects window features requested
    	// after content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must hold the adview, tab and webview ids looked up below; the ad is
        // configured and started from it before any page loads.
        setContentView(R.layout.others);
        
        // create the ad and set its properties
        AdSenseSpec adSenseSpec = new AdSenseSpec("ca-mb-app-pub-YOUR_PUBLISHER_ID")
        .setCompanyName("Sample Apps Ltd.")
        .setAppName("Liquor (Whiskey Vodka Rum...) ")
        .setChannel("YOUR_CHANNEL_ID")
        .setKeywords("liquor,reviews,ratings,alcohol,whiskey,scotch,bourbon,cognac,vodka,tequila,tasting,rate,journal")
        .setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
        .setExpandDirection(AdSenseSpec.ExpandDirection.BOTTOM) // expand downward
        .setAdTestEnabled(false); // enable this during development    
        
        //get the adview from the layout
        GoogleAdView adView = (GoogleAdView)findViewById(R.id.adview);   

        //start showing the ads
        adView.showAds(adSenseSpec);        
        
	    setListeners();
	    
		// loadPage runs last, after the ad and the tab listeners are in place.
		loadPage();
    }
    
    /**
     * Runs its Runnable at once because onCreate is already on the UI thread, so webview and
     * strURL are set before onCreate returns; reloadWeb and onKeyDown rely on both.
     */
    void loadPage() {
    	// load the web page on the UI thread, as WebView requires
        runOnUiThread(new Runnable() {
            public void run() {
            	webview = (WebView) findViewById(R.id.webview);
                // Script must be enabled for the page to reach the pBridge object added below.
                webview.getSettings().setJavaScriptEnabled(true);
                // Skipping the cache means a tab3 reload fetches fresh content from the server.
                webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webview.setVerticalScrollbarOverlay(true);
                ProxyBridge pBridge = new ProxyBridge();

                // Page script sees this object as pBridge, and its two method is the page's only
                // way to call back into the activity.
                webview.addJavascriptInterface(pBridge, "pBridge"); 

                webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                    } 

                    @Override
                    public void onPageFinished(WebView view, String url) {
                    }
                    
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Replaces the failing page with a fixed message; strURL is left
                        // unchanged, so a later tab3 reload tries the server again.
                        String htmldata = 
                        "<html>" +
                        "<head>" +
                        "<style type=text/css>body{background-color:#FFFFFF;color:#000000}</style>" +
                        "</head>" +
                        "<body>" +
                        "<form action=''>" +
                        "<div style='text-align:center;padding-top:130px;'>Unable to connect to the server<br /><br />Please try again later</div>" +
                        "</form>" +
                        "</body>" +
                        "</html>";
                        webview.loadData(htmldata, "text/html", "UTF-8");  
                    }                    
                    
                });

                // Stored in the field rather than a local so reloadWeb can load the same address.
                strURL = "http://liquorserver.example/liquor/a10/";

                try {
                	// fall back to the System settings if the Secure lookup fails
                	Android_ID = android.provider.Settings.Secure.getString(getContentResolver(),
            			    android.provider.Settings.Secure.ANDROID_ID);           
                }
                catch (Exception e) {
                	Android_ID = android.provider.Settings.System.getString(getContentResolver(),
            			    android.provider.Settings.System.ANDROID_ID);
                }

            	SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            	
            	// The nickname defaults to empty when none was saved, giving a nickname parameter
            	// with no value.
            	String strNickPref = app_preferences.getString("nickname", "");        	
                
            	// The query goes on the base path with only key, version and nickname; a nickname
            	// of "Ann Lee" is sent as nickname=Ann+Lee.
            	strURL += "?key=" + Android_ID + "&version=" + "1.10" + "&nickname=" + URLEncoder.encode(strNickPref);        	
            	webview.loadUrl(strURL);
            } 
        });        
    }
    
    /**
     * Loads the saved URL again, replacing whatever page the user followed or the error page; it
     * needs loadPage to have run first.
     */
    private void reloadWeb() {
    	webview.loadUrl(strURL);
    }    
    
	/**
	 * Page script calls two(title, barcode) on this object to start WishEdit with those values.
	 */
	public class ProxyBridge {
        public void two(String strTitle, String strBarcode) {
        	createNote(strTitle, strBarcode);
        }
	}
	
    /**
     * Passes the title as "name" and the barcode as "upc", and starts WishEdit for a result under
     * ACTIVITY_CREATE.
     */
    private void createNote(String strTitle, String strBarcode) {

    	Intent i = new Intent(this, WishEdit.class);
    	i.putExtra("name", strTitle);
    	i.putExtra("upc", strBarcode);
    	startActivityForResult(i, ACTIVITY_CREATE);
    }
    
    /**
     * All four tabs share one listener, which tells them apart by view id.
     */
    private void setListeners() {
    	TextView tab1 = (TextView) findViewById(R.id.tab1);

    	tab1.setOnClickListener(onClickListener);

    	TextView tab2 = (TextView) findViewById(R.id.tab2);

    	tab2.setOnClickListener(onClickListener);

    	TextView tab3 = (TextView) findViewById(R.id.tab3);

    	tab3.setOnClickListener(onClickListener);

    	TextView tab4 = (TextView) findViewById(R.id.tab4);

    	tab4.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
 	    public void onClick(View v) {
 	    	// Tab3 reloads the page instead of starting a new activity because this screen is
 	    	// tab3; tab1 clears the stack back to Main, and the rest push a new activity.
 	    	switch (v.getId()) {
	            	case (R.id.tab1):
	            	{
	            		Intent playIntent = new Intent(Others.this, Main.class);
	            		playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            		playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            		startActivity(playIntent);				            	
	            		break;
	            	}
	        		case (R.id.tab2):
	        		{
	        			Intent myIntent = new Intent(Others.this, Search.class);
	        			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        			startActivity(myIntent);
	        			break;
	        		}
	        		case (R.id.tab3):
	        		{
	        			reloadWeb();
	        			break;
	        		}
	        		case (R.id.tab4):
	        		{
	        			Intent myIntent = new Intent(Others.this, Dashboard.class);
	        			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        			startActivity(myIntent);				    		
	        			break;
	        		}
            	}
 	    }
    };  
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 0, 1 and 2 are the cases matched in onOptionsItemSelected.
    	menu.add(0, 0, 0, "Home");
    	menu.add(0, 1, 0, "Settings");
    	menu.add(0, 2, 0, "Exit");    	
       	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       	switch (item.getItemId()) {
    	    case 0:
    		{
    			Intent homeIntent = new Intent(Others.this, Main.class);
    			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(homeIntent);
    			return true;
    		}
    	    case 1:
    		{
    			Intent settingsIntent = new Intent(Others.this, Settings.class);
    			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			startActivity(settingsIntent);
    			return true;    			
    		}

    		case 2:
    		{
    			// Exit takes the same route to Main as Home but adds mode=exit, and finish removes
    			// this screen as well.
    			Intent exitIntent = new Intent(Others.this, Main.class);
    			exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			exitIntent.putExtra("mode", "exit");
    			startActivity(exitIntent);
    			finish();
    			return true;    			
    		}

    	}
        // Unmatched ids return false so the framework can handle the item.
        return false;
    }

    @Override
   	public boolean onKeyDown(int keyCode, KeyEvent event) {
       	// Back first steps through the page history, and only when there is none does the default
       	// handling close the activity.
       	if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
   	        webview.goBack();
   	        return true;
       	}
       	return super.onKeyDown(keyCode, event);        
    }
    
    @Override
    public void onStart() {
      super.onStart();
      
      // The FlurryAgent session opened here is closed in onStop, so sessions pair with start and
      // stop.
      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
         FlurryAgent.onEndSession(this);
         super.onStop();
    }      
    
    @Override
    protected void onPause() {
        super.onPause();
        
        if (myProgressDialog != null) {
            if (myProgressDialog.isShowing()) {
           	 myProgressDialog.dismiss();
            }
        }        
    }    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	if (myProgressDialog != null) {
            if (myProgressDialog.isShowing()) {
           	 myProgressDialog.dismiss();
            }
        }       	
    }     
}
