/*
 * Release-notes screen: two labels show fixed text for the newest and older changes, and a button
 * opens this app's store listing through a market: URI. It uses the same tab bar, options menu and
 * analytics session handling as the other screens.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

/**
 * What's new in the app, with a link to rate it in the market
 */
public class WhatsNew extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title request above has to come before this call; setListeners after it, so the
		// tab views exist.
		setContentView(R.layout.whatsnew);
		setListeners();
		
		TextView txtNew = (TextView)findViewById(R.id.txt_new);
		TextView txtOld = (TextView)findViewById(R.id.txt_old);
		String strNew = "February 27\n" +
				"- Added fields for Age and Grade (VSOP/XO for Cognac, Spiced/Overproof for Rum, Reposado/Anejo for Tequila, etc.)";
		// Empty, so the older-notes label shows nothing.
		String strOld = "";
		txtNew.setText(strNew);
		txtOld.setText(strOld);
		
		Button btnRate = (Button) findViewById(R.id.btn_rate); 
		btnRate.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
					// ACTION_VIEW with a market: URI carrying this package id hands the request to
					// whichever installed app handles that scheme.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syviza.liquorfree"));
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);					  
					WhatsNew.this.startActivity(i);
			}
		});

	}
	
	private void setListeners() {
		TextView mTab = (TextView) findViewById(R.id.tab1);
		mTab.setOnClickListener(onClickListener);
		mTab = (TextView) findViewById(R.id.tab2);
		mTab.setOnClickListener(onClickListener);
		mTab = (TextView) findViewById(R.id.tab3);
		mTab.setOnClickListener(onClickListener);
		mTab = (TextView) findViewById(R.id.tab4);
		mTab.setOnClickListener(onClickListener);
	}

    /**
     * Tab handler: home clears back to an existing Main via CLEAR_TOP; the other three tabs push
     * their screen onto the stack without animation.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		switch (v.getId()) {
    		case (R.id.tab1): {
  				//home
  				Intent mIntent = new Intent(WhatsNew.this, Main.class);
  				mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
  				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  				WhatsNew.this.startActivity(mIntent);
    			break;
    		}
    		case (R.id.tab2): {
    			//tools
  				Intent mIntent = new Intent(WhatsNew.this, Search.class);
  				mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
  				WhatsNew.this.startActivity(mIntent);
    			break;
    		}
    		case (R.id.tab3): {
    			//info
    			Intent mIntent = new Intent(WhatsNew.this, Others.class);
    			mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			WhatsNew.this.startActivity(mIntent);
    			break;
    		}
    		case (R.id.tab4): {
    			//myliquor
    			Intent mIntent = new Intent(WhatsNew.this, Dashboard.class);
    			mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			WhatsNew.this.startActivity(mIntent);
    			break;
    		}
    		}
    	}
    };

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,0,0,"Home");
		menu.add(0,1,0,"Settings");
		menu.add(0,2,0,"Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// False is returned for ids other than the three items created in onCreateOptionsMenu.
		boolean booReturn = false;
		switch (item.getItemId()) {
		case (0): { //home
			Intent mIntent = new Intent(this, Main.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(mIntent);
			booReturn = true;
			break;
		}
		case (1): { //settings
			Intent mIntent = new Intent(this, Settings.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    startActivity(mIntent);
			booReturn = true;
			break;
		}
		case (2): { //exit
			Intent mIntent = new Intent(this, Main.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Exit passes "mode"="exit" to Main with CLEAR_TOP, then finishes this activity.
			mIntent.putExtra("mode", "exit");
		    startActivity(mIntent);
		    finish();
			booReturn = true;
			break;
		}
		}
		return booReturn;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Opens an analytics session while the screen is visible; onStop closes it.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}	  

}
