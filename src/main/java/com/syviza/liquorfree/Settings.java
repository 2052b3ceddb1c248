/*
 * Settings screen for three stored preferences: a nickname, a sort choice and a currency choice.
 * onCreate reads them from the default SharedPreferences into a text field and two spinners. The
 * save button calls saveState, which writes the current widget values back, then returns to Main.
 * The two spinner choices are stored as item positions, so each saved int is an index into its
 * resource array. The same tab bar and options menu as the sibling screens navigate elsewhere, and
 * an analytics session is opened in onStart and closed in onStop.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

/**
 * Settings (nickname, sort order, currency)
 */
public class Settings extends Activity {
	/**
	 * Holds the nickname shown and edited here; saveState reads its text directly, so it must be
	 * bound in onCreate before any save.
	 */
	private EditText mNicknameText;
	/**
	 * Default shared preferences, assigned in onCreate; saveState edits through it, so calling
	 * saveState earlier would hit a null field.
	 */
	private SharedPreferences prefs;
	private Spinner chcCurrency, chcSort;
	/**
	 * Spinner positions loaded from and written to the "sort" and "currency" keys; 0 means the
	 * first entry of each array.
	 */
	private int intCurrency, intSort;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title window feature must be requested before setContentView, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);
		// Tab listeners are attached right after the layout is inflated, because findViewById only
		// finds the tabs once setContentView has run.
		setListeners();

		mNicknameText = (EditText) findViewById(R.id.nickname);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String strNickPref = prefs.getString("nickname", "");
		// With nothing saved yet both lookups fall back to 0, so the first entry of each spinner
		// is preselected.
		intSort = prefs.getInt("sort", 0);        
		intCurrency = prefs.getInt("currency", 0);      
		mNicknameText.setText(strNickPref);
		
		//Sort spinner
		chcSort = (Spinner) findViewById(R.id.chcSort);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		        this, R.array.sort_prefs, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcSort.setAdapter(adapter);
		// The selection is set after the adapter so the position refers to the loaded items; a
		// saved index means whatever entry now sits at that position in R.array.sort_prefs, so
		// reordering the array changes what old saves point to.
		chcSort.setSelection(intSort);

		//Currency spinner
		chcCurrency = (Spinner) findViewById(R.id.chcCurrency);
		ArrayAdapter<CharSequence> priceAdapter = ArrayAdapter.createFromResource(
		        this, R.array.currency, android.R.layout.simple_spinner_item);
		priceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcCurrency.setAdapter(priceAdapter);
		// Same position-based restore as the sort spinner, against R.array.currency.
		chcCurrency.setSelection(intCurrency);
		
		Button saveButton = (Button) findViewById(R.id.save_settings); 
		saveButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Preferences are written before Main starts, so they are committed by the time
				// the screen changes.
				saveState();
				//go back to home screen (Main)
				Intent mIntent = new Intent(Settings.this, Main.class);
				// CLEAR_TOP: if Main is already in the task, the activities above it, this one
				// included, are finished instead of a new Main being stacked on top.
				mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Settings.this.startActivity(mIntent);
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
     * Shared tab handler, switching on the clicked view's id; only the home tab adds CLEAR_TOP, so
     * the other tabs stack a new screen on top of this one.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		switch (v.getId()) {
    		case (R.id.tab1): {
  				Intent mIntent = new Intent(Settings.this, Main.class);
  				// NO_ANIMATION suppresses the window transition so tab switches look instant.
  				mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
  				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  				Settings.this.startActivity(mIntent);
    			break;
    		}
    		case (R.id.tab2): {
  				Intent mIntent = new Intent(Settings.this, Search.class);
  				mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
  				Settings.this.startActivity(mIntent);
    			break;
    		}
    		case (R.id.tab3): {
    			Intent mIntent = new Intent(Settings.this, Others.class);
    			mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			Settings.this.startActivity(mIntent);
    			break;
    		}
    		case (R.id.tab4): {
    			Intent mIntent = new Intent(Settings.this, Dashboard.class);
    			mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			Settings.this.startActivity(mIntent);
    			break;
    		}
    		}
    	}
    };
	
	/**
	 * Copies the current widget state into the preferences and updates the cached ints; commit
	 * writes synchronously before returning, which keeps the save ahead of the navigation in the
	 * button handler.
	 */
	private void saveState() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("nickname", mNicknameText.getText().toString());
   		intSort = chcSort.getSelectedItemPosition();        
  		editor.putInt("sort", intSort);
   		intCurrency = chcCurrency.getSelectedItemPosition();
  		editor.putInt("currency", intCurrency);
 		editor.commit();
    }		

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0, 1 and 2 given here are the cases matched in onOptionsItemSelected.
		menu.add(0,0,0,"Home");
		menu.add(0,1,0,"Settings");
		menu.add(0,2,0,"Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for an id not handled below, letting the framework continue its own
		// processing.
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
			// Settings from within Settings starts another instance on top, since no CLEAR_TOP is
			// set.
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
			// Main receives "mode"="exit", and this activity finishes itself.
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
		// Starts the analytics session for this visible period; onStop ends it, so the two calls
		// stay paired.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}	  

}
