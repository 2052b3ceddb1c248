/*
 * Shows the user's saved liquor ratings as a list, with a rating-count header row, an ad banner
 * and a tab bar. onCreate loads category ids and names from CategoryDb, seeding that table once if
 * it is empty. fillData then reads the sorted ratings from DbAdapter into parallel lists, and
 * IconicAdapter renders those lists by position. fillData rebuilds the lists and runs again
 * whenever an activity started for a result returns. The tapped row's position is saved under the
 * "selectedmain" preference and restored in onResume. A "mode" extra of "exit" makes onCreate
 * finish the activity, and the Exit menu item relies on this.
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
import android.view.Gravity;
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

public class Main extends ListActivity {
    private static final String TAG = "Main";

    public static final String SERVER_URL = "http://server.example/liquor/a10/";
    public static final String UPLOAD_URL = "http://upload.example/liquor/a10/";
    public static final String PATH_SUFFIX = "/Liquor/"; // forward slashes
	public static final String COMPANY_NAME = "Example Company";
	public static final String APP_NAME = "Liquor (Whiskey Vodka Rum...) ";
	public static final String CHANNEL_ID = "YOUR_ADSENSE_CHANNEL_ID";
	public static final String CLIENT_ID = "YOUR_ADSENSE_CLIENT_ID";
	 public static final String VERSION = "1.10";
	/**
	 * Base ad keywords, comma separated; MySearch puts the cleaned search words in front of this
	 * list.
	 */
	public static final String KEYWORDS = "liquor,reviews,ratings,alcohol,whiskey,scotch,bourbon,cognac,vodka,tequila,tasting,rate,journal";
	public static final boolean AD_TEST = false;
	public static final String ANALYTICS_KEY = "YOUR_FLURRY_API_KEY";
    private static final int ACTIVITY_CREATE=0;
    private static final int ACTIVITY_VIEW=2;
    /**
     * Parallel lists rebuilt by fillData: index i of matches, arrDetails, arrRatings and arrIDs
     * describes the same rating, and arrIDs holds that row's column 0 value as text.
     */
    ArrayList<String> matches;
    ArrayList<String> arrIDs;
    ArrayList<String> arrDetails;
    ArrayList<Float> arrRatings;
    ArrayList<Integer> arrIcons;
    ArrayList<String> arrCompleted;
    // categories
    ArrayList<Integer> arrCategoryIds;
	ArrayList<String> arrCategories;
    /**
     * Sort mode from the "sort" preference (default 0), handed to getItemsSorted.
     */
    int intSort;
    String strPassword;
    TextView statView;
    static boolean bMatch = false;
    /**
     * True while the list holds only the intro text row; getView then hides the rating bar.
     */
    private boolean bIntro = false;
    TextView selection;
	private SharedPreferences prefs;
	int intSelected;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 

        setContentView(R.layout.main);

        // The Exit menu item restarts this activity with CLEAR_TOP and mode "exit", and this check
        // closes it.
        Bundle extras = getIntent().getExtras(); 
        if (extras != null) {
            if (extras.getString("mode") != null) {
            	if (extras.getString("mode").equals("exit")) {
            		this.finish();
            	}
            }
        }
        
        matches=new ArrayList<String>();
        arrDetails=new ArrayList<String>();
        arrRatings=new ArrayList<Float>();
        arrIcons=new ArrayList<Integer>();
        arrCategoryIds = new ArrayList<Integer>();
		arrCategories = new ArrayList<String>();

        final AdSenseSpec adSenseSpec = new AdSenseSpec(Main.CLIENT_ID)
		.setCompanyName(Main.COMPANY_NAME)
		.setAppName(Main.APP_NAME)
		.setChannel(Main.CHANNEL_ID)
		.setKeywords(Main.KEYWORDS)
		.setAdType(AdSenseSpec.AdType.TEXT_IMAGE).setExpandDirection(AdSenseSpec.ExpandDirection.BOTTOM).setAdTestEnabled(Main.AD_TEST);

        final GoogleAdView adview = (GoogleAdView) findViewById(R.id.adview);
        adview.showAds(adSenseSpec);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        intSort = prefs.getInt("sort", 0);
        
        ImageView header = (ImageView) findViewById(R.id.header);

        // set stat view
        statView = new TextView(this);
        statView.setGravity(Gravity.CENTER);
        statView.setHeight(40);
        statView.setTextColor(getResources().getColor(R.color.gray));
        getListView().addHeaderView(statView);

        int intCategories = 0;
        // load categories from database
		CategoryDb db2 = new CategoryDb(this);
		db2.open();
		Cursor c = db2.getDropdown();
		// Each cursor row appends one id and one name, so the two category lists stay aligned.
		if (c.moveToFirst()) {
			// more items
			do {
				arrCategoryIds.add(c.getInt(c
						.getColumnIndexOrThrow("spinner_id")));
				arrCategories.add(c.getString(c
						.getColumnIndexOrThrow("name")));
				intCategories++;
			} while (c.moveToNext());
		}

		// load default list if none found
		if (intCategories == 0) {
			// populate
			db2.populateDb();

			// load list again
			c.close();
			c = db2.getDropdown();
			if (c.moveToFirst()) {
				// more items
				do {
					arrCategoryIds
							.add(c.getInt(c
									.getColumnIndexOrThrow("spinner_id")));
					arrCategories.add(c.getString(c
							.getColumnIndexOrThrow("name")));
					intCategories++;
				} while (c.moveToNext());
			}
		}
		c.close();
		db2.close();
        
        fillData();
        setListeners();
        
        // Tapping the header image opens the editor for a new rating, as an empty list tap also
        // does.
        header.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createNote();
				
			}
        });
    }

    private void fillData() {
        // Clearing and reusing the same lists keeps the adapter's backing list (matches) in step
        // on each refill; arrIDs is replaced outright.
        matches.clear();
        arrDetails.clear();
        arrRatings.clear();
        arrIcons.clear();
        arrIDs = new ArrayList<String>();
        bIntro = false;
        
        String strVariety;
        String strDetails;
        String strShort;
        String strNote;
        String strSub;
        int intIndex;
        int intTemp;
        int intCount = 0;

    	DbAdapter db = new DbAdapter(this);
    	db.open();
    	
        // Column 0 of this cursor is the rating total; 1 gives "1 rating" and 5 gives "5 ratings".
        Cursor c2 = db.getCount();
        if (c2.moveToFirst()) {
            // more items
        	do {
        		int intCount2 = c2.getInt(0);
        		if (intCount2 == 1) {
        			statView.setText(intCount2 + " rating");
        		} else {
        			statView.setText(intCount2 + " ratings");
        		}
        	} while (c2.moveToNext());
        }
        c2.close();
        
        // Columns read here: 0 id, 1 name, 3 category id, 4 rating, 7 note, 20 price.
        Cursor c = db.getItemsSorted(intSort);
        if (c.moveToFirst()) {
            // more items
        	do {
        		strVariety = c.getString(1);
        		intTemp = c.getInt(3);
        		strNote = c.getString(7);
        		float fltRating = c.getFloat(4);
        		String strPrice = c.getString(20);
        		strDetails = "";

    	            // Get Category
                    try {
	               	 // An id missing from arrCategoryIds gives index -1, so get throws; the catch
	               	 // logs it and the row shows no category.
	               	 intIndex = arrCategoryIds.indexOf(intTemp);
	               	 if (!arrCategories.get(intIndex).equals("")) {
	               		 strDetails = strDetails + arrCategories.get(intIndex) + ". ";
	               	 }
                    } catch (Exception e) {
                    	Log.e("Main","error loading category");
                    }

                    matches.add(strVariety);
                    arrRatings.add(fltRating);
                    // With category "Scotch" and price "40", details become "Scotch.  40. " before
                    // the note; getView trims the result.
                    if (strPrice != null) {
	               	 if (!strPrice.equals("")) {
	               		try {
		                    	strDetails = strDetails + " " + strPrice + ". ";
	               		} catch (Exception e) {
	               		}
	               	 }
                    }
                    
                    // Notes over 34 characters are cut to their first 33, trimmed, and given "..".
                    // A 40-character note shows 33 characters plus "..", while a 34-character note
                    // is kept whole.
                    if (strNote.length() > 34) {
                    	strSub = strNote.substring(0, 33);
                    	strShort = strSub.trim() + "..";
                    } else {
                    	strShort = strNote;
                    }
                    strDetails = strDetails + strShort;
                    arrDetails.add(strDetails);
               	 		arrIDs.add(c.getString(0));
                    intCount++;
            	
        	} while (c.moveToNext());
        }
        c.close();
        db.close();

        // With no ratings, a single intro row is shown and arrIDs stays empty; onListItemClick
        // treats that as a tap to add a rating.
        if (matches.size() == 0) {
    		bIntro = true;
            matches.add("Keep track of your liquor tasting notes and ratings.\n\nRemember the experience of that amazing scotch, bourbon, tequila or rum.\n\nTap the Others icon on the bottom to see ratings shared by others.\n\nTap the Add button in the upper right to add your first rating.\n\n\n\n\n\n\n\n");
            arrDetails.add("");
            arrRatings.add(0.0f);
            arrIcons.add(0);
    	    statView.setText("");
    	}
	    setListAdapter(new IconicAdapter(this));
    }
    
    private void createNote() {
        Intent i = new Intent(this, ItemEdit.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, ACTIVITY_CREATE);    	
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
    	// An empty arrIDs means only the intro row is showing.
    	if (arrIDs.size() == 0) {
    		createNote();
    	} else {
    		// Position 0 is the count header, which opens the stats screen.
    		if (position == 0) {
    			// open stats
	            Intent i = new Intent(this, Stats.class);
	            startActivity(i);
    		} else {
    			// selected note
    			int index = position - 1;
    			
            	SharedPreferences.Editor editor = prefs.edit();
            	// Saves the list position (index plus one), which onResume restores.
            	editor.putInt("selectedmain", index+1);
            	editor.commit();
    			
    	        String strIndex = arrIDs.get(index);
    	        // A single-space id marks a row with no stored rating, so nothing is opened.
    	        if (!strIndex.equals(" ")) {
    	        	long lngIndex = Long.parseLong(strIndex); 
    	            Intent i = new Intent(this, ItemView.class);
    	            i.putExtra("_id", lngIndex);
    	            startActivityForResult(i, ACTIVITY_VIEW);
    	        }
    		}
    	}
     }

    private void setListeners()    {
    	TextView tab1 = (TextView) findViewById(R.id.tab1);
    	tab1.setOnClickListener(onClickListener);
        TextView tab2 = (TextView) findViewById(R.id.tab2);
        tab2.setOnClickListener(onClickListener);
        TextView tab3 = (TextView) findViewById(R.id.tab3);
        tab3.setOnClickListener(onClickListener);
        TextView tab4 = (TextView) findViewById(R.id.tab4);
        tab4.setOnClickListener(onClickListener);
            
    }

    /**
     * tab1 has no case, so tapping it does nothing on this screen.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() 
    {
        public void onClick(View v) {
           switch (v.getId()) {
	            case R.id.tab2: {
	            	Intent myIntent = new Intent(Main.this, Search.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
	            }
	            case R.id.tab3: {
	            	Intent myIntent = new Intent(Main.this, Others.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
	            }
	            case R.id.tab4: {
	            	Intent myIntent = new Intent(Main.this, Dashboard.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
	            }
	            
        	}
        	
        }
    };
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the values switched on in onOptionsItemSelected.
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
			// Home does nothing because this activity is the home list.
			case 0: { // Home
				break;
			   }
			case 1: { // Settings 
		        myIntent = new Intent(this, Settings.class);
		        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        startActivity(myIntent);
				break;
			  }
			
			case 2: { // Exit 
		        // CLEAR_TOP removes the activities above Main, and the "mode" extra makes the
		        // recreated Main finish in onCreate.
		        myIntent = new Intent(this, Main.class);
		        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        myIntent.putExtra("mode", "exit");
		        startActivity(myIntent);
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
		// Refills on every return, whatever the result code, so added, edited or deleted ratings
		// show up.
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
			details.setText(arrDetails.get(position).trim());
			
			
	        // A stored rating of -1 hides the bar instead of drawing zero stars.
	        if (arrRatings.get(position) == -1) {
	        	list_ratingbar.setVisibility(View.INVISIBLE);
	        } else {
	        	list_ratingbar.setRating(arrRatings.get(position));
	        }
	        
			icon.setImageResource(R.drawable.list);
			
			// Rows after the first whose id is a single space get the blank icon instead of the
			// list icon.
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
		intSelected = prefs.getInt("selectedmain", 0);
        // A saved position is applied only if it is within the current count (header included), so
        // a stale position from a longer list is ignored.
        if (intSelected < (getListView().getCount())) {
        	getListView().setSelection(intSelected);
        }
	
	    
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // Starts an analytics session; onStop ends it.
        FlurryAgent.onStartSession(this, ANALYTICS_KEY);
    }
    @Override
    public void onStop() {
        FlurryAgent.onEndSession(this);
    	super.onStop();
    }
}
