/*
 * Runs the search screen, which takes a text query and a category from a spinner and opens either
 * a local search or an online search, or opens the local search from a scanned barcode. onCreate
 * builds the screen, wires the buttons and tabs, and fills the spinner from a cursor taken from
 * CategoryDb. The adapter keeps that cursor for the life of the activity, and onDestroy closes it.
 * The single alert dialog field is shared by both click handlers and is dismissed again in onPause
 * and onDestroy.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;

/**
 *  Search screen.
 */
public class Search extends Activity 
{
	/**
	 * Holds the most recently built validation alert, so the lifecycle methods can dismiss it if
	 * it is still showing when the activity pauses or is destroyed.
	 */
	private AlertDialog myAlertDialog=null;  // alert message box
	protected static RadioGroup mRadioGroup;
	/**
	 * Keeps the spinner's cursor reachable after onCreate, so onDestroy can close it through
	 * getCursor().
	 */
	private SimpleCursorAdapter adapterCategory;
	private Spinner chcCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because the platform rejects
		// window features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		
		/* show ads */
		AdSenseSpec adSenseSpec = new AdSenseSpec("YOUR_ADSENSE_CLIENT_ID").setCompanyName("Sample Apps Ltd.").
				setAppName("Liquor (Whiskey Vodka Rum...) ").setChannel("YOUR_ADSENSE_CHANNEL").
				setKeywords("liquor,reviews,ratings,alcohol,whiskey,scotch,bourbon,cognac,vodka,tequila,tasting,rate,journal").
				setAdType(AdSenseSpec.AdType.TEXT_IMAGE).
				setExpandDirection(AdSenseSpec.ExpandDirection.BOTTOM).
				setAdTestEnabled(false);
		GoogleAdView adView = (GoogleAdView) findViewById(R.id.adview);
		adView.showAds(adSenseSpec);
		
        /* set listeners */
        setListeners(); 
		
		// add listeners for search menu
        Button btnSearch = (Button) findViewById(R.id.btnSearch);
        Button btnSearchOnline = (Button) findViewById(R.id.btnSearchOnline);
        ImageButton btnBarcode = (ImageButton) findViewById(R.id.barcode);

        // [search] button
        btnSearch.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
        		clickSearch();
        	}
        });
        
        // [search online] button
        btnSearchOnline.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
        		clickSearchOnline();
        	}
        });
        
        // [barcode] button
        btnBarcode.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
    			// The scan result comes back through onActivityResult under
    			// IntentIntegrator.REQUEST_CODE.
    			IntentIntegrator.initiateScan(Search.this);
        	}
        });
		
		/* Initialize category spinner */
		chcCategory = (Spinner) findViewById(R.id.category);
	
		CategoryDb db = new CategoryDb(this);
		db.open();
		Cursor cur = db.getDropdown();
		String[] columns = new String[] {"name"};
		int[] to = new int[] {android.R.id.text1};
		// SimpleCursorAdapter shows the "name" column in each spinner row, and the row's id comes
		// from the cursor's _id column, which clickSearch reads as the category.
		adapterCategory = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cur, columns, to);
		adapterCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcCategory.setAdapter(adapterCategory);
		
		// The adapter keeps the cursor from getDropdown after the database helper is closed, and
		// that cursor is closed only in onDestroy.
		db.close();
	}
	
	/**
	 * Barcode result
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// Only the barcode request code is handled, and any other request code is ignored.
		switch(requestCode)
		{
		 	// barcode scan request
		 	case IntentIntegrator.REQUEST_CODE:
		 	{
		 		if (resultCode != RESULT_CANCELED) 
		 		{
		 			// A null result means the returned intent was not recognised as a scan, so
		 			// nothing is started.
		 			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		 			if (scanResult != null) 
		 			{
		 				String strBarcode = scanResult.getContents();
		 				Intent myIntent = new Intent(Search.this, MySearch.class);				
		 				// The scanned text goes to MySearch under "barcode" rather than "search",
		 				// so MySearch receives a different extra from the one sent by clickSearch.
		 				myIntent.putExtra("barcode", strBarcode);
		 				startActivity(myIntent);
		 			}
		 		}
		 		break;
		 	}
		}
	}

	/**
	 * Search clicked
	 */
    private void clickSearch()
    {
    	EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
    	String strSearch = txtSearch.getText().toString().trim();
    	// Uses the selected row's database id, cast from long to int, so id 0 counts as "no
    	// category". For example, an empty box with a row of id 0 selected shows the alert, while
    	// an empty box with a row of id 3 selected searches with category "3".
    	int intCategory = (int) chcCategory.getSelectedItemId();

    	// error check for search text
    	if (strSearch.equals("") && (intCategory == 0))
    	{
    		myAlertDialog = new AlertDialog.Builder(Search.this).create();
        	myAlertDialog.setIcon(R.drawable.dialog);
        	myAlertDialog.setTitle("Search Ratings");
        	myAlertDialog.setMessage("Please enter something");

    		myAlertDialog.setButton("OK", new DialogInterface.OnClickListener() 
    		{
      			public void onClick(DialogInterface dialog, int which) 
      			{
      				// The isShowing check keeps the OK handler from dismissing a dialog that is
      				// already gone.
      				if (myAlertDialog.isShowing()) myAlertDialog.dismiss();
      			}
    		});
    		myAlertDialog.show();
    	}
    	
    	// search my collection
    	else
    	{
			Intent myIntent = new Intent(Search.this, MySearch.class);				
			myIntent.putExtra("search", strSearch);
			// The category is sent as a decimal string, for example id 3 becomes "3".
			myIntent.putExtra("category", Integer.toString(intCategory));
			startActivity(myIntent);
     	}
	}
    
	/**
	 * Search online clicked
	 */
    private void clickSearchOnline()
    {
    	EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
    	String strSearch = txtSearch.getText().toString().trim();
    	// Unlike clickSearch, this uses the spinner position, so the check passes for any row but
    	// the first, and the position, not the row id, is what OnlineSearch receives.
    	int intCategory = chcCategory.getSelectedItemPosition();
    	
    	// error check for search text
    	if (strSearch.equals("") && (intCategory == 0))
    	{
    		// Replaces any earlier alert in the shared field, so only the newest one is dismissed
    		// by onPause or onDestroy.
    		myAlertDialog = new AlertDialog.Builder(Search.this).create();
        	myAlertDialog.setIcon(R.drawable.dialog);
        	myAlertDialog.setTitle("Search Liquors");
        	myAlertDialog.setMessage("Please enter something");

    		myAlertDialog.setButton("OK", new DialogInterface.OnClickListener() 
    		{
      			public void onClick(DialogInterface dialog, int which) 
      			{
      				if (myAlertDialog.isShowing()) myAlertDialog.dismiss();
      			}
    		});
    		myAlertDialog.show();
    	}
    	
    	else
    	{
			Intent myIntent = new Intent(Search.this, OnlineSearch.class);				
			myIntent.putExtra("search", strSearch);
			myIntent.putExtra("category", Integer.toString(intCategory));
			startActivity(myIntent);
     	}
	}

    /** 
     * Listener for all tab buttons. 
     */
	private OnClickListener onClickListener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			// Tab ids are matched against the layout ids set in setListeners, and ids with no case
			// fall to default and do nothing.
			switch (v.getId()) 
			{
				case R.id.tab1: 
					Intent playIntent = new Intent(Search.this, Main.class);
					playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// CLEAR_TOP brings an existing Main forward and removes the activities stacked
					// above it, instead of adding another copy of Main.
					playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(playIntent);					
					break;
	
				case R.id.tab3: 
					Intent infoIntent = new Intent(Search.this, Others.class);
					infoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(infoIntent);
					break;
	
				case R.id.tab4: 
					Intent myIntent = new Intent(Search.this, Dashboard.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(myIntent);					
					break;
	
				default: 
					break;
			}
		}
	};

    /** 
     * Set button listeners. 
     */
    private void setListeners() 
    {
    	// tab1 
        TextView tab1 = (TextView) findViewById(R.id.tab1);
        tab1.setOnClickListener(onClickListener);         
        
        // tab2 
		TextView tab2 = (TextView) findViewById(R.id.tab2);
        tab2.setOnClickListener(onClickListener);   
        
        // tab3 
        TextView tab3 = (TextView) findViewById(R.id.tab3);
        tab3.setOnClickListener(onClickListener);         
        
        // tab4 
        TextView tab4 = (TextView) findViewById(R.id.tab4);
        tab4.setOnClickListener(onClickListener);                  
    }
    
    /** 
     * Create menu. 
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // The item ids 0, 1 and 2 given here are the values that onOptionsItemSelected switches
        // on.
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");     
        menu.add(0, 2, 0, "Exit");
        return true;
    }

    /**
     * Menu options.
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Stays false for any id the switch does not handle, which lets the framework process the
		// item instead.
		boolean bResult=false;
		
		switch (item.getItemId()) 
		{
			// Home
			case 0: 
				Intent homeIntent = new Intent(Search.this, Main.class);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(homeIntent);					
				bResult = true;
				break;
				
			// Settings
			case 1: 
				Intent settingsIntent = new Intent(Search.this, Settings.class);
				settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(settingsIntent);					
				bResult = true;
				break;
			
			// Exit 
			case 2: 
				Intent exitIntent = new Intent(Search.this, Main.class);
				exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Main receives mode "exit" on top of the cleared stack, and this activity
				// finishes itself as well.
				exitIntent.putExtra("mode", "exit");
				startActivity(exitIntent);					
				finish();
				bResult = true;
				break;
		}
		return bResult;
	}
	
    /**
     * Flurry analytics
     */
	@Override
	public void onStart() 
	{
		super.onStart();
		// The session starts after super.onStart() and is ended in onStop before super.onStop(),
		// so each start is paired with one end.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * Flurry analytics
	 */
	@Override
	public void onStop() 
	{
	    FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// Dismissing here means no dialog is left attached to the window while the activity is in
		// the background.
		if ((myAlertDialog != null) && (myAlertDialog.isShowing()))
		{
			myAlertDialog.dismiss();
		}
	}
	
	/**
	 * destroy properties
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Closes the cursor the adapter has held since onCreate.
		adapterCategory.getCursor().close();
		if ((myAlertDialog != null) && (myAlertDialog.isShowing()))
		{
			myAlertDialog.dismiss();
		}
	}
}
