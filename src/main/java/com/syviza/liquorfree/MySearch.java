/*
 * Lists the local ratings that match a search text, a scanned barcode or a category, all passed as
 * intent extras, and shows ads keyed on the search words. onCreate reads the extras, loads
 * category names and builds the ad keywords. fillData picks one of three DbAdapter queries and
 * fills parallel lists that IconicAdapter renders by position. No header view is added, so a list
 * position is also the index into those lists. The tapped position is saved under "selectedsearch"
 * and restored in onResume.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

import java.util.ArrayList;

public class MySearch extends ListActivity {
    private static final String TAG = "MySearch";
    
    ArrayList<String> matches;
    ArrayList<String> arrIDs;
    ArrayList<String> arrDetails;
    ArrayList<Float> arrRatings;
    ArrayList<Integer> arrIcons;
    ArrayList<String> arrCompleted;
    // categories
    ArrayList<Integer> arrCategoryIds;
	ArrayList<String> arrCategories;
    int intSort;
    String strPassword;
    /**
     * Static flag, reset to false whenever this activity pauses.
     */
    static boolean bMatch = false;
    private boolean bIntro = false;
	/**
	 * Each of these three filters stays an empty string when its extra is absent, and fillData
	 * treats empty as not given.
	 */
	private String strSearch = "";
	private String strBarcode = "";
	private String strCategory = "";
    TextView selection;
	private SharedPreferences prefs;
	int intSelected;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 

        setContentView(R.layout.mysearch);

        matches=new ArrayList<String>();
        arrDetails=new ArrayList<String>();
        arrRatings=new ArrayList<Float>();
        arrIcons=new ArrayList<Integer>();
        arrCategoryIds = new ArrayList<Integer>();
		arrCategories = new ArrayList<String>();
		String strKeywords = "";

        Bundle extras = getIntent().getExtras(); 
        if (extras != null) {
            if (extras.getString("search") != null)
            {
            	
            	strSearch = extras.getString("search");
                // The search text becomes an ad keyword: lowercased, trimmed, filtered by
                // Common.doCensor, with spaces turned into '+' and a comma added. "Single Malt "
                // gives "single+malt," if doCensor leaves it unchanged.
                String strTemp = strSearch.toLowerCase().trim();
           		String strClean = Common.doCensor(strTemp).trim();
           		strClean = strClean.replaceAll(" ", "+");
           		strKeywords =  strClean + ",";
            }
            if (extras.getString("barcode") != null) {strBarcode = extras.getString("barcode");}
            if (extras.getString("category") != null) {strCategory = extras.getString("category");}
        }
        
        // load categories
        CategoryDb db2 = new CategoryDb(this);
		db2.open();
		Cursor c = db2.getDropdown();
		if (c.moveToFirst()) {
			// more items
			do {
				arrCategoryIds.add(c.getInt(c
						.getColumnIndexOrThrow("spinner_id")));
				arrCategories.add(c.getString(c
						.getColumnIndexOrThrow("name")));
			} while (c.moveToNext());
		}
		c.close();
		db2.close();

		// The search keyword goes ahead of the shared base keywords.
		strKeywords = strKeywords + Main.KEYWORDS;
		final AdSenseSpec adSenseSpec = new AdSenseSpec(Main.CLIENT_ID)
		.setCompanyName(Main.COMPANY_NAME)
		.setAppName(Main.APP_NAME)
		.setChannel(Main.CHANNEL_ID)
		.setKeywords(strKeywords)
		.setAdType(AdSenseSpec.AdType.TEXT_IMAGE).setExpandDirection(AdSenseSpec.ExpandDirection.BOTTOM).setAdTestEnabled(Main.AD_TEST);

        final GoogleAdView adview = (GoogleAdView) findViewById(R.id.adview);
        adview.showAds(adSenseSpec);
        
        fillData();
        setListeners();
        
    }

    private void fillData() {
        matches.clear();
        arrDetails.clear();
        arrRatings.clear();
        arrIcons.clear();
        arrIDs = new ArrayList<String>();
        
        String strVariety;
        String strDetails;
        String strShort;
        String strNote;
        String strSub;
        int intIndex;
        int intTemp;
        int intCount = 0;
        int intSource = 0;
        
    	DbAdapter db = new DbAdapter(this);
    	db.open();
        
        Cursor c;
    	// A scanned barcode lists only the ratings with that barcode. Otherwise an empty category
    	// or "0" means all categories. The text is passed as an SQL parameter, so O'Brien is
    	// searched as it is.
    	if (!strBarcode.equals("")) {
    		c = db.getItemsBarcode(strBarcode);
    	} else if (strCategory.equals("") || strCategory.equals("0")) {
    		c = db.getItemsSearch(strSearch);
    	} else {
    		c = db.getItemsSearchCategory(strSearch, strCategory);
    	}
        if (c.moveToFirst()) {
            // more items
        	do {
        		strVariety = c.getString(1);
        		intTemp = c.getInt(3);
        		strNote = c.getString(7);
        		float fltRating = c.getFloat(4);
        		// Column 15 is stored per row in arrIcons, keeping that list aligned with the
        		// others.
        		intSource = c.getInt(15);
        		strDetails = "";

    	            // Get Category
                    try {
	               	 // An unknown category id gives index -1, so get throws and the catch only
	               	 // logs it.
	               	 intIndex = arrCategoryIds.indexOf(intTemp);
	               	 if (!arrCategories.get(intIndex).equals("")) {
	               		 strDetails = strDetails + arrCategories.get(intIndex) + ". ";
	               	 }
                    } catch (Exception e) {
                    	Log.e("MySearch","error loading category");
                    }

                    matches.add(strVariety);
                    arrRatings.add(fltRating);
                    
                    // Notes over 35 characters are cut to their first 34, trimmed, and given "..".
                    // A 50-character note shows 34 characters plus "..".
                    if (strNote.length() > 35) {
                    	strSub = strNote.substring(0, 34);
                    	strShort = strSub.trim() + "..";
                    } else {
                    	strShort = strNote;
                    }
                    strDetails = strDetails + strShort;
                    arrDetails.add(strDetails);
                    arrIcons.add(intSource);
               	 	arrIDs.add(c.getString(0));
                    intCount++;
        	} while (c.moveToNext());
        }
        c.close();
        db.close();

        // When nothing matches, one message row is shown and arrIDs stays empty, so taps on it are
        // ignored.
        if (matches.size() == 0) {
    		bIntro = true;
    		matches.add("No matches found.  Please try a different search.");
            arrDetails.add("");
            arrRatings.add(0.0f);
            arrIcons.add(0);
    	}
	    setListAdapter(new IconicAdapter(this));
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
    	// Nothing happens for the no-matches row.
    	if (arrIDs.size() == 0) {
    	} else {
	        // Without a header row, the position indexes arrIDs directly.
	        String strIndex = arrIDs.get(position);
	        if (!strIndex.equals(" ")) {
            	SharedPreferences.Editor editor = prefs.edit();
            	// The position is saved before opening the rating, so returning here scrolls back
            	// to it.
            	editor.putInt("selectedsearch", position);
            	editor.commit();
	        	long lngIndex = Long.parseLong(strIndex); 
	            Intent i = new Intent(this, ItemView.class);
	            i.putExtra("_id", lngIndex);
	            // Started without a result request, so returning from this view does not trigger
	            // onActivityResult's refill.
	            startActivity(i);
	        }
    	}
     }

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

    private View.OnClickListener onClickListener = new View.OnClickListener() 
    {
        public void onClick(View v) {
           switch (v.getId()) {
	            // Goes home with CLEAR_TOP, which removes this screen and any others above Main.
	            case R.id.tab1: {
	            	Intent myIntent = new Intent(MySearch.this, Main.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    break;
	            }
	            case R.id.tab2: {
	            	Intent myIntent = new Intent(MySearch.this, Search.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
	            }
	            case R.id.tab3: {
	            	Intent myIntent = new Intent(MySearch.this, Others.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
	            }
	            case R.id.tab4: {
	            	Intent myIntent = new Intent(MySearch.this, Dashboard.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
	            }
	            
        	}
        	
        }

    };

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}
	
	// this is where you define what each menu item does
	// the itemId is the unique id you assigned to each menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent myIntent;

		switch (item.getItemId()) {
			// Unlike Main, Home here navigates back to the Main list.
			case 0: { // Home
				myIntent = new Intent(this, Main.class);
		        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(myIntent);
				break;
			   }
			case 1: { // Settings 
		        myIntent = new Intent(this, Settings.class);
		        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        startActivity(myIntent);
				break;
			  }
			
			case 2: { // Exit 
		        myIntent = new Intent(this, Main.class);
		        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        myIntent.putExtra("mode", "exit");
		        startActivity(myIntent);
				// Also finishes this activity directly, alongside the exit request sent to Main.
				this.finish();
				break;
			  }
			default: {
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Runs the current query again with the same filters after any result.
		fillData();
	}    
	
	class IconicAdapter extends ArrayAdapter<String> {
		Activity context;

		IconicAdapter(Activity context) {
			super(context, R.layout.row, matches);
			this.context = context;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = context.getLayoutInflater().inflate(R.layout.row, null);
			
			TextView label = (TextView) row.findViewById(R.id.label);
			TextView details = (TextView) row.findViewById(R.id.details);
			RatingBar list_ratingbar = (RatingBar) row.findViewById(R.id.list_ratingbar);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			
			if (bIntro) {
				list_ratingbar.setVisibility(View.INVISIBLE);
			}
			label.setText(matches.get(position));
			details.setText(arrDetails.get(position));
			
			
	        	// The rating is always set here, and the bar is hidden only through bIntro for the
	        	// no-matches row.
	        	list_ratingbar.setRating(arrRatings.get(position));
	        
			icon.setImageResource(R.drawable.list);
			
			if (position > 0) {
				if (arrIDs.get(position).equals(" ")) {
					icon.setImageResource(R.drawable.blank);
				}
			}
			
			
			return row;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        bMatch = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	    
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		intSelected = prefs.getInt("selectedsearch", 0);
        // Restores the saved position only when it is within the current row count.
        if (intSelected < (getListView().getCount())) {
        	getListView().setSelection(intSelected);
        }	
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // Analytics session uses the shared key from Main and is closed in onStop.
        FlurryAgent.onStartSession(this, Main.ANALYTICS_KEY);
    }
    
    @Override
    public void onStop() {
        FlurryAgent.onEndSession(this);
    	super.onStop();
    }
}
