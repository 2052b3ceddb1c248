/*
 * Presents a CSV export screen for the liquor ratings. Checkboxes pick which columns to include,
 * and a spinner picks the delimiter, starting from the "delimiter" preference. In the shown code,
 * the email and save buttons only open a dialog saying the export needs the full version.
 * exportString builds the text from the ratings database, then appends a fixed-column wish list
 * from WishDb. SaveCSV and SendEmail run exportString on a background thread and leave the result
 * in the shared strExport field; on the main thread they either write it to a timestamped file on
 * external storage or hand it to a mail chooser. The tabs and the options menu move to other
 * screens.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Activity holding the export UI; the two AsyncTask inner classes read and write its fields.
 */
public class Csv extends Activity {

	/**
	 * Read by both tasks in onPostExecute, which do their follow-up work only while this dialog is
	 * showing.
	 */
	ProgressDialog myProgressDialog;
	/**
	 * Shows the saved file path, or the storage error, after a save.
	 */
	TextView status;
	/**
	 * Carries the export text from a task's doInBackground to its onPostExecute on the main
	 * thread.
	 */
	String strExport = "";
	/**
	 * Set true only after the file is written; the finally block in SaveCSV reports a storage
	 * error whenever it is false.
	 */
	boolean bSuccess = false;
	
	/**
	 * Each checkbox adds one column to the header and the matching field to every ratings row.
	 */
	CheckBox chkName, chkCategory, chkRating, chkNote, chkBarcode;
    CheckBox chkAppearance, chkAroma, chkTaste, chkFeel, chkFinish, chkBalance;
    CheckBox chkABV, chkPrice, chkRegion, chkCountry, chkPurchased, chkGrade, chkAge;
    
	/**
	 * Spinner positions index R.array.delimiters, and the entry at the selected position is used
	 * as the delimiter text itself.
	 */
	private Spinner chcDelimiter;
	private SharedPreferences prefs;
	/**
	 * Kept as a field so onPause, onDestroy and the dialog's own button can dismiss it.
	 */
	private AlertDialog myAlertDialog = null;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since a window feature cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.csv);
        // Called after setContentView because it looks up the tab views in the inflated layout.
        setListeners();
        
        status = (TextView) findViewById(R.id.status);
	    
        chkName = (CheckBox) findViewById(R.id.chk_name);
	    chkCategory = (CheckBox) findViewById(R.id.chk_category);
	    chkRating = (CheckBox) findViewById(R.id.chk_rating);
	    chkNote = (CheckBox) findViewById(R.id.chk_note);
	    chkBarcode = (CheckBox) findViewById(R.id.chk_barcode);
	    
	    chkAppearance = (CheckBox) findViewById(R.id.chk_appearance);
	    chkAroma = (CheckBox) findViewById(R.id.chk_aroma);
	    chkTaste = (CheckBox) findViewById(R.id.chk_taste);
	    chkFeel = (CheckBox) findViewById(R.id.chk_feel);
	    chkFinish = (CheckBox) findViewById(R.id.chk_finish);
	    chkBalance = (CheckBox) findViewById(R.id.chk_balance);
	    
	    chkABV = (CheckBox) findViewById(R.id.chk_abv);
	    chkPrice = (CheckBox) findViewById(R.id.chk_price);
	    chkRegion = (CheckBox) findViewById(R.id.chk_region);
	    chkCountry = (CheckBox) findViewById(R.id.chk_country);
	    chkPurchased = (CheckBox) findViewById(R.id.chk_purchased);
	    chkGrade = (CheckBox) findViewById(R.id.chk_grade);
	    chkAge = (CheckBox) findViewById(R.id.chk_age);
	    
	    //always have the name column
	    chkName.setEnabled(false);
	    
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    // A default of 0 selects the first delimiter when no preference is stored.
	    int intDelimiter = prefs.getInt("delimiter", 0);
	    
	    chcDelimiter = (Spinner) findViewById(R.id.delimiter);
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.delimiters, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    chcDelimiter.setAdapter(adapter);
	    // Restores the saved choice; exportString reads the spinner's position, not the
	    // preference.
	    chcDelimiter.setSelection(intDelimiter);
	    
	    Button emailButton = (Button) findViewById(R.id.btn_email);
	    Button saveButton = (Button) findViewById(R.id.btn_save);
	    // Both buttons open the upgrade dialog instead of exporting.
	    emailButton.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View view) {
	    	  showUpgrade();      	 
	      }
	   });
	    saveButton.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View view) {
		    	  showUpgrade();		    	  
		      }
		   });
	}
	
    private void showUpgrade()
	{        	
    	// A new dialog is built on each call, and the field is overwritten with it.
    	myAlertDialog = new AlertDialog.Builder(this).create();
    	myAlertDialog.setIcon(R.drawable.dialog);             	
    	myAlertDialog.setTitle("Not Available in Free Version");        
		myAlertDialog.setMessage("CSV Export is not available in the free version of this app.\n\n" +
				"Please purchase the Full Version to use CSV Export. (plus no ads!)\n\n" +
				"Note: To copy your ratings from this free version go to \n" +
				"Tools->Backup to Server and export your liquor data.\n\n" +
				"Then open the Full Version and go to Tools->Restore from Server to retrieve your ratings.");		
		myAlertDialog.setButton("No Thanks", new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int whichButton) {
				// "No Thanks" closes the dialog only if it is still showing.
				if (myAlertDialog.isShowing())
    		   		myAlertDialog.dismiss();
			}
		});
		myAlertDialog.setButton2("More Info", new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
			   // Opens the store listing through a market: URI; with no app to handle it,
			   // startActivity throws ActivityNotFoundException.
			   Intent intent = new Intent(Intent.ACTION_VIEW);
			   intent.setData(Uri.parse("market://details?id=com.example.liquorplus"));
			   startActivity(intent);
			}
		});
		myAlertDialog.show();
    }
	
	/**
	 * Builds the whole export as one string: a header line, then one line per rating, then (only
	 * if wish-list rows exist) a blank line, a "WISH LIST" line, its header and its rows. The type
	 * "email" only adds instructions ahead of the header. Both databases are opened and closed
	 * inside this method.
	 */
	private String exportString (String type)
	{		
		DbAdapter db = new DbAdapter(this); 
		db.open();
		Cursor c = db.getItemsAsc();
		int intCount = 1;
		String strBody = "";
		String [] arrCategories = getResources().getStringArray(R.array.categories);
		String [] arrDelimiters = getResources().getStringArray(R.array.delimiters);
		String strHeader;
		
		// For email, the header starts with instructions so the recipient can build the .csv by
		// hand; the column names still begin with "name" on their own line.
		if (type.equals("email"))
			strHeader = "Copy the following info into a text file with a .csv file extension.\n=============\n\nname";
		else
			strHeader = "name";
		// The delimiter comes from the spinner's current position, so it follows the on-screen
		// choice even when the preference was not updated.
		int intDelimiter = chcDelimiter.getSelectedItemPosition();
		String strDelimiter = arrDelimiters[intDelimiter];

	    // Header order must match the order in which fields are appended to each row below, or the
	    // columns shift. For example, with category and rating checked and a comma delimiter, the
	    // header is name,category,rating.
	    if (chkCategory.isChecked()) strHeader += strDelimiter + "category";
	    if (chkRating.isChecked()) strHeader += strDelimiter + "rating";
	    if (chkNote.isChecked()) strHeader += strDelimiter + "note";
	    if (chkBarcode.isChecked()) strHeader += strDelimiter + "barcode";
	    if (chkGrade.isChecked()) strHeader += strDelimiter + "grade";
	    if (chkAge.isChecked()) strHeader += strDelimiter + "age";
	    if (chkABV.isChecked()) strHeader += strDelimiter + "abv";
	    if (chkPrice.isChecked()) strHeader += strDelimiter + "price";
	    if (chkRegion.isChecked()) strHeader += strDelimiter + "region";
	    if (chkCountry.isChecked()) strHeader += strDelimiter + "country";
	    if (chkPurchased.isChecked()) strHeader += strDelimiter + "purchased_from";
	    if (chkAppearance.isChecked()) strHeader += strDelimiter + "appearance";
	    if (chkAroma.isChecked()) strHeader += strDelimiter + "nose/aroma";
	    if (chkTaste.isChecked()) strHeader += strDelimiter + "taste/flavor";
	    if (chkFeel.isChecked()) strHeader += strDelimiter + "mouthfeel";
	    if (chkFinish.isChecked()) strHeader += strDelimiter + "finish";
	    if (chkBalance.isChecked()) strHeader += strDelimiter + "balance";
	    
		// moveToFirst returns false on an empty table, which leaves only the header line.
		if (c.moveToFirst())
        {
			//Loop through all entries in database
            do {                	
            	// These are fixed column positions, so they must match the column order of the
            	// cursor that getItemsAsc returns. Positions 2, 5 and 6 are not exported.
            	String strName = c.getString(1);
            	int intCategory = c.getInt(3);
            	float fltRating = c.getFloat(4);
            	String strNote = c.getString(7);
            	String strBarcode  = c.getString(8);
            	String strAppearance = c.getString(9);
            	String strAroma = c.getString(10);
            	String strTaste = c.getString(11);
            	String strFeel = c.getString(12);
            	String strFinish = c.getString(13);
            	String strBalance = c.getString(14);
            	float fltABV = c.getFloat(15);
            	float fltPrice = c.getFloat(16);
            	String strRegion = c.getString(17);
            	String strCountry = c.getString(18);
            	String strPurchased = c.getString(19);
            	String strGrade = c.getString(20);
            	int intAge = c.getInt(21);

        		// The name is always quoted and always first, whatever the checkboxes say.
        		strBody += "\"" + strName + "\"";
        		if (chkCategory.isChecked())
        		{
        			// An out-of-range index, such as -1, throws ArrayIndexOutOfBoundsException and
        			// is caught, so an empty quoted field is written instead.
        			try {
	        			if (arrCategories[intCategory].equals(""))
	        				strBody += strDelimiter + "\"\"";
	        			else
	        				strBody += strDelimiter + "\"" + arrCategories[intCategory] + "\"";
        			}catch (Exception e){
	        			strBody += strDelimiter + "\"\"";
        			}        			
        		}
        		// The rating is written unquoted in Java float form, so 3.5 gives 3.5 and 4 gives
        		// 4.0.
        		if (chkRating.isChecked())
        			strBody += strDelimiter + fltRating;
        		if (chkNote.isChecked())
        		{
        			if (!strNote.equals("")) 
        				strBody += strDelimiter + "\"" + strNote + "\"";
        			else
        				strBody += strDelimiter + "\"\"";        			
        		}
        		if (chkBarcode.isChecked())
        		{
        			// A present barcode is left unquoted; null and empty both become an empty
        			// quoted field.
        			if (strBarcode == null)
        				strBody += strDelimiter + "\"\"";
        			else if (!strBarcode.equals(""))
        				strBody += strDelimiter +  strBarcode;
        			else
        				strBody += strDelimiter + "\"\"";        			
        		}
        		if (chkGrade.isChecked())
        		{
        			// Null and empty text both write an empty quoted field, which keeps each row's
        			// column count equal to the header's.
        			if (strGrade == null)
        				strBody += strDelimiter + "\"\"";
        			else if (!strGrade.equals(""))
        				strBody += strDelimiter + "\"" + strGrade + "\"";
        			else
        				strBody += strDelimiter + "\"\"";        			
        		}
        		if (chkAge.isChecked())
        		{
        			// -1 is written as 0; any other value is written as-is.
        			if (intAge == -1)
        				strBody += strDelimiter + "0";        			
        			else
        				strBody += strDelimiter + intAge;        			
        		}
        		if (chkABV.isChecked())
        		{
        			// Any negative value is written as 0.
        			if (fltABV < 0)
        				strBody += strDelimiter + "0";
        			else
        			{
        				// #.00 always prints two decimals and drops a zero integer part: 40.5
        				// gives 40.50 and 0.5 gives .50.
        				DecimalFormat dec2 = new DecimalFormat("#.00");
        				strBody += strDelimiter + dec2.format(fltABV);
        			}
        		}
        		if (chkPrice.isChecked())
        		{
        			// Same rule as ABV: a negative price becomes 0, and 12 gives 12.00.
        			if (fltPrice < 0)
        				strBody += strDelimiter + "0";
        			else
        			{
        				DecimalFormat dec2 = new DecimalFormat("#.00");
        				strBody += strDelimiter + dec2.format(fltPrice);
        			}
        		}
        		// Region, country, purchased-from and the tasting fields below all follow the same
        		// rule: non-empty text is quoted, and null or empty becomes an empty quoted field.
        		if (chkRegion.isChecked())
        		{
        			if (strRegion == null)    				
        				strBody += strDelimiter + "\"\"";
        			else if (!strRegion.equals(""))        			
        				strBody += strDelimiter + "\"" + strRegion + "\"";
        			else        			
        				strBody += strDelimiter + "\"\"";        			
        		}
        		if (chkCountry.isChecked())
        		{
        			if (strCountry == null)         				
        				strBody += strDelimiter + "\"\"";
        			else if (!strCountry.equals(""))        			
        				strBody += strDelimiter + "\"" + strCountry + "\"";
        			else        			
        				strBody += strDelimiter + "\"\"";        			
        		}
        		if (chkPurchased.isChecked())
        		{
        			if (strPurchased == null)        				
        				strBody += strDelimiter + "\"\"";
        			else if (!strPurchased.equals(""))        			
        				strBody += strDelimiter + "\"" + strPurchased + "\"";
        			else        			
        				strBody += strDelimiter + "\"\"";        			
        		}
        		if (chkAppearance.isChecked())
        		{
        			if (strAppearance == null)        				
        				strBody += strDelimiter + "\"\"";
        			else if (!strAppearance.equals(""))        			
        				strBody += strDelimiter + "\"" + strAppearance + "\"";
        			else        			
        				strBody += strDelimiter + "\"\"";        			
        		}
        		if (chkAroma.isChecked())
        		{
        			if (strAroma == null) 
        				strBody += strDelimiter + "\"\"";
        			else if (!strAroma.equals(""))
        				strBody += strDelimiter + "\"" + strAroma + "\"";        			
        			else
        				strBody += strDelimiter + "\"\"";        			
        		}
        		if (chkTaste.isChecked())
        		{
        			if (strTaste == null) 
        				strBody += strDelimiter + "\"\"";
        			else if (!strTaste.equals(""))
        				strBody += strDelimiter + "\"" + strTaste + "\"";        			
        			else
        				strBody += strDelimiter + "\"\"";        			
        		}
        		if (chkFeel.isChecked())
        		{
        			if (strFeel == null) 
        				strBody += strDelimiter + "\"\"";
        			else if (!strFeel.equals(""))
        				strBody += strDelimiter + "\"" + strFeel + "\"";        			
        			else
        				strBody += strDelimiter + "\"\"";        			
        		}
        		if (chkFinish.isChecked())
        		{
        			if (strFinish == null) 
        				strBody += strDelimiter + "\"\"";
        			else if (!strFinish.equals(""))
        				strBody += strDelimiter + "\"" + strFinish + "\"";        			
        			else
        				strBody += strDelimiter + "\"\"";        			
        		}
        		if (chkBalance.isChecked())
        		{
        			if (strBalance == null) 
        				strBody += strDelimiter + "\"\"";
        			else if (!strBalance.equals(""))
        				strBody += strDelimiter + "\"" + strBalance + "\"";        			
        			else
        				strBody += strDelimiter + "\"\"";        			
        		}        		
        		
        		// Each rating ends its own line.
        		strBody += "\n";            	
            	
            	intCount++;
	        } while (c.moveToNext());	            	            
        }
		// Both are closed before the wish-list database is opened.
		c.close();
		db.close();

		// The header is prepended after the loop, so it comes first even though the rows were
		// built first.
		strBody = strHeader + "\n" + strBody;
		
		//add the wishlist items
		WishDb dbWish = new WishDb(this);
		dbWish.open();

		Cursor count = dbWish.getCount();
		count.close();

		Cursor cWish = dbWish.getItemsAsc();
		String strWish = "";
		// The wish-list columns are fixed and ignore the checkboxes; they use the same delimiter
		// as the ratings.
		strHeader = "WISH LIST\nname" + strDelimiter + "type" + strDelimiter + "rating" + strDelimiter + "note" + strDelimiter + "barcode";
		
		if (cWish.moveToFirst())
        {
			//Loop through all entries in database
            do {                	
            	// These are the same fixed positions as in the ratings loop, applied to the WishDb
            	// cursor.
            	String strName = cWish.getString(1);
            	int intCategory = cWish.getInt(3);
            	float fltRating = cWish.getFloat(4);
            	String strNote = cWish.getString(7);
            	String strBarcode  = cWish.getString(8);
            	
            	strWish += "\"" + strName + "\"";
            	// -1 writes an empty category; any other value indexes arrCategories directly.
            	if (intCategory == -1)
            		strWish += strDelimiter + "\"\"";
            	else
            	{
	            	if (arrCategories[intCategory].equals(""))
	            		strWish += strDelimiter + "\"\"";
	            	else
	            		strWish += strDelimiter + "\"" + arrCategories[intCategory] + "\"";
            	}
        		// All five wish columns are written for every row, with the rating unquoted.
        		strWish += strDelimiter + fltRating;
        		if (!strNote.equals("")) 
        			strWish += strDelimiter + "\"" + strNote + "\"";
        		else
        			strWish += strDelimiter + "\"\"";
        		// Unlike in the ratings export, a non-empty barcode is quoted here.
        		if (strBarcode == null)
        			strWish += strDelimiter + "\"\"";
        		else if (!strBarcode.equals(""))
        			strWish += strDelimiter + "\"" + strBarcode + "\"";
        		else
        			strWish += strDelimiter + "\"\"";        		        		      		        		        		            	
        		strWish += "\n";
            	
	        } while (cWish.moveToNext());	            	            
        }
		cWish.close();
		dbWish.close();
		
		// With no wish rows, the wish-list heading is left out entirely.
		if (!strWish.equals(""))
			strBody += "\n" + strHeader + "\n" + strWish;
								
		return strBody;		
	}
	
	/**
	 * Registers one shared listener on the four tab views; the listener dispatches by view id.
	 */
	private void setListeners()
	{
	  	// Tabs
	    
	    TextView tab1 = (TextView)findViewById(R.id.tab1);
	    tab1.setOnClickListener(onClickListener);
	 
	    TextView tab2 = (TextView)findViewById(R.id.tab2);
	    tab2.setOnClickListener(onClickListener);
	 
	    TextView tab3 = (TextView)findViewById(R.id.tab3);
	    tab3.setOnClickListener(onClickListener);
	    
	    TextView tab4 = (TextView)findViewById(R.id.tab4);
	    tab4.setOnClickListener(onClickListener);
	}
	
	//On Click Listener for Tabs
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {	        	        	
    		// NO_ANIMATION suppresses the transition. Only tab1 adds CLEAR_TOP, so if Main is
    		// already in the task, the activities above it, this one included, are finished; the
    		// other tabs start a new activity on top of this one.
    		switch(v.getId())
    		{
    			case R.id.tab1:    				
    				Intent intent1 = new Intent(Csv.this, Main.class);    				
    				intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent1);
    				break;
    			case R.id.tab2:
    				Intent intent2 = new Intent(Csv.this, Search.class);
    				intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    				startActivity(intent2);
    				break;                  				
    			case R.id.tab3:
    				Intent intent3 = new Intent(Csv.this, Others.class);
    				intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent3);
                    break;
    			case R.id.tab4:
    				Intent intent4 = new Intent(Csv.this, Dashboard.class);
    				intent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent4);
                    break;                    
    		}
        }						
    };

  //Add Menu
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 0, 1 and 2 are the values that onOptionsItemSelected switches on.
    	menu.add(0, 0, 0, "Home");    	
    	menu.add(0, 1, 0, "Settings");
    	menu.add(0, 2, 0, "Exit");    	
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Returning false for any other id leaves the item to the default handling.
        switch (item.getItemId()) 
        {
        	case 0:
        		Intent intent1 = new Intent(this, Main.class);
        		intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        		intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intent1);	            			
            break;
        	case 1:
        		Intent intent4 = new Intent(this, Settings.class);
        		intent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        		startActivity(intent4);	            			
            break;
        	case 2:
        		// Exit returns to Main with CLEAR_TOP and a "mode" extra of "exit", then finishes
        		// this activity.
        		Intent intent2 = new Intent(this, Main.class);
        		intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			intent2.putExtra("mode", "exit");
    			startActivity(intent2);
    			finish();
            break;            
            default:
                result = false;
            break;
        }
        return result;
    }    
    
	@Override
	public void onStart()
	{
	    super.onStart();
	    // The analytics session opened here is closed in onStop, so it matches the time the screen
	    // is visible.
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
	    // Dismissed here so the dialog's window is not left attached to an activity that is going
	    // away.
	    if ((myAlertDialog != null) && (myAlertDialog.isShowing()))
		   myAlertDialog.dismiss();
	}
	
	@Override
    public void onDestroy() {    	
    	super.onDestroy();
    	// Repeats the onPause check; nothing is done when no dialog is showing.
    	if ((myAlertDialog != null) && (myAlertDialog.isShowing()))
 		   myAlertDialog.dismiss();
    }

		
	/**
	 * Background save: doInBackground builds the export, and onPostExecute writes it to external
	 * storage and reports the outcome in status.
	 */
	public class SaveCSV extends AsyncTask<String, Void, String> 
	{
	    @Override
	    protected String doInBackground(String... params) 
	    {
	    	// The result travels through strExport, not the return value, so onPostExecute always
	    	// receives null.
	    	strExport = exportString("save");
	        return null;
	    }
	 
	    @Override
	    protected void onPostExecute(String result) 
	    {
	        super.onPostExecute(result);            
	        // All file writing sits inside this check, so nothing is saved unless the progress
	        // dialog is still showing.
	        if (myProgressDialog.isShowing())
	        {
	        	//Dismiss the Progress Dialog
	        	try {
	        		// Errors from dismissing are swallowed so the save still goes ahead.
	        		myProgressDialog.dismiss();
	            }catch (Exception e){
	            }
	        try {
			//create the directory
	            String filename = Environment.getExternalStorageDirectory().toString() + "/Liquor/";
		        File sdDirectory = new File(filename + "export");		       
		        if (!sdDirectory.exists()) sdDirectory.mkdirs();	        		               	
		        Calendar cal = Calendar.getInstance();
		        // The name holds only the time of day, e.g. 14:05:09 gives liquors140509.csv;
		        // FileWriter replaces any existing file with that name.
		        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
		        String filepart1 = sdf.format(cal.getTime());
		        filename = "liquors" + filepart1 + ".csv";
		        
		        // When the directory is not writable, nothing is written, and the finally block
		        // decides what status shows from bSuccess.
		        if(sdDirectory.canWrite()){	        	
		        	File exportFile = new File(sdDirectory, filename);
					FileWriter fileWriter = new FileWriter(exportFile);		        			        
					BufferedWriter out = new BufferedWriter(fileWriter);		        	
					out.write(strExport);
					// close flushes the buffered text to the file before success is recorded.
					out.close();
					bSuccess = true;			        
		        }
		        if (bSuccess)
		        	status.setText("CSV file saved to\n"+ sdDirectory.toString() + "/" + filename);
	        } catch (IOException e) {
	        	status.setText("There was a problem saving to the SD Card: " + e.getMessage());
	        	FlurryAgent.onError("CSV Error", "Error exporting:" + e.getMessage(), "CSV");
	        	bSuccess = false;
	        } catch (Exception e) {
	        	status.setText("There was a problem saving to the SD Card: " + e.getMessage());
	        	FlurryAgent.onError("CSV Error", "Error exporting:" + e.getMessage(), "CSV");
	        	bSuccess = false;
	        } finally {
	        	// This also runs after either catch, so a failed save ends by showing the storage
	        	// directory and state, replacing the exception message set above.
	        	if (!bSuccess)
	        	{
	        		String strError = "";
	        		strError += "Unable to access SD Card\n" +
	        		"getExternalStorageDirectory=" + Environment.getExternalStorageDirectory() + "\n" +
	        		"getExternalStorageState=" + Environment.getExternalStorageState();	        		
	        		status.setText(strError);
	        		FlurryAgent.onError("CSV Error", "Error exporting:" + strError, "CSV");
	        	}
	        }
	      }		    
	    }	 
	    @Override
	    protected void onPreExecute() 
	    {
	        super.onPreExecute();	        
	    }	 	        
	    @Override
	    protected void onProgressUpdate(Void... values) 
	    {
	        super.onProgressUpdate(values);	        
	    }	 
	    
	}
	
	/**
	 * Email path: builds the export with the instructions header and offers it to a mail app.
	 */
	public class SendEmail extends AsyncTask<String, Void, String> 
	{
	    @Override
	    protected String doInBackground(String... params) 
	    {
	    	// Uses the same hand-off through strExport as SaveCSV.
	    	strExport = exportString("email");        	      
	        return null;
	    }
	 
	    @Override
	    protected void onPostExecute(String result) 
	    {
	        super.onPostExecute(result);                    	        	        		              
	        //Dismiss the Progress Dialog
	        if (myProgressDialog.isShowing())
	        {
	        	
	        	try {
	        		myProgressDialog.dismiss();
	            }catch (Exception e){
	            }
				// The export goes in the message body as plain text, not as an attachment;
				// createChooser lets the user pick which app sends it.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "My Liquor Ratings");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strExport);
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	        }
	    }
	}	
}
