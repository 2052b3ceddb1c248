/*
 * Edits a single wish list entry: a name, note, category chosen from a spinner, rating and an
 * optional barcode, stored through WishDb. onCreate decides between editing an existing row,
 * identified by an "_id" from saved state or the launching intent, and creating a new one with a
 * fresh random puid; populateFields then loads the row into the form. The confirm button runs
 * saveState and then adjustNew, which either keeps a new entry's screen open for further actions
 * or returns to the wish list. A scanned barcode is looked up on a remote server from a background
 * thread, and the reply in strReturn is applied to the form back on the UI thread. A stored entry
 * can also be deleted, or moved into the main list through DbAdapter.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class WishEdit extends Activity {
	private EditText txtName, txtNote;
	private Spinner chcCategory;
	private RatingBar wine_ratingbar;
	private SimpleCursorAdapter adapterCategory;
	private TextView status;
	/**
	 * strName, strNote, intCategory and fltRating hold the values last loaded by populateFields or
	 * saved by saveState, and confirmBought copies these rather than the live widget contents.
	 * puid is created here only for new entries and is otherwise read from the row.
	 */
	private String strName, strNote, puid, upc, strItem;
	private int intCategory;
	private float fltRating;
	private WishDb mDbHelper;
	/**
	 * Row id of the entry; null and 0 both mean it is not stored yet. saveState sets it after the
	 * first insert, so later saves on the same screen update that row instead of inserting again.
	 */
	private Long mRowId;
	private ProgressDialog myProgressDialog = null;
	private String Android_ID = "";
	/**
	 * Server reply, written by the lookup threads and read by the UI-thread runnables they post;
	 * each line read is followed by "\n", or the whole value is "nonetwork" after an I/O failure.
	 */
	private String strReturn = "";
	private AlertDialog myAlertDialog = null;
	/**
	 * True when the screen opened without a stored row. It stays true after the first save, so the
	 * share and delete buttons keep their new-entry roles (Done and Add Another) even once mRowId
	 * is set.
	 */
	private boolean bNew = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    	mDbHelper = new WishDb(this);
    	setContentView(R.layout.wish_edit);
    	txtName=(EditText)findViewById(R.id.name);
    	txtNote=(EditText)findViewById(R.id.note);
    	wine_ratingbar = (RatingBar)findViewById(R.id.wine_ratingbar);
    	Button confirmButton = (Button) findViewById(R.id.confirm);
    	Button deleteButton = (Button) findViewById(R.id.delete);
    	Button shareButton = (Button) findViewById(R.id.share);
    	ImageButton btnBarcode = (ImageButton)findViewById(R.id.barcode);
    	
    	// getLong returns 0 for a missing key, so a bundle without "_id" yields 0 rather than
    	// null; both cases fall through to the intent extras below.
    	mRowId = (savedInstanceState != null) ? savedInstanceState.getLong("_id") : null;
    	if ((mRowId == null) || (mRowId == 0)){
    		Bundle extras = getIntent().getExtras(); 
        	mRowId = (extras != null) ? extras.getLong("_id") : null;
        	if ((mRowId == null) || (mRowId == 0)){
        		bNew=true;
        		puid = UUID.randomUUID().toString();
        		shareButton.setText("Done");
        	}
        
        	// The name and barcode extras are read whenever saved state has no id, so a caller can
        	// prefill a new entry. A upc extra of "" is ignored, leaving upc null.
        	if (extras != null){
        		if (extras.getString("name")!=null) txtName.setText(extras.getString("name"));
        		if ((extras.getString("upc")!=null) && (!extras.getString("upc").equals("")))upc=extras.getString("upc");
        	}
    	}
    	chcCategory=(Spinner)findViewById(R.id.varietal);
		CategoryDb category = new CategoryDb(this);
		category.open();
		Cursor c1 = category.getDropdown();
        String[] from = new String[]{"name"};  
        int[] to = new int[]{android.R.id.text1};  
        // The spinner rows come from CategoryDb's "name" column; populateFields also reads an
        // "_id" column from each row to find the stored category.
        adapterCategory = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,  
                  c1, from, to); 
        adapterCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcCategory.setAdapter(adapterCategory);
        
		category.close();
		// Must run after the spinner adapter is set, since it searches the spinner items for the
		// stored category.
		populateFields();
    	btnBarcode.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			try{
    				// The scan result comes back through onActivityResult under
    				// IntentIntegrator.REQUEST_CODE.
    				IntentIntegrator.initiateScan(WishEdit.this);
    			} catch (Exception err_btnBarcode){
    				status = (TextView) findViewById(R.id.status);
    	        	status.setText("There was a problem initiating the barcode scan");
        	    	FlurryAgent.onError("ItemEdit Error", "Error Barcode Scan:" + err_btnBarcode.getMessage(), "ItemEdit");
    			}
    		}
    	});
    	confirmButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			try{
    				// saveState rethrows on failure, so adjustNew runs only after a successful
    				// save.
    				saveState();
    				adjustNew();
    			}catch(Exception err){
    				status = (TextView) findViewById(R.id.status);
    	        	status.setText("There was a problem saving this item");
    	        	FlurryAgent.onError("WishEdit Error", "Error click Save:" + err.getMessage(), "WishEdit");
    			}
    		}
    	});
    	
    	deleteButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			confirmDelete();   
    		}
    	});
    	
    	shareButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			// For a new entry this button reads Done and just returns to the wish list,
    			// clearing activities above it; for a stored entry it offers to move the item to
    			// the main list.
    			if (bNew){
    				//go back to list
    				Intent playIntent = new Intent(WishEdit.this, Wishlist.class);
    				playIntent.putExtra("WithinApp", "true");
    				playIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				startActivity(playIntent);
    			}else{
    				confirmBought();
    			}
    		}
    	});
    	
	}

	/**
	 * For a new entry the screen stays open after saving: Done and Add Another become available,
	 * and the status color alternates between green and blue on each save so a repeated "Added to
	 * Wish List" visibly changes. For a stored entry it reports RESULT_OK, finishes and brings the
	 * wish list forward.
	 */
	private void adjustNew(){
		if (bNew){
			Button shareButton = (Button) findViewById(R.id.share);
			shareButton.setVisibility(View.VISIBLE);
			shareButton.setEnabled(true);
			shareButton.setText("Done");
			TextView txtStatus = (TextView) findViewById(R.id.status);
			if (txtStatus.getCurrentTextColor() == getResources().getColor(R.color.green)){
				txtStatus.setTextColor(getResources().getColor(R.color.blue));
			}else{
				txtStatus.setTextColor(getResources().getColor(R.color.green));
			}
			txtStatus.setText("Added to Wish List");
			Button deleteButton = (Button) findViewById(R.id.delete);
			deleteButton.setEnabled(true);
			deleteButton.setText("Add Another");
			// From here on the delete button on a new entry's screen starts another blank entry
			// instead of deleting.
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					addAnother(); 
				}
			});
		}else{
			setResult(RESULT_OK);
	    	finish();
	    	Intent playIntent = new Intent(WishEdit.this, Wishlist.class);
	    	playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(playIntent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
			case IntentIntegrator.REQUEST_CODE:
				// Cancelled scans are ignored; otherwise the scanned code replaces upc before the
				// lookup starts, so it is also what saveState later stores.
				if (resultCode != RESULT_CANCELED) {
					IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
					if (scanResult != null) {
						upc = scanResult.getContents();
						
						myProgressDialog = new ProgressDialog(WishEdit.this);
						myProgressDialog.setIcon(R.drawable.barcode);
						myProgressDialog.setTitle("Looking up barcode");
						myProgressDialog.setMessage("Contacting Liquor Server...");
						myProgressDialog.show();
						
			    		try {
			    			// The device id is sent to the server with each request; the
			    			// Settings.System lookup is used when reading the secure setting
			    			// throws.
			    			Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			    		} catch (Exception e) {
			    			Android_ID = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.ANDROID_ID);
			    		}

			    		// Created on the UI thread, so runnables the worker threads post to it run
			    		// on the UI thread, where widgets may be touched.
			    		final Handler uiThreadCallback = new Handler();
			    		final Runnable runInUIThread = new Runnable() {
	    		    		@Override
	    	    			public void run() {
				    			if ((myProgressDialog != null) && (myProgressDialog.isShowing())){
				            		myProgressDialog.dismiss();
				            	}
				            	final TextView txtBarcode=(TextView)findViewById(R.id.msg_barcode);
	    						// The reply ends with a newline, so trimming lets exact matches
	    						// such as "notfound" succeed and drops the trailing empty line
	    						// before splitting.
	    						strReturn=strReturn.trim();
				            	if (strReturn.equals("notfound")) {
				            		//add button
									txtBarcode.setText("Barcode not found");
									Button btnAddBarcode = (Button) findViewById(R.id.barcode_add);
									LinearLayout layoutBarcode = (LinearLayout) findViewById(R.id.barcode_layout);
					            	layoutBarcode.setVisibility(View.VISIBLE);
									btnAddBarcode.setVisibility(View.VISIBLE);
									// Lets the user submit the current name for an unknown
									// barcode; an empty name shows an alert instead of contacting
									// the server.
									btnAddBarcode.setOnClickListener(new View.OnClickListener() {
							    		public void onClick(View view) {
							    			//grab item name and store online
							    			txtName = (EditText)findViewById(R.id.name);
							    			strItem = txtName.getText().toString().trim();
							    			if (strItem.equals("")){
							    				showAlert();
							    			}else{
							    				//show progress
								    			myProgressDialog.setIcon(R.drawable.barcode);
							    				myProgressDialog.setTitle("Adding barcode");
							    				myProgressDialog.setMessage("Contacting Liquor Server...");
							    				myProgressDialog.show();
							    				final Handler uiThreadCallback = new Handler();
							    				final Runnable runInUIThreadAdd = new Runnable() {
							    		    		@Override
							    	    			public void run() {
								    					if (myProgressDialog.isShowing()){
								    						myProgressDialog.dismiss();
								    					}
								    					final TextView txtBarcode=(TextView)findViewById(R.id.msg_barcode);
								    					Button btnAddBarcode = (Button) findViewById(R.id.barcode_add);
								    					LinearLayout layoutBarcode = (LinearLayout) findViewById(R.id.barcode_layout);
								    					// A successful add hides the add controls; after a
								    					// network failure they stay visible so the user can
								    					// try again.
								    					if (strReturn.equals("nonetwork")){
								    						txtBarcode.setText("Unable to connect to server");
								    						return;
								    					}
								    					txtBarcode.setText("Barcode added");
								    					layoutBarcode.setVisibility(View.GONE);
								    					btnAddBarcode.setVisibility(View.GONE);
								    				}
							    				};
							    				new Thread() {
								    				public void run() {
								    					try{
								    						String strNickPref=PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("nickname", "");
								    						// Query values go through the one-argument
								    						// URLEncoder.encode, which uses the platform default
								    						// charset; String.valueOf turns a null upc into the
								    						// text "null".
								    						URL url = new URL("http://liquor-server.example/liquor/a10/addBarcode?guid=" + Android_ID + "&v=1.10&nickname=" + java.net.URLEncoder.encode(strNickPref) + "&code=" + java.net.URLEncoder.encode(String.valueOf(upc)) + "&item=" + java.net.URLEncoder.encode(strItem) + "&source=android"); 
								    						BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()),8192);
								    						String str;
								    						// Reset only after the stream has opened, so the
								    						// reply is built from this request alone; an I/O
								    						// failure replaces it with "nonetwork".
								    						strReturn="";
								    						while ((str=in.readLine()) != null) {
								    							strReturn=strReturn + str + "\n";
								    						}
								    						in.close();
								    					}catch (MalformedURLException e) {
								    						Log.i("WishEdit", "malformedexception=" + e.getMessage());
								    					}catch (IOException e){
								    						Log.i("WishEdit", "ioexception=" + e.getMessage());
								    						strReturn="nonetwork";
								    					}
								    					// Posted after a normal read and after either caught
								    					// exception, so the progress dialog is dismissed in
								    					// those cases too.
								    					uiThreadCallback.post(runInUIThreadAdd);
								    				}
								    			}.start();	
							    			}
							    		}
									});
								}else if (strReturn.equals("nonetwork")) {
					            	txtBarcode.setText("Unable to connect to server");
								}else if ((strReturn != null) && (!strReturn.equals("null"))) {
					            	txtBarcode.setText("Barcode found");
					            	txtName=(EditText)findViewById(R.id.name);
					            	if ((strReturn.indexOf("\n")>0)){
					            		String[] arrSplit = strReturn.split("\n");
					            		chcCategory=(Spinner)findViewById(R.id.varietal);
					            		if (arrSplit != null){
					            			if (arrSplit.length > 1){
					            				txtName.setText(arrSplit[0]);
					            			}else{
					            				txtName.setText(strReturn);
					            			}
					            			if (arrSplit.length > 2){
					            				
												try{
													// A third line that is not a number leaves the
													// spinner where it was.
													int intCategoryCode = Integer.parseInt(arrSplit[2].trim());
													chcCategory.setSelection(intCategoryCode);	
												}catch(NumberFormatException err_category){
													//do nothing...
												}
					            				
					            			}
					            		}else{
					            			txtName.setText(strReturn);
					            		}
					            	}else{
					            		txtName.setText(strReturn);
					            	}
								}else {
									txtBarcode.setText("Barcode not found");
								}
			    	    	}
			    		};
			    		new Thread() {
		    				public void run() {
		    					try{
		    						String strNickPref=PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("nickname", "");
		    						// Same request shape as the add call but without an item; the
		    						// reply lines are gathered the same way.
		    						URL url = new URL("http://liquor-server.example/liquor/a10/barcode?guid=" + Android_ID + "&v=1.10&nickname=" + java.net.URLEncoder.encode(strNickPref) + "&code=" + java.net.URLEncoder.encode(String.valueOf(upc)) + "&source=android"); 
		    						BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()),8192);
		    						String str;
		    						strReturn = ""; 
		    						while ((str=in.readLine()) != null) {
		    							strReturn=strReturn + str + "\n";
		    						}
		    						in.close();
		    					}catch (MalformedURLException e) {
		    						Log.i("WishEdit", "malformedexception=" + e.getMessage());
		    					}catch (IOException e){
		    						Log.i("WishEdit", "ioexception=" + e.getMessage());
		    						strReturn="nonetwork";
		    					}
		    					uiThreadCallback.post(runInUIThread);
		    				}
		    			}.start();
					}
				}
				break;
		}
	}
	
	/**
	 * Shown when adding a barcode with an empty name.
	 */
	private void showAlert(){
    	try{
    	myAlertDialog = new AlertDialog.Builder(this).create();
    	myAlertDialog.setIcon(R.drawable.dialog);
    	myAlertDialog.setTitle("Liquor");
    	myAlertDialog.setMessage("Please enter a name");
    	myAlertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	if (myAlertDialog.isShowing()){
            		myAlertDialog.dismiss();
            	}
            }
    	});
    	myAlertDialog.show();
    	}catch(Exception err){
    		Log.i("WishEdit", err.getMessage());
    	}
	}

	/**
	 * Copies the entry into the main list with DbAdapter, then deletes it from the wish list and
	 * opens Main. The copy uses the stored fields (name, puid, category, rating, note, upc), not
	 * what is currently typed in the form; the remaining arguments are empty strings and -1.
	 */
	private void confirmBought(){
    	try{
    	myAlertDialog = new AlertDialog.Builder(this).create();
    	myAlertDialog.setIcon(R.drawable.dialog);
    	myAlertDialog.setTitle("Confirm Bought");
    	myAlertDialog.setMessage("Add this item to your main list and delete from wish list?");
    	myAlertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	DbAdapter mDbHelper2 = new DbAdapter(WishEdit.this);
            	mDbHelper2.open();
            	mDbHelper2.createNote(strName, puid, intCategory, fltRating, strNote, upc, "", "", "", "", "", "", -1, -1, "", "", "", "", -1);
            	mDbHelper2.close();
            	mDbHelper.open();
            	// The wish list row is removed only after the copy has been written.
            	mDbHelper.deleteNote(mRowId);
                mDbHelper.close();
                Intent playIntent = new Intent(WishEdit.this, Main.class);
                playIntent.putExtra("WithinApp", "true");
                playIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(playIntent);
                	
                
            	if (myAlertDialog.isShowing()){
            		myAlertDialog.dismiss();
            	}
            }
        });

    	myAlertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// do nothing
			}
		});

    	myAlertDialog.show();
    	}catch(Exception err){
    		Log.i("WishEdit", err.getMessage());
    	}
	}

	/**
	 * Reached only while the delete button is enabled and still bound here, which populateFields
	 * allows for stored rows; on a new entry's screen adjustNew rebinds the button to addAnother.
	 */
	private void confirmDelete(){
    	try{
    	myAlertDialog = new AlertDialog.Builder(this).create();
    	myAlertDialog.setIcon(R.drawable.dialog);
    	myAlertDialog.setTitle("Confirm Delete");
    	myAlertDialog.setMessage("Are you sure you want to delete this item?");
    	myAlertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mDbHelper.open();
                mDbHelper.deleteNote(mRowId);
                mDbHelper.close();
                Intent playIntent = new Intent(WishEdit.this, Wishlist.class);
                playIntent.putExtra("WithinApp", "true");
                playIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(playIntent);
                	
                
            	if (myAlertDialog.isShowing()){
            		myAlertDialog.dismiss();
            	}
            }
        });

    	myAlertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// do nothing
			}
		});

    	myAlertDialog.show();
    	}catch(Exception err){
    		Log.i("WishEdit", err.getMessage());
    	}
	}

	
	
	/**
	 * For a stored row the header switches to edit mode and each field is filled from fetchNote;
	 * for a new entry Delete and Done are disabled until adjustNew enables them after the first
	 * save. Any exception is logged and leaves the form filled only as far as it got.
	 */
	private void populateFields() {
		try{
			if ((mRowId != null) && (mRowId != 0)) {
				TextView txtHeader = (TextView) findViewById(R.id.header);
				txtHeader.setText("Edit Wish List Item");
				Button deleteButton = (Button) findViewById(R.id.delete);
				deleteButton.setEnabled(true);
	        		
				mDbHelper.open();
				Cursor note = mDbHelper.fetchNote(mRowId);
				if (note.moveToFirst()){
					do {
						strName = note.getString(note.getColumnIndexOrThrow("name"));
						puid = note.getString(note.getColumnIndexOrThrow("puid"));
						strNote = note.getString(note.getColumnIndexOrThrow("note"));
						intCategory = note.getInt(note.getColumnIndexOrThrow("category"));
						fltRating = note.getFloat(note.getColumnIndexOrThrow("rating"));
						upc = note.getString(note.getColumnIndexOrThrow("barcode"));
						
						txtName.setText(strName);
		        		// Find value in Spinner
		        		for (int i = 0; i < chcCategory.getCount(); i++) {
		        		    Cursor value = (Cursor) chcCategory.getItemAtPosition(i);
		        		    long id = value.getLong(value.getColumnIndex("_id"));
		        		    if (id == intCategory) {
		        		        chcCategory.setSelection(i);

		        		    }
		        		}
						txtNote.setText(strNote);
						wine_ratingbar.setRating(fltRating);
						
					} while (note.moveToNext());
					
				}
				note.close();
				mDbHelper.close();
	        }else{
	        	Button deleteButton = (Button) findViewById(R.id.delete);
	        	deleteButton.setEnabled(false);
	        	Button shareButton = (Button) findViewById(R.id.share);
	        	shareButton.setEnabled(false);
	        }
    	}catch(Exception err){
        	Log.e("WishEdit",err.toString());
    	}
    }
    
    /**
     * Starts a fresh WishEdit with no extras, so it opens as a new entry with its own puid; this
     * screen stays on the back stack.
     */
    private void addAnother(){
    	//call this activity again
    	Intent i = new Intent(this, WishEdit.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
    }

    private void saveState() {
    	try{
    		mDbHelper.open();
    		
			strName = txtName.getText().toString().trim();
			strNote = txtNote.getText().toString().trim();
			// The spinner position, not the row's "_id", is stored as the category.
			intCategory = chcCategory.getSelectedItemPosition();
			fltRating = wine_ratingbar.getRating();
			
			// A stored row is updated in place; otherwise a row is inserted with this screen's
			// puid, and a positive id is kept so the next save updates it.
			if (mRowId != null && mRowId != 0) {
				mDbHelper.updateNote(mRowId, strName, intCategory, fltRating, strNote, upc);	
			} else {
				mDbHelper.getCount();
				long rowId = mDbHelper.createNote(strName, puid, intCategory, fltRating, strNote, upc);
				if(rowId > 0) {
					mRowId = rowId;
				}
			}
			mDbHelper.close();
    	}catch(Exception err){
        	status = (TextView) findViewById(R.id.status);
        	status.setText("There was a problem saving this item");
        	FlurryAgent.onError("WishEdit Error", "Error saving:" + err.getMessage(), "WishEdit");
        	// the confirm button's handler must not go on as if the item were saved
        	throw new RuntimeException(err);
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try{
        	// Lets a recreated activity keep editing the same row; a stored 0 is treated as new on
        	// restore, and the intent extras are read again.
        	if (mRowId!=null) outState.putLong("_id", mRowId);
        }catch(Exception err_resume){
        	Log.i("WishEdit",err_resume.getMessage());
        }
    }
    
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	   switch (item.getItemId()) {
	   		case(0):
			    Intent homeIntent = new Intent(this, Main.class);
			    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(homeIntent);
			    return true;
	        case(1):
			    Intent settingsIntent = new Intent(this, Settings.class);
			    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    startActivity(settingsIntent);
			    return true;
	        case(2):
			    Intent exitIntent = new Intent(this, Main.class);
			    exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    // Main receives mode "exit"; CLEAR_TOP removes activities above Main, and this one
			    // finishes as well.
			    exitIntent.putExtra("mode","exit");
			    startActivity(exitIntent);
			    finish();
			    return true;
	   }
	   return false;
	 }
 	 
	 @Override
	 public void onStart() {
	    super.onStart();
	    // Opens the analytics session that onEndSession in onStop closes; the key string is passed
	    // as it stands.
	    FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	 }

	 @Override
	 public void onStop() {
	    FlurryAgent.onEndSession(this);
	    super.onStop();
	 }

		@Override
		protected void onPause() {
			super.onPause();
			//stop progress dialogue
			if ((myAlertDialog != null) && (myAlertDialog.isShowing())){
				myAlertDialog.dismiss();
			}
			if ((myProgressDialog != null) && (myProgressDialog.isShowing())){
				myProgressDialog.dismiss();
			}
		}
	 
	 @Override
		public void onDestroy() {
			super.onDestroy();
			// Closes the category cursor the spinner adapter kept open after CategoryDb was closed
			// in onCreate.
			adapterCategory.getCursor().close();
			//stop progress dialogue
			if ((myAlertDialog != null) && (myAlertDialog.isShowing())){
				myAlertDialog.dismiss();
			}
			if ((myProgressDialog != null) && (myProgressDialog.isShowing())){
				myProgressDialog.dismiss();
			}
		}
	 
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	     // Defers entirely to the base class.
	     super.onConfigurationChanged(newConfig);
	 }    
}
