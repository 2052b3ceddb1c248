/*
 * Builds one text summary of the user's saved data and shows it in a single label, under a header
 * ad. onCreate queries the ratings database for the count, the average, per-category, per-region
 * and per-country counts, the wish-list database for its item count, and the category database for
 * id-to-name pairs. Each section is appended to one string in a fixed order, and a section with no
 * rows adds nothing. Any exception shows the text built so far plus the error message and reports
 * it to analytics. The tab bar, options menu and analytics session work as on the other screens.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Statistics about saved ratings and the wish list
 */
public class Stats extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stats);

		// AdSense Header ads
		AdSenseSpec adSenseSpec = new AdSenseSpec("ca-mb-app-pub-0000000000000000")
				.setCompanyName("Example Company")
				.setAppName("Liquor (Whiskey Vodka Rum...) ")
				.setChannel("0000000000")
				.setKeywords("liquor,reviews,ratings,alcohol,whiskey,scotch,bourbon,cognac,vodka,tequila,tasting,rate,journal")
				.setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
				.setExpandDirection(AdSenseSpec.ExpandDirection.BOTTOM)
				.setAdTestEnabled(false);
		// The ad view from the layout receives the spec and loads ads into itself.
		GoogleAdView adView = (GoogleAdView) findViewById(R.id.adview);
		adView.showAds(adSenseSpec);
		// AdSense Header ads

		setListeners();

        TextView lblStats= (TextView) findViewById(R.id.lblStats);
        // Declared outside the try so the catch block can still show the sections finished before
        // a failure.
        String strStats = "";
                
        try {
			// The ratings database stays open across all its queries below and is closed only
			// after the country query.
			DbAdapter db = new DbAdapter(this);
			db.open();
			Cursor c;
			
	        //count
			int intCount = 0;
			c = db.getCount();
	        // Every returned row is appended; with the single count row one line results, e.g. 1
	        // gives "1 rating saved" and 0 gives "0 ratings saved".
	        if (c.moveToFirst()) {
	        	// Retrieve the values
	        	do {
	        		intCount = c.getInt(0);
	        		if (intCount == 1) {
	        			strStats += intCount + " rating saved";
	        		}
	        		else {
	        			strStats += intCount + " ratings saved";
	        		}
	        	} while (c.moveToNext());
	        }
	        c.close();

	        //average
			float fltAverage = 0;
	        c = db.getAverage();
	        if (c.moveToFirst()) {
	        	// Retrieve the values
	        	do {
	        		fltAverage = c.getFloat(0);
	    			// "#.00" always prints two decimals but no leading zero: 4.5 becomes "4.50"
	    			// and 0.75 becomes ".75".
	    			DecimalFormat dec = new DecimalFormat("#.00");
	        		strStats += "\nAverage rating: " + dec.format(fltAverage) + " stars"; 
	        	} while (c.moveToNext());
	        }
	        c.close();
	        
	        //wish list
	        String strWish = "";
	        int total = 0;
			WishDb dbWish = new WishDb(this);
			dbWish.open();
	        c = dbWish.getCount();
	        if (c.moveToFirst()) {
	        	// Retrieve the values
	        	do { 
	        		total = c.getInt(0);
	        		// A total of 0 leaves strWish empty, so the wish-list line is omitted; the
	        		// value is assigned, not appended, so only the last row's count counts.
	        		if (total > 0) {
	        			if (total == 1) {
	        				strWish = "\n\n" + total + " item in your wish list";
	        			}
	        			else {
	        				strWish = "\n\n" + total + " items in your wish list";
	        			} 
	        		}
	        	} while (c.moveToNext());
	        }
	        strStats += strWish;
	        c.close();
			dbWish.close();
	        
	        //spinner options (for category id) - prepare
			int intCategoryId = 0;
			int intPosition   = 0;
			// Parallel lists: the id at index i belongs to the name at index i. They are filled
			// before the category-distribution loop so it can turn ids into names.
			ArrayList<Integer> arrCategoryIds = new ArrayList<Integer>();  
			ArrayList<String> arrCategories = new ArrayList<String>();  
			CategoryDb dbCategory = new CategoryDb(this);
			dbCategory.open();
			Cursor cAdapter = dbCategory.getDropdown();
			if (cAdapter.moveToFirst()) {
				// Retrieve the values
				do {
					// getColumnIndexOrThrow throws IllegalArgumentException if the column is
					// absent, which drops into the catch and ends the summary early.
					intCategoryId = cAdapter.getInt(cAdapter.getColumnIndexOrThrow("spinner_id"));
					arrCategoryIds.add(intCategoryId);
					arrCategories.add(cAdapter.getString(cAdapter.getColumnIndexOrThrow("name")));
				} while (cAdapter.moveToNext());
			}
			cAdapter.close();
			dbCategory.close();
				        
	        //distribution by category
	        String strTop = "";
	        String strCategory = "";
	        c = db.getTop();
	        if (c.moveToFirst()) {
	        	// Retrieve the values
	        	do {
	        		// Each row holds a category id in column 0 and its rating count in column 1.
	        		intCategoryId = c.getInt(0);
	        		intCount = c.getInt(1);
	        		// Id 0 is shown as "Uncategorized" without any name lookup.
	        		if (intCategoryId == 0) {
	        			if (intCount == 1) {
	        				strTop += "\n       Uncategorized: " + intCount + " rating";
        				}
        				else {
        					strTop += "\n       Uncategorized: " + intCount + " ratings";
        				}
        				
	        		}
	        		else {
	        			// indexOf matches by Integer equality and returns -1 for an unknown id;
	        			// strCategory then stays "" and prints as "Unspecified: ". Example: id 3
	        			// at index 1 named "Rum" with count 2 gives "\n       Rum: 2 ratings".
	        			intPosition = arrCategoryIds.indexOf(intCategoryId);
        				if (intPosition > -1) {
        					strCategory = arrCategories.get(intPosition);
        				}
        				if (strCategory.trim().equals("")) {
        					strCategory += "Unspecified: ";
        				}
        				else {
        					strCategory += ": ";
        				}
	        			if (intCount == 1) {
	        				strTop += "\n       " + strCategory + intCount + " rating";
	        			}
	        			else {
	        				strTop += "\n       " + strCategory + intCount + " ratings";
	        			}
        				// Reset so the next row cannot inherit this row's name when its own lookup
        				// fails.
        				strCategory = "";
	        		}
	        		
	        	} while (c.moveToNext());
	        }
	        c.close();
	        // The header is added only when at least one category row produced text.
	        if (!strTop.equals("")) {
	        	strStats += "\n\nRatings by Type";
	        	strStats += strTop;
	        }

	        //distribution by region/state
	        String strRegion = "";
	        String strStatRegion = "";
	        c = db.getRegion();
	        if (c.moveToFirst()) {
	        	// Retrieve the values
	        	do {
	        		strRegion = c.getString(0);
	        		intCount = c.getInt(1);

	        		// A blank or whitespace-only region name is grouped as "Unspecified"; the
	        		// singular/plural rule matches the other sections.
	        		if (strRegion.trim().equals("")) {
        				if (intCount == 1) {
        					strStatRegion += "\n       Unspecified: " + intCount + " rating";
        				}
        				else {
        					strStatRegion += "\n       Unspecified: " + intCount + " ratings";
        				}
	        		}
        			else {
        				if (intCount == 1) {
        					strStatRegion += "\n       " + strRegion + ": " + intCount + " rating";
        				}
        				else {
        					strStatRegion += "\n       " + strRegion + ": " + intCount + " ratings";
        				}
        			}
	        		
	        	} while (c.moveToNext());
	        }
	        c.close();
	        if (!strStatRegion.equals("")) {
	        	strStats += "\n\nRatings by Region/State";
	        	strStats += strStatRegion;
	        }

	        //distribution by country
	        String strCountry = "";
	        String strStatCountry = "";
	        c = db.getCountry();
	        if (c.moveToFirst()) {
	        	// Retrieve the values
	        	do {
	        		strCountry = c.getString(0);
	        		intCount = c.getInt(1);

	        		// Same handling as regions: blank countries print as "Unspecified", e.g. count
	        		// 1 gives "Unspecified: 1 rating".
	        		if (strCountry.trim().equals("")) {
        				if (intCount == 1) {
        					strStatCountry += "\n       Unspecified: " + intCount + " rating";
        				}
        				else {
        					strStatCountry += "\n       Unspecified: " + intCount + " ratings";
        				}
	        		}
	        		else {     				   
	        			if (intCount == 1) {
	        				strStatCountry += "\n       " + strCountry + ": " + intCount + " rating";
	        			}
	        			else {
	        				strStatCountry += "\n       " + strCountry + ": " + intCount + " ratings";
	        			}
	        		}
	        	} while (c.moveToNext());
	        }
	        c.close();
	        // Closed here because the country query is the last one to use the ratings database.
	        db.close();
	        if (!strStatCountry.equals("")) {
	        	strStats += "\n\nRatings by Country";
	        	strStats += strStatCountry;
	        }
	        lblStats.setText(strStats);
	        
        } catch (Exception e) {
        	// Appends the exception text to whatever was accumulated, so partial stats stay
        	// visible.
        	lblStats.setText(strStats + "\n\nError loading stats: " + e.toString());
        	FlurryAgent.onError("Stats Error", "Error fetching Stats:" + e.getMessage(), "Stats");
        }  
       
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
     * Tab handler identical in behaviour to the other screens: only the home tab uses CLEAR_TOP,
     * and every tab suppresses the animation.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		switch (v.getId()) {
    		case (R.id.tab1): {
    			//home
				Intent mIntent = new Intent(Stats.this, Main.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Stats.this.startActivity(mIntent);
    			break;
    		}
    		case (R.id.tab2): {
    			//tools
				Intent mIntent = new Intent(Stats.this, Search.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				Stats.this.startActivity(mIntent);
    			break;
    		}
    		case (R.id.tab3): {
    			//info
				Intent mIntent = new Intent(Stats.this, Others.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				Stats.this.startActivity(mIntent);
    			break;
    		}
    		case (R.id.tab4): {
    			//myliquor
				Intent mIntent = new Intent(Stats.this, Dashboard.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				Stats.this.startActivity(mIntent);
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
		// Unmatched ids return false; ids 0 to 2 correspond to the items added in
		// onCreateOptionsMenu.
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
			mIntent.putExtra("mode", "exit");
		    startActivity(mIntent);
		    // After asking Main to run with "mode"="exit", this screen closes itself.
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
		// Paired with onEndSession in onStop, so each visible period is one analytics session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}	  

}
