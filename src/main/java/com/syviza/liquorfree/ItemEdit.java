/*
 * Lets the user create or edit one liquor rating. onCreate wires the form, populateFields loads an
 * existing row, and saveState writes the form back through DbAdapter, inserting on the first save
 * and updating after that. Each rating carries a puid that names its photo file in the Liquor
 * folder of external storage; onResume, the delete dialogs, the photo result handlers and
 * shareItem each rebuild that path on their own. The share, tweet, email and FbPost paths call
 * saveState first so the str fields match the boxes. Network work (barcode lookup, barcode add,
 * share) runs on plain threads that leave their outcome in strReturn or strError and post a
 * Runnable back through a Handler created on the UI thread.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds the form's widgets plus a copy of every value in fields, because the message builders and
 * the share thread read the fields rather than the widgets.
 */
public class ItemEdit extends Activity {
	
	private EditText txtName;
	private EditText txtCountry;
	private EditText txtAppearance;
	private EditText txtAroma;
	private EditText txtFeel;
	private EditText txtTaste;
	private EditText txtNote;
	private EditText txtPrice;
	private EditText txtABV;
	private EditText txtRegion;
	private EditText txtPurchased;
	private EditText txtFinish;
	private EditText txtBalance;
	private EditText txtGrade;
	private EditText txtAge;
	private ImageButton btnTwitter;
	private ImageButton btnFacebook;
	private ImageButton btnEmail;
    /**
     * Database row of the rating; null or 0 means nothing is stored yet. saveState inserts only
     * while it is null and then keeps the new id, so later saves update that row instead of adding
     * another.
     */
    private Long mRowId;	
    private RatingBar ratingbar;
    /**
     * Star value from the rating bar, read again before each message is built; being a float it
     * prints with a decimal, so one star appears as 1.0.
     */
    private float fltRating;
    /**
     * A random UUID for a new rating, or the stored value loaded by populateFields; it is the file
     * name stem of the rating's photo, Liquor/<puid>.jpg, and is sent to the share server.
     */
    private String puid;
    /**
     * Barcode from the last scan, or the stored barcode of an existing rating; the server calls
     * pass it through String.valueOf, so a rating without a scan sends the text null.
     */
    private String upc;
    private TextView status;
    private String strName;
    private String strItem;
    private String strAppearance;
    private String strAroma;
    private String strGrade;
    private String strFeel;
    private String strTaste;
    private String strCountry;
    private String strRegion;
    private String strPurchased;
    private String strFinish;
    private String strBalance;
    private String strNote;
    /**
     * Price and ABV hold -1 when the box cannot be parsed as a float; populateFields shows any
     * value not above -1 as an empty box.
     */
    private float fltPrice;
    private float fltABV;
    private int intCategory;
    /**
     * Age, stored in the int1 column; saveState writes -1 for unparseable text and populateFields
     * shows only values above 0.
     */
    private int intAge;
    private DbAdapter mDbHelper;
    private Spinner chcCategory;
    private SimpleCursorAdapter adapterCategory;
    /**
     * Category cursor backing the spinner adapter; it and db stay open for the activity's whole
     * life because the adapter reads the cursor whenever the spinner draws, and onDestroy closes
     * both.
     */
    Cursor cur;
    CategoryDb db;
    /**
     * Shared by the barcode lookup, barcode add and share flows; the add flow reuses the instance
     * the lookup created.
     */
    private ProgressDialog myProgressDialog = null;
    /**
     * Device id sent as the guid parameter; it is read on the UI thread just before each request
     * thread starts.
     */
    private String Android_ID="";
    /**
     * Set once a new rating is saved or any rating is shared; from then on the share button,
     * relabelled Home, returns to Main instead of sharing again.
     */
    private boolean bShared = false;
    /**
     * Response text written by the request threads and read by the Runnables they post; nonetwork
     * is set locally on an IOException, while notfound comes back in the lookup reply.
     */
    private String strReturn = "";
    private TextView txtStatus;
    private TextView txtStatus2;
    /**
     * One slot for whichever alert is open, so onPause and onDestroy can dismiss it and its own
     * buttons can dismiss it.
     */
    private AlertDialog myAlertDialog = null;
    /**
     * True only when neither saved state nor the launching Intent carried a row id; adjustNew and
     * shareItem then keep the screen open and turn the delete button into Add Another.
     */
    private boolean bNew = false;
    /**
     * Empty unless a share attempt caught an exception; the share Runnable shows it in place of
     * the success text.
     */
    private String strError = "";
    private String strExternalPath = "";
    private static final String TAG = "ItemEdit";
    /**
     * Request codes that let onActivityResult tell a gallery pick and a camera shot apart from a
     * barcode scan.
     */
    private static final int ACTIVITY_SELECT_IMAGE = 5;
    private static final int CAMERA_PIC_REQUEST = 4;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, since Android refuses window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // These start empty because the message builders call equals on them before any save;
        // strFinish and strBalance get values only from populateFields or saveState.
        strAppearance = "";
        strAroma = "";
        strFeel = "";
        strTaste = "";
        strGrade = "";
        
        mDbHelper = new DbAdapter(this);
        
        setContentView(R.layout.item_edit);
        
        strExternalPath = Environment.getExternalStorageDirectory().toString();
        strExternalPath += "/Liquor/";
        
        txtName = (EditText) findViewById(R.id.name);
        txtNote = (EditText) findViewById(R.id.note);
        txtCountry = (EditText) findViewById(R.id.country);
        txtPrice = (EditText) findViewById(R.id.price);
        txtABV = (EditText) findViewById(R.id.abv);
        txtFinish = (EditText) findViewById(R.id.finish);
        
        ratingbar= (RatingBar) findViewById(R.id.ratingbar);

        txtRegion = (EditText) findViewById(R.id.region);
        txtPurchased = (EditText) findViewById(R.id.purchased);
        txtFinish = (EditText) findViewById(R.id.finish);
        txtBalance = (EditText) findViewById(R.id.balance);
        txtStatus = (TextView) findViewById(R.id.status);
        txtStatus2 = (TextView) findViewById(R.id.status2);
        txtAppearance = (EditText) findViewById(R.id.appearance);
        txtAroma = (EditText) findViewById(R.id.aroma);
        txtFeel = (EditText) findViewById(R.id.feel);
        txtTaste = (EditText) findViewById(R.id.taste);
        txtGrade = (EditText) findViewById(R.id.grade);
        txtAge = (EditText) findViewById(R.id.age);

        btnTwitter = (ImageButton) findViewById(R.id.btn_twitter);
        btnFacebook = (ImageButton) findViewById(R.id.btn_facebook);
        btnEmail = (ImageButton) findViewById(R.id.btn_email);
        
        Button confirmButton = (Button) findViewById(R.id.confirm);
        Button confirmButton2 = (Button) findViewById(R.id.confirm2);
        Button deleteButton = (Button) findViewById(R.id.delete);
        Button shareButton = (Button) findViewById(R.id.share); 
        ImageButton btnBarcode = (ImageButton) findViewById(R.id.barcode);
        ImageButton btnGallery = (ImageButton) findViewById(R.id.gallery);
        ImageButton btnCamera2 = (ImageButton) findViewById(R.id.camera2);

        // getLong returns 0 when the key is absent, so 0 counts as no id. Saved state wins over
        // the launching Intent's _id, and only when both lack an id is the rating treated as new
        // and given a fresh puid.
        mRowId = savedInstanceState != null ? savedInstanceState.getLong("_id") : null; 
        if (mRowId==null || mRowId==0){
	        Bundle extras = getIntent().getExtras();
	        mRowId = extras != null ? extras.getLong("_id") : null; 
	        if (mRowId==null || mRowId==0){
	        	bNew = true;
	        	//get primary unique id
	        	puid = UUID.randomUUID().toString();
	        }
        }
        
        chcCategory = (Spinner) findViewById(R.id.category);
        db = new CategoryDb(ItemEdit.this);
        db.open();
        cur = db.getDropdown();

        // Maps the name column into the stock text view; SimpleCursorAdapter also needs an _id
        // column, and that _id is what getSelectedItemId later returns.
        String[] from = new String[] {"name"};
        int[] to = new int[] {android.R.id.text1};
        adapterCategory = new SimpleCursorAdapter(ItemEdit.this, android.R.layout.simple_spinner_item, cur, from, to);
        adapterCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcCategory.setAdapter(adapterCategory);
        
        // The currency preference is an index into the currency string array, defaulting to the
        // first entry; index 2, for example, labels the field with the third string.
        SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		int intCurrency = prefs.getInt("currency", 0);
		String[] arrCurrency = getResources().getStringArray(R.array.currency);
		TextView txtPriceLabel = (TextView) findViewById(R.id.lblPrice);
		txtPriceLabel.setText("Price (" + arrCurrency[intCurrency] + "):");

        // populateFields needs the adapter set above, because it selects the stored category by
        // walking the spinner's rows.
        populateFields();
        // Shows the Twitter button only if a matching posting app is installed.
        checkTwitter();
        
        btnTwitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// saveState runs before each outgoing message so the row is stored and the str
            	// fields mirror the boxes the user just edited.
            	saveState();
            	sendTweet();
            }
        });
        
        btnEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	saveState();
            	sendEmail();
            }
        });
        
        // Both photo buttons open the upgrade dialog rather than a camera or picker.
        btnCamera2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	showUpgrade();
            }
        });
        
        btnGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	showUpgrade();
            }
        });
        
        btnBarcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // initiateScan starts an external scanner whose answer arrives in onActivityResult
                // under IntentIntegrator.REQUEST_CODE; a failure to start it is shown in the
                // status line and reported to Flurry.
                try {
                    IntentIntegrator.initiateScan(ItemEdit.this);
                }
                catch (Exception e){
                	status = (TextView) findViewById(R.id.status);
        			status.setText("There was a problem initiating the barcode scan");
        			FlurryAgent.onError("ItemEdit Error", "Error Barcode Scan:" + e.getMessage(), "ItemEdit");
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Both save buttons do the same thing: store the form, then adjustNew either keeps
            	// a new rating on screen or closes an edited one.
            	try {
	            	saveState();
	            	adjustNew();
            	}
            	catch (Exception e){
            		status = (TextView) findViewById(R.id.status);
        			status.setText("There was a problem saving this rating");
        			FlurryAgent.onError("ItemEdit Error", "Error click Save:" + e.getMessage(), "ItemEdit");
                }
            }
        });
        
        confirmButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	try {
	            	saveState();
	            	adjustNew();
            	}
            	catch (Exception e){
            		status = (TextView) findViewById(R.id.status);
        			status.setText("There was a problem saving this rating");
        			FlurryAgent.onError("ItemEdit Error", "Error click Save:" + e.getMessage(), "ItemEdit");
                }
            }
        });

        // For new ratings adjustNew and shareItem replace this listener, turning the button into
        // Add Another.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                	confirmDelete();
            }
        });
        
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// The Facebook text uses carriage returns between name, stars and note, and
            	// newlines in the note are turned into carriage returns too; the replaced note is
            	// also what FbPost receives. The tasting sections below still use blank-line
            	// separators.
            	String strFBTitle = "";
            	String strMsg = "";
            	
            	saveState();
            	
            	strFBTitle += txtName.getText().toString().trim();
            	strMsg = strFBTitle;
        		fltRating = ratingbar.getRating();
        		// A rating of 0 adds nothing; 1.0 adds 1.0 star, and 3.5 adds 3.5 stars, since the
        		// float is printed as it is.
        		if (fltRating > 0){
        			if (fltRating == 1){
        				strMsg += "\r" + fltRating + " star";
        			}
        			else {
        				strMsg += "\r" + fltRating + " stars";
        			}
        		}
        		strNote = txtNote.getText().toString().trim();
        		if (!strNote.equals("")){
        			strNote = strNote.replace("\n", "\r");
        			strMsg += "\r" + strNote;
        		}
        		if (!strAppearance.equals("")){
        			strMsg += "\n\nAppearance: " + strAppearance;
        		}
        		if (!strAroma.equals("")){
        			strMsg += "\n\nNose/Aroma: " + strAroma;
        		}
        		if (!strTaste.equals("")){
        			strMsg += "\n\nTaste/Flavor: " + strTaste;
        		}
        		if (!strFeel.equals("")){
        			strMsg += "\n\nMouthfeel: " + strFeel;
        		}
        		// strFinish and strBalance are not set in onCreate, so these checks rely on
        		// saveState above having filled them.
        		if (!strFinish.equals("")){
        			strMsg += "\n\nFinish: " + strFinish;
        		}
        		if (!strBalance.equals("")){
        			strMsg += "\n\nBalance: " + strBalance;
        		}

        		// FbPost receives the whole message plus the pieces separately: title, puid, the
        		// rating as text and the note.
        		Intent i = new Intent(ItemEdit.this, FbPost.class);
        		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        		i.putExtra("message", strMsg);
        		i.putExtra("title", strFBTitle);
        		i.putExtra("puid", puid);
        		i.putExtra("rating", Float.toString(fltRating));
        		i.putExtra("note", strNote);
        		startActivity(i);
            }
        });
        
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                	// After a save or share the button reads Home and goes back to Main, clearing
                	// activities above it; before that it shares the rating.
                	if (bShared){
                		Intent i = new Intent(ItemEdit.this, Main.class);
            			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	    	i.putExtra("WithinApp", "true");
            	    	startActivity(i);
                	}
                	else {
                		shareItem();
                	}
               
            }
        });
        
    }
    
    /**
     * Explains that photos need the paid version; the second button sends an ACTION_VIEW Intent
     * for its store listing.
     */
    private void showUpgrade(){
    	myAlertDialog = new AlertDialog.Builder(ItemEdit.this).create();
		myAlertDialog.setIcon(R.drawable.dialog);
		myAlertDialog.setTitle("Not Available in Free Version");
		myAlertDialog.setMessage("Taking photos is not available in the free version of this app." +
				"\n\nPlease purchase the Full Version to use this feature. (plus no ads!)" +
				"\n\nNote: To copy your ratings from this free version go to " +
				"\nTools->Backup to Server and export your liquor data." +
				"\n\nThen open the Full Version and go to " +
				"Tools->Restore from Server to retrieve your ratings.");
		myAlertDialog.setButton("No Thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// isShowing is checked because the shared myAlertDialog slot may already hold a
				// dialog that has closed.
				if (myAlertDialog.isShowing()){
                	myAlertDialog.dismiss();
                }
				return;
		}});

		myAlertDialog.setButton2("More Info", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.syviza.liquorplus"));
				startActivity(intent);
				return;
		}});
				
		myAlertDialog.show();
    }
    
    /**
     * Subject and body both begin with a newline, because strSubject is seeded with one and the
     * body starts as a copy of it; a name Rye with 4.0 stars gives a body of newline, Rye,
     * newline, 4.0 stars.
     */
    private void sendEmail(){
   		String strMsg = "\n";
   		String strSubject = "\n";
    	
    	strSubject += txtName.getText().toString().trim();
    	strMsg = strSubject;
		fltRating = ratingbar.getRating();
		if (fltRating > 0){
			if (fltRating == 1){
				strMsg += "\n" + fltRating + " star";
			}
			else {
				strMsg += "\n" + fltRating + " stars";
			}
		}
		// Unlike the Facebook text, newlines inside the note are kept, and the note is set off by
		// a blank line.
		strNote = txtNote.getText().toString().trim();
		if (!strNote.equals("")){
			strMsg += "\n\n" + strNote;
		}
		if (!strAppearance.equals("")){
			strMsg += "\n\nAppearance: " + strAppearance;
		}
		if (!strAroma.equals("")){
			strMsg += "\n\nNose/Aroma: " + strAroma;
		}
		if (!strTaste.equals("")){
			strMsg += "\n\nTaste/Flavor: " + strTaste;
		}
		if (!strFeel.equals("")){
			strMsg += "\n\nMouthfeel: " + strFeel;
		}
		if (!strFinish.equals("")){
			strMsg += "\n\nFinish: " + strFinish;
		}
		if (!strBalance.equals("")){
			strMsg += "\n\nBalance: " + strBalance;
		}
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strSubject);
		
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strMsg);
	
		// The chooser offers every app that accepts text/plain, not only mail clients.
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
    
    /**
     * Asks the package manager which activities accept a text/plain ACTION_SEND and makes the
     * Twitter button visible if any has one of three known class names; it never hides the button,
     * so otherwise the layout's own visibility stays.
     */
    private void checkTwitter(){
    	String strMsg = "";
    	Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, strMsg);
        i.setType("text/plain");
            
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(i, 0);
        for(int ii=0;ii<activityList.size();ii++) {
        
            ResolveInfo app = activityList.get(ii);
            
            String appname = app.activityInfo.name;
            
            if (appname.equals("com.twitter.android.PostActivity")
            	 || appname.equals("com.twidroidpro.SendTweet")
            	|| appname.equals("com.twidroid.SendTweet")){
            	btnTwitter.setVisibility(View.VISIBLE);
            }
        }
    }
      
    /**
     * Builds a short text of name, stars and note, then tries up to three posting targets in turn,
     * stopping at the first one that starts.
     */
    private void sendTweet(){
    	String strMsg = "";
    	boolean success = false;
    	strMsg = txtName.getText().toString().trim();
		fltRating = ratingbar.getRating();
		if (fltRating > 0){
			if (fltRating == 1){
				strMsg += "\n" + fltRating + " star";
			}
			else {
				strMsg += "\n" + fltRating + " stars";
			}
		}
		strNote = txtNote.getText().toString().trim();
		if (!strNote.equals("")){
			strMsg += "\n" + strNote;
		}
		
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND); 
		sendIntent.setType("text/plain");
		    				
		PackageManager pm = getPackageManager();
	    List<ResolveInfo> activityList = pm.queryIntentActivities(sendIntent, 0);
	    // Only an activity named com.twitter.android.PostActivity is tried here, by explicit
	    // component; once one starts, success skips the rest of the list.
	    for(int i=0;i<activityList.size();i++) {
	    	if (!success){
		        ResolveInfo app = activityList.get(i);
		        if (app.activityInfo.name.equals("com.twitter.android.PostActivity")) {
		            try {
		                ActivityInfo activity=app.activityInfo;
		                ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
		                Intent shareIntent=new Intent(android.content.Intent.ACTION_SEND);
		                shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		                
		                // NEW_TASK runs the posting app in its own task, and RESET_TASK_IF_NEEDED
		                // brings that task to a fresh state when it already exists.
		                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		                shareIntent.setComponent(name);
		                shareIntent.putExtra(Intent.EXTRA_TEXT, strMsg);
		                startActivity(shareIntent);
		                success = true;
	
		            }
		            catch (ActivityNotFoundException e){
		            	success = false;
		            }
		            catch (Exception e){
		            	success = false;
		            }
		        }
	    	}
	    }
	    // Fallbacks use custom actions with their own message extras; each runs only if every
	    // earlier attempt failed.
	    if (!success){
	    	Intent intent = new Intent("com.twidroidpro.SendTweet"); 
	    	intent.putExtra("com.twidroidpro.extra.MESSAGE", strMsg); 
	    	intent.setType("application/twitter"); 
	    	

	    	try { 
	    		startActivityForResult(intent, 1); 
	    	    success = true;
	    	} 
	    	catch (ActivityNotFoundException e) {
	    	}
	    }
	    // If this last target is missing too, the exception is swallowed and the user sees
	    // nothing.
	    if (!success){
	       Intent intent = new Intent("com.twidroid.SendTweet"); 
	       intent.putExtra("com.twidroid.extra.MESSAGE", strMsg); 
	       intent.setType("application/twitter"); 
	        try { 
	        	startActivityForResult(intent, 1); 
	        } 
	        catch (ActivityNotFoundException e) { 
	        	
	        }    
	    }
		
    }
    
    /**
     * Runs after a save button: a new rating stays open so it can still be shared, while an edited
     * one closes.
     */
    private void adjustNew(){
    	if (bNew){
        	Button shareButton = (Button) findViewById(R.id.share); 
        	shareButton.setText("Home");
        	bShared = true;
        	TextView txtStatus = (TextView) findViewById(R.id.status);
    		
    		// Flipping between green and blue on each save makes a repeated, identical message
    		// still visibly change.
    		if (txtStatus.getCurrentTextColor() == getResources().getColor(R.color.green)){
    			txtStatus.setTextColor(getResources().getColor(R.color.blue));
    			txtStatus2.setTextColor(getResources().getColor(R.color.blue));
    		}
    		else {
    			txtStatus.setTextColor(getResources().getColor(R.color.green));
    			txtStatus2.setTextColor(getResources().getColor(R.color.green));
    		}
            txtStatus.setText("Your rating has been saved");
            txtStatus2.setText("Your rating has been saved");
        	Button deleteButton = (Button) findViewById(R.id.delete);
        	deleteButton.setEnabled(true);
        	// From here on the delete button starts a fresh rating instead of deleting this one.
        	deleteButton.setText("Add Another");
          	deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    	addAnother();
                }
          	});
 
    	}
    	else {
    		// The result is OK and the activity finishes, then Main is brought forward with
    		// CLEAR_TOP, which removes any activities above it when it is already in the task.
    		setResult(RESULT_OK);
    		finish();
			Intent i = new Intent(ItemEdit.this, Main.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
    	}
    }
    
    /**
     * Dispatches on the request code: a barcode result triggers a server lookup, a camera result
     * is passed to PhotoProcess, and a gallery pick is scaled and saved as the rating's photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	
      switch (requestCode) {
        // barcode scanner request code
        case IntentIntegrator.REQUEST_CODE:
        	// handle scan result
        	if (resultCode != RESULT_CANCELED){
	          // A cancelled scan does nothing; otherwise parseActivityResult turns the Intent into
	          // the scanned contents.
	          IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	          if (scanResult != null) {
	        	  
	        	  upc = scanResult.getContents();
	        	  // Only new ratings are checked: the first column of each row is read as a count,
	        	  // and any count above 0 warns that saving will add a second copy.
	        	  if (bNew){
	        		  mDbHelper.open();
	        		  Cursor c = mDbHelper.getCountBarcode(upc);
	        		  if (c.moveToFirst()){
	        			  do {
	        				  int intCount = c.getInt(0);
	        				  if (intCount > 0){
	        					  txtStatus.setText("This liquor is already in your list\nSaving will add a duplicate");
	        				  }
	        			  } while (c.moveToNext());
	        		  }
	        		  c.close();
	        		  mDbHelper.close();
	        	  }
	        	  
	        	  // The dialog stays up until the posted Runnable dismisses it, or until onPause
	        	  // does if the screen goes away first.
	        	  myProgressDialog = new ProgressDialog(ItemEdit.this);
				  myProgressDialog.setIcon(R.drawable.barcode);
				  myProgressDialog.setTitle("Looking up barcode");
				  myProgressDialog.setMessage("Contacting Liquor Server...");
				  myProgressDialog.show();
				  // If the secure-settings lookup throws, the same key is read from system
				  // settings instead.
				  try {
					  Android_ID = Secure.getString(ItemEdit.this.getContentResolver(), Secure.ANDROID_ID);
					  }
				  catch (Exception e){
					  Android_ID = android.provider.Settings.System.getString(ItemEdit.this.getContentResolver(), Secure.ANDROID_ID);
				  }
	              // The Handler is made here on the UI thread, so the Runnable the worker posts to
	              // it runs there and may touch views.
	              final Handler uiThreadCallback = new Handler();
	              final Runnable runInUIThread = new Runnable() {
	                  public void run() {
	                	  
	                	  if (myProgressDialog != null && myProgressDialog.isShowing()){
	                		  myProgressDialog.dismiss();
		 			  	  }
	                	  
	                	  TextView txtBarcode = (TextView) findViewById(R.id.msg_barcode);
	                	  // Trimming drops the newline the reader added after the last line; a
	                	  // one-line reply therefore has no newline left and fills the name box
	                	  // whole.
	                	  strReturn = strReturn.trim();
	                	  // No match: the add-barcode row appears so the user can send the typed
	                	  // name paired with this barcode.
	                	  if (strReturn.equals("notfound")){
	                		  txtBarcode.setText("Barcode not found");
	                		  final Button btnAddBarcode = (Button) findViewById(R.id.barcode_add);
	                		  final LinearLayout layoutBarcode = (LinearLayout) findViewById(R.id.barcode_layout);
	                		  layoutBarcode.setVisibility(View.VISIBLE);
	                		  btnAddBarcode.setVisibility(View.VISIBLE);
	                		  btnAddBarcode.setOnClickListener(new View.OnClickListener() {
	                	            public void onClick(View view) {
	                	            	txtName = (EditText) findViewById(R.id.name);
	                	            	strItem = txtName.getText().toString().trim();
	                	            	// Adding needs a name to pair with the barcode; an empty
	                	            	// box only shows the alert.
	                	            	if (strItem.equals("")){
	                	            		showAlert();
	                	            	}
	                	            	else {
	                	            		// Reuses the lookup's dialog, already dismissed by
	                	            		// then, with new texts.
	                	            		myProgressDialog.setIcon(R.drawable.barcode);
		                				  	myProgressDialog.setTitle("Adding barcode");
		                				  	myProgressDialog.setMessage("Contacting Liquor Server...");
		                				  	myProgressDialog.show();
		                				  	
		                				  	final Handler uiThreadCallback = new Handler();
		                		    	    final Runnable runInUIThreadAdd = new Runnable() {
		                		    	        public void run() {
		                		    	        	if(myProgressDialog.isShowing()){
		                		    	        		myProgressDialog.dismiss();
		                		    	        	}
		                		    	        	TextView txtBarcode = (TextView) findViewById(R.id.msg_barcode);
		                		    	        	Button btnAddBarcode = (Button) findViewById(R.id.barcode_add);
		                		  	        		LinearLayout layoutBarcode = (LinearLayout) findViewById(R.id.barcode_layout);
		                		    	        	// On nonetwork the add row stays visible so the user
		                		    	        	// can try again; any other reply counts as added and
		                		    	        	// hides it.
		                		    	        	if (strReturn.equals("nonetwork")){
		                		    	        		txtBarcode.setText("Unable to connect to server");
		                		    	        		return;
		                		    	        	}
		                		    	        	txtBarcode.setText("Barcode added");
		                		    	        	layoutBarcode.setVisibility(View.GONE);
		                		  	        		btnAddBarcode.setVisibility(View.GONE);
		                		    	        }
		                		    	    };
		                		    	    
		                		    	    // Sends the name, barcode and nickname; strReturn is
		                		    	    // cleared only after the URL is built, then filled
		                		    	    // with the reply.
		                		    	    new Thread() {
			                		    	    public void run() {
			                		    	    	try {
			                		    	    		SharedPreferences prefs =
			                		    	    		       PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			                		    	    	          String strNickPref = prefs.getString("nickname", "");
			                		    	    	          
				          		    	    			URL url = new URL("http://ratings.example/liquor/a10/addBarcode?guid=" + Android_ID + "&v=1.10&nickname=" + URLEncoder.encode(strNickPref) + "&code=" + URLEncoder.encode(String.valueOf(upc)) + "&item=" + URLEncoder.encode(strItem) + "&source=android");
	        		      									
	        		      									Log.e("ItemEdit", "url=" + url);
	        		      									BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8192);   
	        		      									String str; 
	        		      									strReturn = "";
	        		      									// Each line is rejoined with a newline, so a reply
	        		      									// of lines A and B becomes A, newline, B, newline.
	        		      									while ((str = in.readLine()) != null) {  
	        		      										strReturn += str + "\n";
	        		      									}
	        		      									in.close();
			                		    	    			}
	        		      									catch (MalformedURLException e){
	                		      								Log.i("ItemEdit", "malformedexception=" + e.getMessage());
	                		      							}
	                		      							catch (IOException e){
	                		      								Log.i("ItemEdit", "ioexception=" + e.getMessage());
	                		      								strReturn = "nonetwork";
	                		      							}
	                		    	    			uiThreadCallback.post(runInUIThreadAdd);
	                		    	    		    }
	                		    	    		}.start();
	                		    	    
	                	            	}
                	            	
	                	            }
	                	          });
	                	  }
		                  else if (strReturn.equals("nonetwork")){
		                	   txtBarcode.setText("Unable to connect to server");
		                  }
		                  else if (strReturn!=null && !strReturn.equals("null")){
		                	  txtBarcode.setText("Barcode found");
		                	  txtName = (EditText) findViewById(R.id.name);
		                		// indexOf must be above 0, so text that starts with a newline is
		                		// not split. A reply of lines Name, X and 3 sets the name to Name
		                		// and selects spinner position 3; that number is a position in the
		                		// dropdown, not a category _id, and a non-numeric third line
		                		// leaves the selection alone.
		                		if (strReturn.indexOf("\n") > 0){
		                			String arrSplit[] = strReturn.split("\n");
		                			chcCategory = (Spinner) findViewById(R.id.category);
		                			if (arrSplit != null){
		                				txtName.setText(arrSplit[0]);
		                				if (arrSplit.length > 2){
		                	        		try {
		                	        			int intCategoryCode = Integer.parseInt(arrSplit[2].trim());
		                	        			chcCategory.setSelection(intCategoryCode);
		                	        		}
		                	        		catch (NumberFormatException ex){
		                	        			//do nothing
		                	        		}
		                	        	}
		                			}
		                			else {
		                				txtName.setText(strReturn);
		                			}
		                	  }
		                  	  else {
		                		  txtName.setText(strReturn);
		                  	  }
		                  }
		                  else {
		                      txtBarcode.setText("Liquor not found");
		                  }
	                  }
               };

	    	    // Lookup request, run off the UI thread; the result Runnable is posted on success
	    	    // and after either caught exception.
	    	    new Thread() {
	    	    	  public void run() {
	    	    		 
	    	    		  try {
	    	    			  SharedPreferences prefs =
		    	    		       PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		    	    		          String strNickPref = prefs.getString("nickname", "");
		    	    			  URL url = new URL("http://ratings.example/liquor/a10/barcode?guid=" + Android_ID + "&v=1.10&nickname=" + URLEncoder.encode(strNickPref) + "&code=" + URLEncoder.encode(String.valueOf(upc)) + "&source=android");
	
		    	    			  BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8192);   
		    	    			  String str; 
		    	    			  strReturn = "";
		    	    			  while ((str = in.readLine()) != null) {  
		    	    				  strReturn += str + "\n";
		    	    			  }
		    	    			in.close();
	    	    		  }
	    	    		  catch (MalformedURLException e){
	    	    			  Log.i("ItemEdit", "malformedexception=" + e.getMessage());
	    	    		  }
	    	    		  catch (IOException e){
	    	    			  Log.i("ItemEdit", "ioexception=" + e.getMessage());
	    	    			  strReturn = "nonetwork";
	    	    		  }
	  
	    	    		  uiThreadCallback.post(runInUIThread);
	    	      }
	    		  }.start();

	          }
        	}
          break;
        case CAMERA_PIC_REQUEST:
        	// Build.VERSION.SDK is the API level as a string; the whole camera block is skipped on
        	// levels 3 and 4.
        	if(!Build.VERSION.SDK.equals("3") && !Build.VERSION.SDK.equals("4")){ 
        		if (resultCode == Activity.RESULT_OK) {
        			String strExternalPath = Environment.getExternalStorageDirectory().toString();
        	    	strExternalPath += "/Liquor/";

        			File sdImageMainDirectory = new File(strExternalPath);
        			if (!sdImageMainDirectory.exists()){
        	    		sdImageMainDirectory.mkdirs();
        			}
        	    	
        	    	// The photo goes to the same puid-based path that onResume reads and the
        	    	// delete paths remove.
        	    	String filename = strExternalPath + puid + ".jpg";
        	    	PhotoProcess photoprocess = new PhotoProcess(); 
	            	photoprocess.resizeThumbnail(filename);
	            }
        		else if (resultCode == Activity.RESULT_CANCELED) { 
        			Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show(); 
        	    }  
        		else { 
        	    	Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show(); 
        	    }
        	}
        break;
        case ACTIVITY_SELECT_IMAGE:
    		if (resultCode == Activity.RESULT_OK) {
    		try { 
    				String strExternalPath = Environment.getExternalStorageDirectory().toString();
    	        	strExternalPath += "/Liquor/";

    				File sdImageMainDirectory = new File(strExternalPath);
    				if (!sdImageMainDirectory.exists()){
    		    		sdImageMainDirectory.mkdirs();
    				}
    				
		    		Uri selectedImage = intent.getData();

		    		String[] filePathColumn = {MediaStore.Images.Media.DATA};

		    		// Resolves the content Uri to a file path through the MediaStore DATA column
		    		// so BitmapFactory can open the file.
		    		Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		    		cursor.moveToFirst(); 

		    		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		    		String filePath = cursor.getString(columnIndex);
		    		cursor.close(); 

		    		// Decoded once at full size only to read its width, recycled, then decoded
		    		// again with a sample size. A 3000-pixel-wide image is decoded at 750 pixels
		    		// wide, while one 1200 pixels wide is kept at 1200.
		    		Bitmap imgOriginal = BitmapFactory.decodeFile(filePath);
		    		
		    		int intWidth = imgOriginal.getWidth();
		    		
		    		BitmapFactory.Options options=new BitmapFactory.Options();
		    		
		    		if (intWidth < 1500){
		    			options.inSampleSize = 1;
		    		}
		    		else {
		    			options.inSampleSize = 4;
		    		}
    		
		    		imgOriginal.recycle();
		    		
		    		Bitmap imgScaled = BitmapFactory.decodeFile(filePath, options);
    				
		    		// JPEG quality 80 on the 0 to 100 scale; the file replaces any earlier photo
		    		// of this rating.
		    		final int intCompression = 80;
		    		final String fileName = strExternalPath + puid + ".jpg";

    				FileOutputStream fileOutputStream = new FileOutputStream(fileName); 
    				BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream); 
    				imgScaled.compress(Bitmap.CompressFormat.JPEG, intCompression, bos);
    				bos.flush(); 
    				bos.close();

    		}
    		catch (Exception e) { 
    			Log.e(TAG, e.toString()); 
    		}
    		}
            break;
      }
    }
    
    /**
     * Shown by the add-barcode button when the name box is empty; it uses the shared myAlertDialog
     * slot.
     */
    private void showAlert() {
      	try {
      		myAlertDialog = new AlertDialog.Builder(ItemEdit.this).create();
      		myAlertDialog.setIcon(R.drawable.dialog);
      		myAlertDialog.setTitle("Liquor");
      		myAlertDialog.setMessage("Please enter a name");
      		myAlertDialog.setButton("OK", new DialogInterface.OnClickListener() {
      			public void onClick(DialogInterface dialog, int which) {
      				if (myAlertDialog.isShowing()){
      					myAlertDialog.dismiss();
      				}
      	      	    return;
      		  }}); 
      		myAlertDialog.show();
      	}
      	catch (Exception e) {
      		Log.i("ItemEdit", e.getMessage());
      	}
      }
    
    private void confirmDelete() {
    	try {
    		myAlertDialog = new AlertDialog.Builder(this).create();
    		myAlertDialog.setIcon(R.drawable.dialog);
    		myAlertDialog.setTitle("Confirm Delete");
    		myAlertDialog.setMessage("Are you sure you want to delete this rating?");
    		myAlertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				   // OK removes the row and then its photo file before returning to Main; the
    				   // activity is not finished here, so it leaves the stack only through
    				   // CLEAR_TOP when Main is below it.
    				   mDbHelper.open();
    				   mDbHelper.deleteNote(mRowId);
    				   mDbHelper.close();
    				   
    				   String strExternalPath = Environment.getExternalStorageDirectory().toString();
    			       strExternalPath += "/Liquor/";
    					
    				   String filename = strExternalPath + puid + ".jpg"; 
    			       
    			       File fileThumbnail = new File(filename);
    	  			   if (fileThumbnail.exists()){
    	  				 fileThumbnail.delete();
    	  			   }
    	  			   
    				   Intent i = new Intent(ItemEdit.this, Main.class);
	    		    	// Main receives WithinApp as the text true, the same extra the Home path
	    		    	// of the share button sends.
	    		    	i.putExtra("WithinApp", "true");
	    		    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		    	startActivity(i);

    				   if (myAlertDialog.isShowing()){
                       	myAlertDialog.dismiss();
                   	}
    		  }}); 
    		
    		// Cancel only returns; AlertDialog buttons close the dialog on their own.
    		myAlertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    	   	      	    return;
    		  }}); 
    		
    		myAlertDialog.show();
    	}
    	catch (Exception e) {
    		Log.i("ItemEdit", e.getMessage());
    	}
    }
    
    /**
     * Removes only the photo: clears the thumbnail, deletes the puid file and hides the
     * delete-photo button, leaving the rating row untouched.
     */
    private void confirmDeletePhoto() {
    	try {
    		myAlertDialog = new AlertDialog.Builder(this).create();
    		myAlertDialog.setIcon(R.drawable.dialog);
    		myAlertDialog.setTitle("Confirm Delete");
    		myAlertDialog.setMessage("Are you sure you want to delete this photo?");
    		myAlertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			   ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
    			   thumbnail.setImageBitmap(null);

    			   String strExternalPath = Environment.getExternalStorageDirectory().toString();
    		       strExternalPath += "/Liquor/";
    				
    			   String filename = strExternalPath + puid + ".jpg"; 
    				
     			   File fileThumbnail = new File(filename);
	  			   if (fileThumbnail.exists()){
	  				 fileThumbnail.delete();
	  			   }
	  			   Button deletephotoButton = (Button) findViewById(R.id.deletephoto);
    		       deletephotoButton.setVisibility(View.INVISIBLE);
    			   if (myAlertDialog.isShowing()){
                    	myAlertDialog.dismiss();
                	}
    			   
    		  }}); 
    		
    		myAlertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    	   	      	    return;
    		  }}); 
    		
    		myAlertDialog.show();
    	}
    	catch (Exception e) {
    		Log.i("ItemEdit", e.getMessage());
    	}
    }
    
    /**
     * Fills the form from the stored row when there is one; for a new rating it only disables
     * delete.
     */
    private void populateFields() {
    	try {
	        if (mRowId != null && mRowId!=0) {
	        	TextView txtHeader = (TextView) findViewById(R.id.header);
	    		txtHeader.setText("Edit Rating");
	    		
		    	Button deleteButton = (Button) findViewById(R.id.delete);
		    	deleteButton.setEnabled(true);
		    	
	        	mDbHelper.open();
	            Cursor note = mDbHelper.fetchNote(mRowId);
	           
		        // Every returned row is read; fetchNote is given a single id, so the loop normally
		        // runs once, and with several rows the last would win.
		        boolean success = note.moveToFirst();
		        if (success){
		        	do {
		        		strName = note.getString(note.getColumnIndexOrThrow("name"));
		        		puid = note.getString(note.getColumnIndexOrThrow("puid"));
		        		strNote = note.getString(note.getColumnIndexOrThrow("note"));
		        		intCategory = note.getInt(note.getColumnIndexOrThrow("category"));

		        		fltRating = note.getFloat(note.getColumnIndexOrThrow("rating"));
		        		strCountry = note.getString(note.getColumnIndexOrThrow("country"));
		        		fltPrice = note.getFloat(note.getColumnIndexOrThrow("price"));
		        		fltABV = note.getFloat(note.getColumnIndexOrThrow("abv"));
		        		// Age lives in the int1 column and the grade in text2.
		        		intAge = note.getInt(note.getColumnIndexOrThrow("int1"));
		        		upc = note.getString(note.getColumnIndexOrThrow("barcode"));
		        		strAppearance = note.getString(note.getColumnIndexOrThrow("appearance"));
		        		strAroma = note.getString(note.getColumnIndexOrThrow("aroma"));
		        		strTaste = note.getString(note.getColumnIndexOrThrow("taste"));
		        		strFeel = note.getString(note.getColumnIndexOrThrow("feel"));
		        		strFinish = note.getString(note.getColumnIndexOrThrow("finish"));
		        		strRegion = note.getString(note.getColumnIndexOrThrow("region"));
		        		strCountry = note.getString(note.getColumnIndexOrThrow("country"));
		        		strPurchased = note.getString(note.getColumnIndexOrThrow("purchased"));
		        		strBalance = note.getString(note.getColumnIndexOrThrow("balance"));
		        		strGrade = note.getString(note.getColumnIndexOrThrow("text2"));

			        	txtName.setText(strName);
			        	// The spinner is matched by _id, which is what saveState stores through
			        	// getSelectedItemId; a stored category 7 selects whichever position holds
			        	// the row with _id 7.
			        	for (int i = 0; i < chcCategory.getCount(); i++) {
			        		Cursor value = (Cursor) chcCategory.getItemAtPosition(i);
			        		long id = value.getLong(value.getColumnIndex("_id"));
			        		if (id == intCategory) {
			        			chcCategory.setSelection(i);
				        	}
			        	}
			        	txtNote.setText(strNote);
			        	txtCountry.setText(strCountry);
			        	txtAppearance.setText(strAppearance);
			        	txtAroma.setText(strAroma);
			        	txtFeel.setText(strFeel);
			        	txtTaste.setText(strTaste);
			        	txtRegion.setText(strRegion);
			        	txtPurchased.setText(strPurchased);
			        	txtFinish.setText(strFinish);
			        	txtBalance.setText(strBalance);
			        	try {
				        	// An empty or null grade leaves the box as the layout had it.
				        	if (strGrade != null && !strGrade.equals("")){
				        		txtGrade.setText(strGrade);
				        	}
			        	}
			        	catch (Exception e){
			        		
			        	}
			        	// Two decimals for price, e.g. 12.5 shows as 12.50; the -1 sentinel and
			        	// anything below it show as an empty box.
			        	if (fltPrice > -1){
			        		DecimalFormat dec = new DecimalFormat("#.00");
			        	   	txtPrice.setText(dec.format(fltPrice));
			        	}
			        	else {
			        		txtPrice.setText("");
			        	}
			        	if (fltABV > -1){
			        		// One decimal for ABV, e.g. 40 shows as 40.0.
			        		DecimalFormat dec = new DecimalFormat("#.0");
			        	   	txtABV.setText(dec.format(fltABV));
			        	}
			        	else {
			        		txtABV.setText("");
			        	}
			        	if (intAge > 0){
			        		txtAge.setText(Integer.toString(intAge));
			        	}
			        	else {
			        		txtAge.setText("");
			        	}
			        	
			         	ratingbar.setRating(fltRating);
		        	}
		        	while (note.moveToNext());
		        }
		        note.close();
	        	mDbHelper.close();
	        }
	        else {
	        	// A new rating has nothing to delete yet, so the button starts disabled.
	        	Button deleteButton = (Button) findViewById(R.id.delete);
	        	deleteButton.setEnabled(false);
	        }
    	}
    	catch (Exception e){
    		// A failure partway, such as a missing column, leaves later boxes unfilled and is only
    		// logged.
    		Log.e(TAG, e.toString());
    	}
        
    }
    
    /**
     * Saves the form, then on a worker thread sends the rating to the share server, uploads the
     * photo if one exists, and posts back a Runnable that reports the outcome and turns the share
     * button into Home.
     */
    private void shareItem(){
    	strName = txtName.getText().toString().trim();
    	// With an empty name nothing is saved or sent and no message appears.
    	if (!strName.equals("")){
    		
	    	saveState();
	    	
	    	myProgressDialog = new ProgressDialog(ItemEdit.this);
			  myProgressDialog.setIcon(R.drawable.dialog);
			  myProgressDialog.setTitle("Sharing Rating");
			  myProgressDialog.setMessage("Contacting Liquor Server...");
			  myProgressDialog.show();
			  try {
				  Android_ID = Secure.getString(ItemEdit.this.getContentResolver(), Secure.ANDROID_ID);
				  }
			  catch (Exception e){
				  Android_ID = android.provider.Settings.System.getString(ItemEdit.this.getContentResolver(), Secure.ANDROID_ID);
			  }

			final Handler uiThreadCallback = new Handler();
    	    final Runnable runInUIThread = new Runnable() {
    	        public void run() {
    	        	if(myProgressDialog.isShowing()){
    	        		myProgressDialog.dismiss();
    	        	}
            		TextView txtStatus = (TextView) findViewById(R.id.status);
            		
            		// The colour toggle lets a repeated message still visibly change.
            		if (txtStatus.getCurrentTextColor() == getResources().getColor(R.color.green)){
            			txtStatus.setTextColor(getResources().getColor(R.color.blue));
            		}
            		else {
            			txtStatus.setTextColor(getResources().getColor(R.color.green));
            		}
            		
            		
            		if (strError.equals("")){
            			txtStatus.setText("Your rating has been shared");
            		}
            		else {
            			txtStatus.setText(strError);
            		}
                    bShared = true;
                	Button shareButton = (Button) findViewById(R.id.share); 
                	shareButton.setText("Home");
                	// Only a new rating gets the Add Another button, matching what adjustNew does
                	// after a save.
                	if (bNew){
                		Button deleteButton = (Button) findViewById(R.id.delete);
	                	deleteButton.setEnabled(true);
	                	deleteButton.setText("Add Another");
	                  	deleteButton.setOnClickListener(new View.OnClickListener() {
	                        public void onClick(View view) {
	                            	addAnother();
	                        }
	                    });
                	}
    	        }
    	    };
    	    
    	    new Thread() {
    	        public void run() {
    	        	try {
    	        		SharedPreferences prefs =
       		    	       PreferenceManager.getDefaultSharedPreferences(getBaseContext());
       		    	          String strNickPref = prefs.getString("nickname", "");

	        		      		String strExternalPath = Environment.getExternalStorageDirectory().toString();
	        		      		strExternalPath += "/Liquor/";
	        		    			 
	        		      		String strFilename = strExternalPath + puid + ".jpg"; 
       		    	          
       		    	          File filePhoto = new File(strFilename);
       		    	          
       		    	          // The server receives 1 when the rating's photo file exists and 0
       		    	          // otherwise.
       		    	          int intPhoto = 0;
       		    	          if (filePhoto.exists()){
       		    	        	intPhoto = 1;
       		    	          }
       			    			
       		    	       // Reads every category's spinner_id and name from the dropdown,
       		    	       // counting them.
       		    	       ArrayList<String> arrCategories = new ArrayList<String>();
       		    	       ArrayList<Integer> arrCategoryIds = new ArrayList<Integer>();
       		    	       
       		    	       int intCategories = 0;
       		    	       
       		    	       CategoryDb db = new CategoryDb(ItemEdit.this);
       			    	   db.open();
       			    	   Cursor c = db.getDropdown();
       			    	   
       			    	   if (c.moveToFirst()){
       			    		   do {
       			    			 arrCategoryIds.add(c.getInt(c.getColumnIndexOrThrow("spinner_id")));
       			    			 arrCategories.add(c.getString(c.getColumnIndexOrThrow("name")));			    			
       			    			 intCategories++;
       			    		   } while (c.moveToNext());
       			    	   }
       			    	   
       			    	   //now if 0 categories, repopulate
       			    	   if (intCategories==0){
       			    		db.populateDb();
       			    		
       			    		c.close();
       			    		c = db.getDropdown();
       			    		if (c.moveToFirst()){
       			    			do {
       			    				arrCategoryIds.add(c.getInt(c.getColumnIndexOrThrow("spinner_id")));
           			    		   	arrCategories.add(c.getString(c.getColumnIndexOrThrow("name")));
           			    		   	intCategories++;
           			    		} while (c.moveToNext());
       			    		}
       			    	   }
       					   c.close();
       					   db.close();
       		    	          
    	        		// Text values are URL-encoded; category, rating and the photo flag go in
    	        		// as they print, e.g. rating=4.5&photo=1.
    	        		URL url = new URL("http://ratings.example/liquor/a10/share?guid=" + Android_ID + "&puid=" + URLEncoder.encode(String.valueOf(puid)) + "&source=android" + "&v=" + "1.10" + "&author=" + URLEncoder.encode(strNickPref) + "&name=" + URLEncoder.encode(strName) + "&category=" + intCategory + "&rating=" + fltRating + "&note=" + URLEncoder.encode(strNote) + "&photo=" + intPhoto + "&code=" + URLEncoder.encode(String.valueOf(upc)));
    	        		URLConnection urlConnection = url.openConnection();
    	        		try {
    	        			// Builds a User-Agent such as notset (brand/product/device/model); a
    	        			// null Build field is left out together with its slash, and any
    	        			// failure here is ignored.
    	        			if (urlConnection.getRequestProperty("User-Agent")==null) {
    	        				String strUserAgent = "";
								if (Build.BRAND != null){
									strUserAgent += Build.BRAND;
								}
								if (Build.PRODUCT != null){
									strUserAgent += "/" + Build.PRODUCT;
								}
								if (Build.DEVICE != null){
									strUserAgent += "/" + Build.DEVICE;
								}
								if (Build.MODEL != null){
									strUserAgent += "/" + Build.MODEL;
								}
    						    urlConnection.setRequestProperty ( "User-Agent", "notset (" + strUserAgent + ")" );
    						  }
    					} catch (Exception e) {
    					    
    					}
    	        		// Opening and closing the input stream is what sends the GET; the reply
    	        		// body is never read.
    	        		urlConnection.getInputStream().close();
	    					
	    				try {
			    			// Url to script where the photo is uploaded
			    			String strUploadUrl = "http://uploads.example/liquor/a10/sharePic.php";
			    			
			    			File file = new File(strFilename);
			    			// The photo is uploaded as a separate POST only after the rating
			    			// request has gone through.
			    			if (file.exists()){
				    			FileInputStream fis = new FileInputStream(strFilename);
				    			// upload the photo with a POST request
			    				new HttpFileUploader(strUploadUrl,"noparamshere",strFilename).doStart(fis);
			    			}
			    			
	    	        	}
	    	        	catch (FileNotFoundException e){
		    				 strError = "There was a problem sharing this picture..." + "\n" + e.toString();
			    			 FlurryAgent.onError("ItemEdit Error", "Error sharing pic:" + e.toString(), "ItemEdit");
		    			}
	    				
    	        	}
    	        	catch (MalformedURLException e){
    	        		 strError = "There was a problem sharing this rating..." + "\n" + e.toString();
	    				 FlurryAgent.onError("ItemEdit Malformed Exception", "Error sharing:" + e.toString(), "ItemEdit");
    	        	}
    	        	catch (IOException e){
    	        		strError = "There was a problem sharing this rating..." + "\n" + e.toString();
    	        	}
    	        	catch (Exception e){
    	        		strError = "There was a problem sharing this rating..." + "\n" + e.toString();
    	        		FlurryAgent.onError("ItemEdit Exception", "Error sharing:" + e.toString(), "ItemEdit");
    	        	}
    	        	// Posted after success or any caught exception, so the dialog is dismissed and
    	        	// the button becomes Home either way.
    	        	uiThreadCallback.post(runInUIThread);
    	        }
    	    }.start();
    	}
    }
    
    /**
     * Starts a fresh ItemEdit with no _id extra, so it opens as a new rating with its own puid;
     * this instance stays on the back stack.
     */
    private void addAnother(){
    	Intent i = new Intent(ItemEdit.this, ItemEdit.class);
    	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	startActivity(i);
    }
    

    /**
     * Copies every box into its field and writes the row, inserting while mRowId is null and
     * updating after that; callers rely on it to refresh the str fields before building messages.
     */
    private void saveState() {
    	try {
    		mDbHelper.open();
    		
    		strName = txtName.getText().toString().trim();
    		strNote = txtNote.getText().toString().trim();
    		strCountry = txtCountry.getText().toString().trim();
    		strAppearance = txtAppearance.getText().toString().trim();
    		strAroma = txtAroma.getText().toString().trim();
    		strFeel = txtFeel.getText().toString().trim();
    		strTaste = txtTaste.getText().toString().trim();
    		strRegion = txtRegion.getText().toString().trim();
    		strPurchased = txtPurchased.getText().toString().trim();
    		strFinish = txtFinish.getText().toString().trim();
    		strBalance = txtBalance.getText().toString().trim();
    		strGrade = txtGrade.getText().toString().trim();
    		try {
    			// Float.valueOf throws on empty or non-numeric text, so an empty price box is
    			// stored as -1.
    			fltPrice = Float.valueOf(txtPrice.getText().toString());
    		}
    		catch (Exception e){
				fltPrice = -1;
			}
    		try {
    			fltABV = Float.valueOf(txtABV.getText().toString());
    		}
    		catch (Exception e){
				fltABV = -1;
			}
    		
    		try {
    			intAge = Integer.parseInt(txtAge.getText().toString());
    		}
    		catch (Exception e){
    			intAge = -1;
    		}
    		// For the cursor adapter the selected item id is the category row's _id, matching what
    		// populateFields searches for.
    		intCategory = (int) chcCategory.getSelectedItemId();
    		fltRating = ratingbar.getRating();
    		
    		if (mRowId == null) {
    			long id = mDbHelper.createNote(strName, puid, intCategory, fltRating, strNote, upc, 
    						strAppearance, strAroma, strTaste, strFeel, strFinish, strBalance, fltABV, fltPrice, strRegion, strCountry, strPurchased, strGrade, intAge);
    			// Only a positive id is kept, so an insert returning 0 or less leaves mRowId null
    			// and the next save inserts again.
    			if (id > 0) {
    				mRowId = id;
    			}
    		} 
    		else {
    			mDbHelper.updateNote(mRowId, strName, intCategory, fltRating, strNote, upc, 
    					strAppearance, strAroma, strTaste, strFeel, strFinish, strBalance, fltABV, fltPrice, strRegion, strCountry, strPurchased, strGrade, intAge);
    		}
			mDbHelper.close();
    	}
    	catch (Exception e){
    		// Any failure is shown in the status line and reported to Flurry; callers go on with
    		// whatever the fields hold.
    		Log.i("ItemEdit", e.getMessage());
    		status = (TextView) findViewById(R.id.status);
			status.setText("There was a problem saving this rating");
			FlurryAgent.onError("ItemEdit Error", "Error saving:" + e.getMessage(), "ItemEdit");
    	}
    }

    /**
     * Keeps the row id so a recreated activity reloads the same row in onCreate instead of
     * starting a new rating; nothing is stored before the first save.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
        	if (mRowId != null) {
        		outState.putLong("_id", mRowId);
        	}
        }
        catch (Exception e) {
        	Log.i("ItemEdit", e.getMessage());
        }
    }

    /**
     * Runs after onCreate and on every return to this screen, so a photo written meanwhile shows
     * up without reloading the form.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        String strExternalPath = Environment.getExternalStorageDirectory().toString();
        strExternalPath += "/Liquor/";
		
        String filename = strExternalPath + puid + ".jpg"; 
        
        Button deletephotoButton = (Button) findViewById(R.id.deletephoto);
        
        File fileThumbnail = new File(filename);
	  	if (fileThumbnail.exists()){
	  		try {
	  			ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
	  			BitmapFactory.Options options=new BitmapFactory.Options();
		    	// A sample size of 1 decodes the file at full size.
		    	options.inSampleSize = 1;
		    	Bitmap bitmap = BitmapFactory.decodeFile(filename,options);
		    	thumbnail.setImageBitmap(bitmap);
	  		}
	  		catch (Exception e){
	  			FlurryAgent.onError("ItemEdit Error", "Error loading thumbnail. error=" + e.getMessage(), "ItemEdit");
	  		}
	  		// The delete-photo button is shown only while the file exists and hidden otherwise.
	  		deletephotoButton.setVisibility(View.VISIBLE);
	  		deletephotoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	confirmDeletePhoto();
                }
            });
	  	}
        else {
        	deletephotoButton.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Item ids 0, 1 and 2 are the cases onOptionsItemSelected switches on.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.NONE, 0, Menu.NONE, "Home");
    	menu.add(Menu.NONE, 1, Menu.NONE, "Settings");
    	menu.add(Menu.NONE, 2, Menu.NONE, "Exit");
    	return true;
    	}

    	public boolean onOptionsItemSelected(MenuItem item) {
    		boolean result = true;
    	    
    	    switch (item.getItemId()) {
    			case 0:
    				Intent homeIntent = new Intent(ItemEdit.this, Main.class);
        	    	homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	    	homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	    	startActivity(homeIntent);
    			break;
    			case 1:
    				Intent i = new Intent(ItemEdit.this, Settings.class);
        	    	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	    	startActivity(i);
    			break;
    			case 2:
    				Intent exitIntent = new Intent(ItemEdit.this, Main.class);
        	    	exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	    	exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	    	// Main receives mode set to exit, and this activity finishes right after
        	    	// starting it.
        	    	exitIntent.putExtra("mode", "exit");
        	    	startActivity(exitIntent);
        	    	finish();
    			break;
    			
    		default:
    		    result = false;
    		}
    	    return result;
    	}
    
    public void onStart() {
        super.onStart();
        // Each onStart opens a Flurry session that onStop closes, so the two calls stay paired.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    public void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		
		// Open dialogs are dismissed as the screen leaves so none stays attached to a window that
		// is going away.
		if (myAlertDialog != null && myAlertDialog.isShowing()){
      		myAlertDialog.dismiss();
      	}
		if (myProgressDialog != null && myProgressDialog.isShowing()){
      		myProgressDialog.dismiss();
      	}
	}
    
    public void onDestroy(){
        super.onDestroy();
        // Closes the category cursor and database that onCreate opened for the spinner.
        if (cur != null){
	        cur.close();
        }
        if (db != null){
	        db.close();
        }
        if (myAlertDialog != null && myAlertDialog.isShowing()){
      		myAlertDialog.dismiss();
      	}
        if (myProgressDialog != null && myProgressDialog.isShowing()){
      		myProgressDialog.dismiss();
      	}
    }
    
    /**
     * Only hands the change to the superclass; no views are rebuilt here.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

}
