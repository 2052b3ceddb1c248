/*
 * Collects a name and an email, checks that both are non-empty, and passes them to ImportWeb
 * through the intent extras "nickname" and "email". onCreate builds the form, fills the name from
 * the saved "nickname" preference, and wires the send button to startImport and the four tab
 * labels to one shared listener. startImport shows at most one warning dialog per tap and keeps it
 * in myAlertDialog, so that onPause and onDestroy can dismiss it. The tab bar and options menu
 * only start other screens, and the Flurry session opened in onStart is closed in onStop.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class ImportServer extends Activity {
	DbAdapter db = new DbAdapter(this);

	private EditText txtName;
	private EditText txtEmail;
	private SharedPreferences prefs;

	boolean bSuccess = false;
	String strName;
	String strEmail;
	String strBody;
	
	private AlertDialog myAlertDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView; the framework throws if content
        // has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);         

        setContentView(R.layout.importserver);
        
		txtName = (EditText) findViewById(R.id.import_name);
		txtEmail = (EditText) findViewById(R.id.import_email);
		
		//prefill the name from the saved nickname
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The empty default leaves the name field blank when no nickname was saved, so the first
        // tap on send will ask for a name.
        String strNickPref = prefs.getString("nickname", "");
		txtName.setText(strNickPref);
        
		//button click
		Button shareButton = (Button) findViewById(R.id.import_send);
		shareButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	startImport();
		    }
		});
		
		setListeners();

    }
    
    /**
     * Both fields are read again on every tap. The name is checked first, and the email only if
     * the name passed, so a form with both fields empty shows only the name warning. The match
     * against "" is exact, so a value made only of spaces passes.
     */
    private void startImport() {
        strName = txtName.getText().toString();
        strEmail = txtEmail.getText().toString();
        strBody = "";
        bSuccess = true;
        
        if (strName.equals("")) { 
        	bSuccess = false;
	    	try { 
	    		// The dialog is kept in the field rather than a local so that its OK handler and
	    		// the lifecycle methods can reach it; each failed tap replaces the reference with
	    		// a new dialog.
	    		myAlertDialog = new AlertDialog.Builder(ImportServer.this).create();
				myAlertDialog.setIcon(R.drawable.dialog);
				myAlertDialog.setTitle("Liquor");
	    		myAlertDialog.setMessage("Please enter a Name");
	    		myAlertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) { 
	    				if (myAlertDialog.isShowing()) {
	    					myAlertDialog.dismiss();
	    				}
	    			}
	    		});
	    		myAlertDialog.show();
	    	} catch (Exception e) {
	    		Log.i("ItemEdit", e.getMessage());
	    	}
        }
         
        // The bSuccess guard stops a second dialog from opening on top of the name warning.
        if (bSuccess && strEmail.equals("")) {
        	bSuccess = false;
	    	try { 
	    		myAlertDialog = new AlertDialog.Builder(ImportServer.this).create();
				myAlertDialog.setIcon(R.drawable.dialog);
				myAlertDialog.setTitle("Liquor");
	    		myAlertDialog.setMessage("Please enter the email address you specified when exporting");
	    		myAlertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) { 
	    				if (myAlertDialog.isShowing()) {
	    					myAlertDialog.dismiss();
	    				}
	    			}
	    		});
	    		myAlertDialog.show();
	    	} catch (Exception e) {
	    		Log.i("ItemEdit", e.getMessage());
	    	}
        }

        // These extra keys must match the ones ImportWeb reads in its onCreate, or the import page
        // receives empty values.
        if (bSuccess) {
	        Intent i = new Intent(this, ImportWeb.class);
	        i.putExtra("nickname", strName);
	        i.putExtra("email", strEmail);
	        startActivity(i);		
        }
        
    }

    
    @Override
    protected void onResume() {
        super.onResume();
    }

    
    /**
     * Shared by the four tab labels. Only tab1 adds CLEAR_TOP, so going to Main removes the
     * screens above an existing Main instead of stacking a new one; the other tabs push a new
     * screen. NO_ANIMATION suppresses the transition.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

    	@Override
    	public void onClick(View v) {
    	    Intent myIntent = null, playIntent = null, infoIntent = null, toolsIntent = null;
    	    
    		switch(v.getId()) { 
    		case R.id.tab1:
    		    playIntent = new Intent(ImportServer.this, Main.class);
    		    playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		    playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
    		    startActivity(playIntent);          		
    			break;
    		case R.id.tab2:
    			myIntent = new Intent(ImportServer.this, Search.class);
    			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			startActivity(myIntent);
    			break;
    		case R.id.tab3:
    			infoIntent = new Intent(ImportServer.this, Others.class);
    			infoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			startActivity(infoIntent);
    			break;
    		case R.id.tab4:
    			toolsIntent = new Intent(ImportServer.this, Dashboard.class);
    			toolsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			startActivity(toolsIntent);
    			break;
    		} 

    	}
    };  
   	
   	
	/**
	 * Must run after setContentView, because findViewById only finds views in the inflated layout;
	 * a layout without one of these ids gives null and throws here.
	 */
	private void setListeners() {
		TextView tabView = (TextView) findViewById(R.id.tab1);
		tabView.setOnClickListener(onClickListener);
		tabView = (TextView) findViewById(R.id.tab2);
		tabView.setOnClickListener(onClickListener);
		tabView = (TextView) findViewById(R.id.tab3);
		tabView.setOnClickListener(onClickListener);
		tabView = (TextView) findViewById(R.id.tab4);
		tabView.setOnClickListener(onClickListener);
	}


	//MENU
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Item ids 0, 1 and 2 are the values onOptionsItemSelected switches on, so changing an id
	    // here means changing it there too.
	    menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");

	    return true;
	}
	
	//MENU Listener
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Intent settingsActivity  = null, exitIntent = null, homeIntent = null;
	    boolean bFlag = false;
	    
		// Returns true only for the three known ids; any other item returns false and is left to
		// the framework.
		switch (item.getItemId()) {
	    case 0:
	        homeIntent = new Intent(this, Main.class);
	        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(homeIntent);
	        bFlag = true;
	        break;
	    case 1:
	        settingsActivity = new Intent(this, Settings.class);
	        settingsActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        startActivity(settingsActivity);
	        bFlag = true;
	        break;
	    case 2:
	    	// Exit clears back to Main and tags the intent with mode "exit", then finishes this
	    	// screen so that it is not left on the stack.
	    	exitIntent = new Intent(this, Main.class);
	    	exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	exitIntent.putExtra("mode", "exit");
	    	startActivity(exitIntent);
	    	finish();
	    	bFlag = true;
	    	break;
	   }
	   return bFlag;
	}
	

	@Override
	public void onStart() {
	    super.onStart();
	    // Starts the Flurry session that onStop ends; the two calls must stay paired.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
	    FlurryAgent.onEndSession(this);
	    super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing the dialog here keeps it from staying attached after the activity leaves the
		// screen. The null check covers the case where no validation has failed yet.
		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			myAlertDialog.dismiss();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			myAlertDialog.dismiss();
		}
	}

}
