/*
 * Loads the server's import page in a WebView, sending the device id, version, nickname and email
 * as query parameters, and lets the page call back through the JavaScript object "pBridge". When
 * the page calls three, a background thread parses the packed data string and writes ratings and
 * wish-list entries through DbAdapter. A Handler then posts the result toast to the UI thread. The
 * fields mID, mNickname, bSuccess and the two counters are shared between the bridge call, the
 * worker thread and the result runnable. A progress dialog covers both the page loads and the
 * import.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.net.URLEncoder;

public class ImportWeb extends Activity {
	private static final String TAG = "ImportWeb";
	/**
	 * Created in onCreate; only the import worker thread opens and closes it.
	 */
	DbAdapter mDbHelper;
	private WebView webview;
	private ProgressDialog myProgressDialog = null;
	private String Android_ID = "";
	String mNickname = "";
	String mID = "";
	private String mEmail = "";
	
	boolean bSuccess = true, bClicked = false;
	String strPassed = "";
	/**
	 * Incremented by the worker for each rating and wish row added, and read by the result toast.
	 */
	int intCount=0, intCountWish=0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);         
        setContentView(R.layout.importweb);
        mDbHelper = new DbAdapter(this);
        
        setListeners();

        // Keys come from ImportServer. When there are no extras, both fields keep their
        // empty-string defaults.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	mNickname = extras.getString("nickname");
        	mEmail = extras.getString("email");
        }
         
        // Called only after the extras are read, because the URL is built from mNickname and
        // mEmail.
        loadPage();
	}
	

	void loadPage() {
		// The dialog is only created here. onPageStarted shows it, so it appears for every
		// navigation, including the error page.
		myProgressDialog = new ProgressDialog(ImportWeb.this);
		myProgressDialog.setIcon(R.drawable.dialog);
		myProgressDialog.setTitle("Liquor");
		myProgressDialog.setMessage("Contacting Liquor Server...");

		// onCreate already runs on the UI thread, so runOnUiThread executes this block at once
		// rather than queueing it.
		runOnUiThread(new Runnable() {  
			@Override  
			public void run() {  
	         	webview = (WebView) findViewById(R.id.webview);
	        	// JavaScript must be enabled for the page to call pBridge.three. LOAD_NO_CACHE
	        	// makes every visit fetch fresh from the server.
	        	webview.getSettings().setJavaScriptEnabled(true);
	        	webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	        	webview.setVerticalScrollbarOverlay(true);

	        	ProxyBridge pBridge = new ProxyBridge();
	        	// "pBridge" is the name the page's script uses to reach the public methods of
	        	// ProxyBridge.
	        	webview.addJavascriptInterface(pBridge, "pBridge");
	        	
	        	webview.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						myProgressDialog.show();
					}
					
					@Override
					public void onPageFinished(WebView view, String url) {
						// Dismiss errors are swallowed, since the dialog may already be detached
						// when a load finishes.
						if (myProgressDialog.isShowing()) {
							try {
								myProgressDialog.dismiss(); 
							} catch (Exception e) { }
						}
					}
					
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						String htmldata;
						
						htmldata = "<html><head><style type=text/css>body{background-color:#FFFFFF;color:#000000}</style></head><body>" 
							     + "<form action=''><div style='text-align:center;padding-top:130px;'>Unable to connect to the server<br /><br />Please try again later</div></form></body></html>";
	
						// Replaces the failed page with an inline message. This load passes
						// through onPageStarted and onPageFinished like any other, so the dialog
						// is shown and cleared again.
						webview.loadData(htmldata, "text/html", "UTF-8");	
					}
	        	});
	        	
	        	String strURL = "http://liquor-server.example/liquor/a10/";
	    		try {
	    			// If the Secure lookup throws, the id is read from the older System settings
	    			// instead.
	    			Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	    		} catch (Exception e) {
	    			Android_ID = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.ANDROID_ID);
	    		}
	        	strURL += "import?key=" + Android_ID;
	        	strURL += "&version=" + "1.10";
	        	// The one-argument URLEncoder.encode uses the platform default charset and turns
	        	// spaces into '+', so "Ann Lee" is sent as "Ann+Lee". String.valueOf turns a null
	        	// email into the text "null".
	        	strURL += "&nickname=" + URLEncoder.encode(mNickname);	   
	        	strURL += "&email=" + URLEncoder.encode(String.valueOf(mEmail));	   

	        	webview.loadUrl(strURL);
			}  
		});
		
		
	}
	
		
	
	/**
	 * Tab handling matches ImportServer: only tab1 clears the stack back to Main.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

    	@Override
    	public void onClick(View v) {
    	    Intent myIntent = null, playIntent = null;
    	    
    		switch(v.getId()) { 
    		case R.id.tab1:
    			playIntent = new Intent(ImportWeb.this, Main.class);
    			playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
    			startActivity(playIntent);          		
    			break;
    		case R.id.tab2:
    			myIntent = new Intent(ImportWeb.this, Search.class);
    			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			startActivity(myIntent);
    			break;
    		case R.id.tab3:
    			myIntent = new Intent(ImportWeb.this, Others.class);
    			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			startActivity(myIntent);          		
    			break;
    		case R.id.tab4:
    			myIntent = new Intent(ImportWeb.this, Dashboard.class);
    			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			startActivity(myIntent);          		
    			break;
    		} 

    	}
   	};  	
   	
   	
	private void setListeners() {
		TextView tabView = (TextView) findViewById(R.id.tab1);
		tabView.setOnClickListener(onClickListener);
		tabView = (TextView) findViewById(R.id.tab2);
		tabView.setOnClickListener(onClickListener);
		tabView = (TextView) findViewById(R.id.tab3);
		tabView.setOnClickListener(onClickListener);
		tabView = (TextView) findViewById(R.id.tab4);
		tabView.setOnClickListener(onClickListener);
	}


	//MENU
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");

	    return true;
	}
	
	//MENU Listener
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Intent settingsActivity  = null, exitIntent = null, homeIntent = null;
	    boolean bFlag = false;
	    
		switch (item.getItemId()) {
	    case 0:
	        homeIntent = new Intent(this, Main.class);
	        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(homeIntent);
	        bFlag = true;
	        break;
	    case 1:
	        settingsActivity = new Intent(this, Settings.class);
	        settingsActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        startActivity(settingsActivity);
	        bFlag = true;
	        break;
	    case 2:
	    	exitIntent = new Intent(this, Main.class);
	    	exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	exitIntent.putExtra("mode", "exit");
	    	startActivity(exitIntent);
	    	finish();
	    	bFlag = true;
	    	break;
	   }
	   return bFlag;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bFlag = false;
		
	    // Back first steps through the WebView's own history. Only when there is no earlier page
	    // does the default handling close the screen.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
	        webview.goBack();
	        bFlag = true;
	    } else {
	    	bFlag = super.onKeyDown(keyCode, event);
	    }
	    return bFlag;
	}
	
	@Override
	public void onStart() {
	    super.onStart();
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
		// Covers both the page-load dialog and the import dialog, since three reassigns the same
		// field.
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			myProgressDialog.dismiss();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			myProgressDialog.dismiss();
		}
	}
	
	
	/**
	 * Exposed to the page script as "pBridge". Each call to three starts one import run.
	 */
	public class ProxyBridge {
		/**
		 * strID is the packed import string and strNickname replaces the nickname that the ratings
		 * are saved under.
		 */
		public void three(final String strID, final String strNickname) {
			// The page calls this on its bridge thread; the dialog and the handler belong to the UI thread.
			runOnUiThread(new Runnable() { public void run() {
			mID = strID;
			mNickname = strNickname;
			
			myProgressDialog = new ProgressDialog(ImportWeb.this);
			myProgressDialog.setIcon(R.drawable.dialog);
			myProgressDialog.setTitle("Liquor");
			myProgressDialog.setMessage("Importing Liquors...");
			myProgressDialog.show();
	     
		    // The Handler is built inside the UI-thread runnable, so it binds to the main looper;
		    // posting to it from the worker runs the result on the UI thread.
		    final Handler uiThreadCallback = new Handler();

		    final Runnable runInUIThread = new Runnable() {
		    	@Override
		        public void run() {
					if (myProgressDialog.isShowing()) {
						myProgressDialog.dismiss();
					}
					
					// Success shows both counts and returns to Main with CLEAR_TOP. Failure only
					// shows a toast and leaves this page open.
					if (bSuccess) { 
						Toast msg = Toast.makeText(ImportWeb.this, "Imported " + intCount + " ratings\n" + intCountWish + " wish list liquors", Toast.LENGTH_LONG);
						msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset());
						msg.show();
			        	Intent playIntent = new Intent(ImportWeb.this, Main.class);
			        	playIntent.putExtra("WithinApp", "true");
			            playIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
			            startActivity(playIntent); 
					} else {
						Toast msg = Toast.makeText(ImportWeb.this, "Unable to import.\nPlease email support@liquor-server.example for assistance.", Toast.LENGTH_LONG);
						msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
						msg.show();
					}
		        }
		    };

		    // Parsing and database writes run on this worker thread so that the UI thread stays
		    // free while the dialog is shown.
		    Thread triggerRipples = new Thread() {
		      @Override
		      public void run() {
					String[] elements, subelements = null, subsubelements;
					int intLiquorID;


					// Reset before parsing. Any exception below, such as a non-numeric field or
					// too few fields, sets it to false and ends the whole run.
					bSuccess = true;
		      		try {
		      			mDbHelper.open();
						// Ratings come from the first part, wish items from the second. A limit of
						// -1 keeps empty trailing fields, such as a missing barcode.
						elements = mID.split("\\|", -1);
						
						//RATINGS
						Cursor c = null;
						    // For example, mID "12,4.5,a,b,c;|x,y,z" gives the ratings part
						    // "12,4.5,a,b,c;". This splits into one entry, because the default
						    // split drops trailing empties, while a leading ";" would leave an
						    // empty entry that the check below skips.
						    subelements = elements[0].split("\\;");
						    for (int j=0; j<subelements.length; j++) {
						    	if (subelements[j].equals("")) continue;
						    	subsubelements = subelements[j].split("\\,", -1);
						    	// Field 0 is parsed as a long and looked up. A rating is added and
						    	// counted only when that liquor exists. Field 1 is parsed as a
						    	// float, and fields 2 to 4 are passed on as text, so each entry
						    	// needs at least five fields.
						    	c = mDbHelper.fetchLiquor(Long.valueOf(subsubelements[0]), -1);
						    	if (c.getCount() > 0) {
							    	intLiquorID = c.getInt(c.getColumnIndexOrThrow(DbAdapter.KEY_ROWID));
							    	mDbHelper.addRating(intLiquorID, mNickname, subsubelements[2], subsubelements[3], Float.valueOf(subsubelements[1]), subsubelements[4]);
							    	intCount++;
						    	}
						    c.close();
						    }
						
						//Wish List
						subelements = (elements.length > 1) ? elements[1].split("\\;") : new String[0];
						for (int j=0; j<subelements.length; j++) {
							if (subelements[j].equals("")) continue;
				    		c = mDbHelper.fetchWish(null, null);
						    subsubelements = subelements[j].split("\\,", -1);
				    		mDbHelper.addWish(subsubelements[0], subsubelements[1], subsubelements[2]);
				    		intCountWish++;
						c.close();
						}
						mDbHelper.close();
					
		      		} catch (Exception e) {
						bSuccess = false;
		      		}
		      		   		      		
		        	// Posted on both success and failure, so the dialog is always dismissed and a
		        	// toast always appears.
		        	uiThreadCallback.post(runInUIThread);
		      }
		    };
			triggerRipples.start();
			}});
		}
	}

}
