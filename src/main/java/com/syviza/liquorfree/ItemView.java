/*
 * Shows one saved liquor entry read from the database by row id, builds its title, detail text,
 * rating, date footer, thumbnail and keyword-targeted ad, and lets the user edit it or swipe to
 * the neighbouring entry. onCreate resolves the id, calls populateFields (which also creates
 * mDbHelper), then getPrevNext, which reuses that helper to find the previous and next ids in the
 * user's chosen sort order. A horizontal fling opens a new ItemView for one of those ids. When an
 * edit returns RESULT_OK, the fields are reloaded.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ItemView extends Activity {
	
	private static final String TAG = "ItemView";
	
	/**
	 * Row id of the shown entry; null only when neither the saved state nor the launching intent
	 * carried "_id".
	 */
	private Long mRowId;
	private DbAdapter mDbHelper;
	private RatingBar view_ratingbar;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	private ScrollView scroller;
	/**
	 * Neighbour ids filled by getPrevNext; 0 means "not found yet" while it scans, so both start
	 * at 0.
	 */
	private long mPrev = 0;
	private long mNext = 0;
	/**
	 * Set from the entry's row in populateFields and used to build the thumbnail file name.
	 */
	private String puid;
	/**
	 * Fling limits in pixels (distance) and pixels per second (velocity), checked in
	 * MyGestureDetector.onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 200;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Request code matched in onActivityResult to reload the view after an edit.
	 */
	private static final int ACTIVITY_EDIT = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.item_view);
		setListeners();
		
		view_ratingbar = (RatingBar) findViewById(R.id.view_ratingbar);
		
		// swipe on the scroller to move to the previous/next item
		scroller = (ScrollView) findViewById(R.id.ScrollView01);
		gestureDetector = new GestureDetector(new MyGestureDetector());
		// Passes every touch on the scroller to the detector so flings reach MyGestureDetector.
		scroller.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		// A saved id from onSaveInstanceState wins over the intent extra, so a recreated activity
		// keeps showing the same entry.
		mRowId = (savedInstanceState == null) ? null : savedInstanceState.getLong("_id");
		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			mRowId = extras != null ? extras.getLong("_id") : null;
		}
		// Must run before getPrevNext, because it is where mDbHelper is created.
		populateFields();
		
		ImageView view_main = (ImageView)findViewById(R.id.edit);
		TextView txtTitle = (TextView)findViewById(R.id.view_title);
        view_main.setOnClickListener(new View.OnClickListener() {
           public void onClick(View view){
              editNote();
           }
        });
		txtTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				editNote();
			}
		});
        
        // save next and prev ids
        getPrevNext();
	}
	
	/**
	 * Walks all entries in the stored sort order, keeping the id seen on the previous step, and
	 * wraps around at both ends. Example with sorted ids 5, 9, 7: for entry 9, prev is 5 and next
	 * is 7; for entry 5, prev wraps to the last id 7; for entry 7, next wraps to the first id 5.
	 */
	private void getPrevNext() {
		long lngOldId, lngCurrentId, lngFirstId = 0;
		 // get sort order
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Same "sort" preference key used to choose the order in getItemsSorted, defaulting to 0.
        int intSort = prefs.getInt("sort", 0);
		
		mDbHelper.open();
		
		Cursor c = mDbHelper.getItemsSorted(intSort);
		lngOldId = 0;
		lngCurrentId = 0;
		if (c.moveToFirst()) { 
		    do { 
		    	lngCurrentId = c.getLong(0);   // 0 is index of ID column (first)
		    	
		    	if (lngFirstId==0) {
		    		// save first if not set
		    		lngFirstId = lngCurrentId;
		    	}
		    	// Once mPrev is set the current row is the one after mRowId, so it becomes next.
		    	if ((mPrev!=0)&&(mNext==0)) {
		    		// rule applies to element right after mRowId.  save this as NEXT
		    		mNext = lngCurrentId;
		    	}
		    	// Second route to the same result: the row just after mRowId, which also covers
		    	// the first entry, where mPrev stayed 0.
		    	if (lngOldId == mRowId) {
		    		if (mNext==0) {
				    	// rule applies to element right after mRowId.  save this as NEXT
			    		mNext = lngCurrentId;
		    		}
		    	}
		    	// lngOldId is still 0 when mRowId is the first row, leaving mPrev unset for the
		    	// wrap-around below.
		    	if (lngCurrentId == mRowId) {
		    		// rule applies to mRowId.  save previous id as PREV
		    		mPrev = lngOldId;
		    	}
		    	
		    	// update for next iteration
		    	lngOldId = c.getLong(0);
		    	
		    } while (c.moveToNext()); 
		} 
		long lngLastId = lngCurrentId;
		// No row followed mRowId, so it was last; wrap to the first id.
		if (mNext == 0) {
			mNext = lngFirstId;
		}
		// mRowId was first; wrap to the last id read by the loop.
		if (mPrev == 0) {
			mPrev = lngLastId;
		}
		
	    c.close();
	    mDbHelper.close();
	}
	
	private void editNote() {
		Intent editIntent = new Intent(this, ItemEdit.class);
		editIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The edit screen receives the same "_id" key this activity reads in onCreate.
		editIntent.putExtra("_id", mRowId);
    	startActivityForResult(editIntent, ACTIVITY_EDIT);
	}
	
	/**
	 * Does nothing when mRowId is null. For each row from fetchNote it reads every column, appends
	 * category names to the title, sets up the ad, then adds only the non-empty details to the
	 * body text.
	 */
	private void populateFields() {
		if (mRowId != null) {		
			TextView txtTitle = (TextView)findViewById(R.id.view_title);
			TextView txtView = (TextView)findViewById(R.id.view_prayer);
			TextView txtFooter = (TextView)findViewById(R.id.view_footer);
			String strTitle = "";
			String strView = "";
			
			mDbHelper = new DbAdapter(this);
			mDbHelper.open();
		    Cursor note = mDbHelper.fetchNote(mRowId);
		    String strKeywords = "";
		    if (note.moveToFirst()) {
		    	do {
			    	String strName = note.getString(note.getColumnIndexOrThrow("name"));
			    	puid = note.getString(note.getColumnIndexOrThrow("puid"));
			    	long lngVarietal = note.getLong(note.getColumnIndexOrThrow("category"));
			    	float fltPrice = note.getFloat(note.getColumnIndexOrThrow("price"));
			    	float fltRating = note.getFloat(note.getColumnIndexOrThrow("rating"));
			    	float fltABV = note.getFloat(note.getColumnIndexOrThrow("abv"));
			    	String strNote = note.getString(note.getColumnIndexOrThrow("note"));
			    	// Dates are stored in seconds and read with getInt, then widened to long for
			    	// the TimeUnit conversion below.
			    	long intLastUpdate = note.getInt(note.getColumnIndexOrThrow("last_update"));
			    	long intDateCreated = note.getInt(note.getColumnIndexOrThrow("date_created"));
			    	int intAge = note.getInt(note.getColumnIndexOrThrow("int1"));
			    	String strAppearance = note.getString(note.getColumnIndexOrThrow("appearance"));
			    	String strAroma = note.getString(note.getColumnIndexOrThrow("aroma"));
			    	String strTaste = note.getString(note.getColumnIndexOrThrow("taste"));
			    	String strFeel = note.getString(note.getColumnIndexOrThrow("feel"));
			    	String strFinish = note.getString(note.getColumnIndexOrThrow("finish"));
			    	String strBalance = note.getString(note.getColumnIndexOrThrow("balance"));
			    	String strRegion = note.getString(note.getColumnIndexOrThrow("region"));
			    	String strCountry = note.getString(note.getColumnIndexOrThrow("country"));
			    	String strPurchased = note.getString(note.getColumnIndexOrThrow("purchased"));
			    	String strGrade = note.getString(note.getColumnIndexOrThrow("text2"));
			    	
			    	strTitle += strName;
			    	// load proper name from categories
			    	strKeywords = strName;
			    	CategoryDb mDbHelperCategory = new CategoryDb(this);
					mDbHelperCategory.open();
					// Every matching category row adds its name on its own title line and as an
					// extra ad keyword.
					Cursor category = mDbHelperCategory.getCategory(lngVarietal);
					if (category.moveToFirst()) { 
					    do {
					    	strTitle += "\n" + category.getString(category.getColumnIndexOrThrow("name"));
					    	strKeywords += "," + category.getString(category.getColumnIndexOrThrow("name"));
					    } while (category.moveToNext());
					}
					category.close();
					mDbHelperCategory.close();
			    
					// AdSense
					strKeywords = strKeywords.toLowerCase().trim();
					strKeywords = Common.doCensor(strKeywords.replaceAll(" - ", ",")).trim();
					strKeywords = strKeywords.replaceAll(" ", "+");
					strKeywords += ","+"liquor,reviews,ratings,alcohol,whiskey,scotch,bourbon,cognac,vodka,tequila,tasting,rate,journal";
					
					AdSenseSpec adSenseSpec = new AdSenseSpec("ca-mb-app-pub-XXXXXXXXXXXXXXXX") // Publisher ID
					                   .setCompanyName("Example Mobile Inc.")     // Company name in ad request
					                   .setAppName("Liquor (Whiskey Vodka Rum...) ")             // App name in ad request
					                   .setChannel("YOUR_CHANNEL_ID")                     // Channel ID
					                   .setKeywords(strKeywords)
					                   .setAdType(AdSenseSpec.AdType.TEXT_IMAGE)     // Text and image ads
					                   .setExpandDirection(AdSenseSpec.ExpandDirection.BOTTOM)  // Expand the ad towards the bottom of the screen when the user clicks on it.
					                   .setAdTestEnabled(false);                     // no test ads
					GoogleAdView adView = (GoogleAdView) findViewById(R.id.adview);
					adView.showAds(adSenseSpec);
			    	
			    	// build additional data
					if (!strNote.equals("")) {
						strView += "\n\n" + strNote + "\n";
					}
					// Grade is checked for null first; other text columns go straight to equals.
					try {
						
					    if ((strGrade!=null)&&(!strGrade.equals(""))) {
						    	strView += "\nGrade: " + strGrade;
					    }
					} catch (Exception e) {}
			    	if (intAge > 0) {
			    		strView += "\nAge: " + intAge + " years";
			    	}
			    	// "#.0" always shows one decimal, so 40 gives "40.0" and 0.5 gives ".5".
			    	DecimalFormat dec1 = new DecimalFormat ("#.0");
			    	
			    	if (fltABV > 0.0f) {
			    		strView += "\n" + dec1.format(fltABV) + "% ABV";
			    	}
			    	// "#,###.00" groups thousands with two decimals: 1234.5 gives "1,234.50" and 0
			    	// gives ".00".
			    	DecimalFormat dec = new DecimalFormat ("#,###.00");
			    	// Any price above -1 is shown, including zero; -1 or lower leaves the price
			    	// line out.
			    	if (fltPrice>-1) {
			    		 // get currency
			            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			            // The stored currency index picks a symbol from the currency string array,
			            // defaulting to the first entry.
			            int intCurrency = prefs.getInt("currency", 0);
			            String[] arrCurrency = this.getResources().getStringArray(R.array.currency);
			    		strView += "\nPrice: " + arrCurrency[intCurrency] + dec.format(fltPrice);
			    	}
					
					if (!strRegion.equals("")) {
			    		strView += "\nRegion: " + strRegion;
			    	}
					if (!strCountry.equals("")) {
			    		strView += "\nCountry: " + strCountry;
			    	}
					if (!strPurchased.equals("")) {
			    		strView += "\nPurchased From: " + strPurchased;
			    	}
					strView += "\n";
			    	if (!strAppearance.equals("")) {
			    		strView += "\nAppearance: " + strAppearance;
			    	}
			    	if (!strAroma.equals("")) {
			    		strView += "\nNose/Aroma: " + strAroma;
			    	}
			    	if (!strTaste.equals("")) {
			    		strView += "\nTaste/Flavor: " + strTaste;
			    	}
			    	if (!strFeel.equals("")) {
			    		strView += "\nMouthfeel: " + strFeel;
			    	}
			    	if (!strFinish.equals("")) {
			    		strView += "\nFinish: " + strFinish;
			    	}
			    	if (!strBalance.equals("")) {
			    		strView += "\nBalance: " + strBalance;
			    	}
			    	
			    	// footer with date created and last update (stored in seconds)
					String strFooter = "_________________________________________\n";
					if (intDateCreated > 0) {

						SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mma");
						Calendar calendar = Calendar.getInstance();
						// Example: a stored value of 1,000,000 seconds becomes 1,000,000,000 ms
						// before formatting with the device's local time zone.
						calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(intDateCreated));
						String date = sdf.format(calendar.getTime());
						strFooter += "Created on "+date;
					}
					if (intLastUpdate > 0) {

						SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mma");
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(intLastUpdate));
						String date = sdf.format(calendar.getTime());
						strFooter += "\nLast updated "+date;
					}
					
					// All three views are written on each pass of the row loop, so with several
					// rows the last one's text is what remains.
					txtTitle.setText(strTitle);
					view_ratingbar.setRating(fltRating);
					txtView.setText(strView);
					LinearLayout layout_main = (LinearLayout)findViewById(R.id.item_view_main);
					ImageView thumbnail = (ImageView)findViewById(R.id.thumbnail);
					
					// add this item's thumbnail
					String strExternalPath = Environment.getExternalStorageDirectory().toString()+"/Liquor/";
					String filename = strExternalPath+puid+".jpg";
					File imageFile = new File(filename);
					if (imageFile.exists()) {                  
						BitmapFactory.Options options = new BitmapFactory.Options();
						// A sample size of 1 decodes the image at full resolution.
						options.inSampleSize = 1;
						// With a photo present the layout gets the blank background; otherwise the
						// background depends on orientation below.
						layout_main.setBackgroundResource(R.drawable.blank);
						try {
							Bitmap bmp = BitmapFactory.decodeFile(filename, options);
				            thumbnail.setImageBitmap(bmp);
						} catch (Exception e) {
							FlurryAgent.onError("ItemView Error", "Error loading thumbnail.  error="+e.getMessage(), TAG);
							Log.e(TAG, "error loading thumbnail");
						}
					} else {
						LinearLayout layout = (LinearLayout)findViewById(R.id.item_view_main);
						// Only portrait and landscape change the background; any other orientation
						// leaves it as it is.
						Configuration c = this.getResources().getConfiguration(); 
						if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
							 layout.setBackgroundResource(R.drawable.background);
						} else if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
							layout.setBackgroundResource(R.drawable.blank);
						}		    
					}
			    	
					txtFooter.setText(strFooter);
					// Tapping the thumbnail opens the editor, just like the title and edit icon
					// set up in onCreate.
					thumbnail.setOnClickListener(new View.OnClickListener() {
			           public void onClick(View view){
			              editNote();
			           }
			        });
			    } while (note.moveToNext()); 
			}
		    note.close();
			mDbHelper.close();
	    }
	}
	
	// Buttons/Tabs
	private void setListeners() {
		// All four tabs share onClickListener, which tells them apart by view id.
		TextView tab1 = (TextView)findViewById(R.id.tab1);
		tab1.setOnClickListener(onClickListener);
		TextView tab2 = (TextView)findViewById(R.id.tab2);
		tab2.setOnClickListener(onClickListener);
		TextView tab3 = (TextView)findViewById(R.id.tab3);
		tab3.setOnClickListener(onClickListener);
		TextView tab4 = (TextView)findViewById(R.id.tab4);
		tab4.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			// Going Home uses CLEAR_TOP so the stacked screens above Main are removed instead of
			// adding another Main.
			case R.id.tab1:
				Intent playIntent = new Intent(ItemView.this, Main.class);
				playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(playIntent);
				break;
			case R.id.tab2:
				Intent myIntent = new Intent(ItemView.this, Search.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				break;
			case R.id.tab3:
				Intent infoIntent = new Intent(ItemView.this, Others.class);
				infoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(infoIntent);
				break;
			case R.id.tab4:
				Intent toolsIntent = new Intent(ItemView.this, Dashboard.class);
				toolsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(toolsIntent);
				break;
			}
		}
	};
	
	// Options Menu (buttons under phone)
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case 0:
			Intent startIntent = new Intent(this, Main.class);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startIntent);
			break;
		case 1:
			Intent settingsIntent = new Intent(this, Settings.class);
			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(settingsIntent);
			break;
		// Exit returns to Main with mode "exit" and CLEAR_TOP and also finishes this activity.
		case 2:
			Intent exitIntent = new Intent(this, Main.class);
			exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			exitIntent.putExtra("mode", "exit");
			startActivity(exitIntent);
			finish();
			break;
		// Unknown items return false so the platform can handle them.
		default:
			result = false;
		}

		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
		    
	    case ACTIVITY_EDIT:
	        // A cancelled edit leaves the shown fields untouched; mPrev and mNext are not
	        // recomputed.
	        if (resultCode == RESULT_OK) {
	        	populateFields();
	        }
	        break;
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Starts an analytics session for each visible period; onStop ends it, so the two calls
		// must stay paired.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Restored in onCreate.
	    outState.putLong("_id", mRowId);
	}
	
	/**
	 * Detects horizontal flings and opens a new ItemView for the neighbour id found in
	 * getPrevNext.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY) {
			try {
				// A fling that drifts more than 200 px vertically is treated as scrolling, not a
				// swipe.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;

				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					
					// Example: a fling from x=400 to x=250 covers 150 px (over 120) and, at more
					// than 200 px/s, opens the next entry.
					Intent intent = new Intent();
			        intent.setClass(getBaseContext(), ItemView.class);
			        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			        intent.putExtra("_id", mNext);
					startActivity(intent);
					
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// left to right swipe
					Intent intent = new Intent();
			        intent.setClass(getBaseContext(), ItemView.class);
			        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			        intent.putExtra("_id", mPrev);
					startActivity(intent);
				}
			} catch (Exception e) {
			}
			// Always returns false, even after starting a new screen.
			return false;
		}
	}

}
