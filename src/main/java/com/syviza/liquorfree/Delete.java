/*
 * Shows every stored rating as a checkbox and deletes the checked ones in bulk after a
 * confirmation dialog. showItems reads rows from DbAdapter and builds one CheckBox per row,
 * storing the row id as the view id and the third column as the tag. The delete button copies the
 * checked boxes into three parallel lists, and the dialog's OK handler consumes them. For each
 * entry it deletes the database row and a matching .jpg file, then rebuilds the list. The tab
 * views and the options menu only start other activities.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;

public class Delete extends Activity
{
	/**
	 * arrNames, arrIds and arrPuids are parallel: index i in each describes the same checked box,
	 * so they must always be filled and cleared together.
	 */
	ArrayList<String> arrNames;
	ArrayList<Integer> arrIds;
	ArrayList<String> arrPuids;
	LinearLayout layout;
	private DbAdapter mDbHelper;
	/**
	 * Running total added to by showItems; it must be zeroed before showItems runs again, or the
	 * status line counts rows twice.
	 */
	int intCount=0;
	/**
	 * Kept as a field so onPause and onDestroy can dismiss a dialog that is still open.
	 */
	private AlertDialog myAlertDialog = null; 
	int intDeleteCount=0;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.delete);
        // Runs after setContentView because setListeners looks up the tab views in the inflated
        // layout.
        setListeners();
        
        arrNames=new ArrayList<String>();
        arrIds=new ArrayList<Integer>();
        arrPuids=new ArrayList<String>();
        
        mDbHelper = new DbAdapter(this);
        
        // The loops below cast every child of this container to CheckBox, so it must hold nothing
        // else.
        layout=(LinearLayout) findViewById(R.id.view_empty);
	    
	    final Button btnDelete = (Button)findViewById(R.id.btn_delete);
	    final Button btnCheckAll = (Button)findViewById(R.id.btn_checkall);    
	    final Button btnUncheckAll = (Button)findViewById(R.id.btn_uncheckall);

	    showItems();
	    
	    btnDelete.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View view) 
	        {
	        	String strDelete="";
	        	// Starts from empty lists so a selection from an earlier cancelled or finished
	        	// delete cannot carry over.
	        	arrNames.clear();
	    		arrIds.clear();
	    		arrPuids.clear();
	    		intDeleteCount=0;
	    		
	            for(int i=0;i<layout.getChildCount();i++)
	            {
	                CheckBox checkbox=(CheckBox)layout.getChildAt(i);
	                if(checkbox.isChecked())
	                {
	                	strDelete+="name="+checkbox.getText();
	                	strDelete+="tag="+checkbox.getTag();
	                	strDelete+="id="+checkbox.getId();
	                	strDelete+="\n";
	                	arrNames.add(checkbox.getText().toString());
	                	// The view id is the database row id that showItems assigned, so it can be
	                	// passed straight to deleteNote.
	                	arrIds.add(checkbox.getId());
	                	arrPuids.add(checkbox.getTag().toString());
	                	intDeleteCount++;
	                }
	            }
	            // With nothing checked, a toast is shown and no dialog opens, so the OK handler
	            // never runs on empty lists.
	            if(intDeleteCount==0){
	            	strDelete="Please check a rating to delete";
	            	Toast msg=Toast.makeText(Delete.this, strDelete, Toast.LENGTH_LONG);
		    		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset());
		    		msg.show();
	            }else{
		            confirmDelete();
	            }
	        }
	    });
	    
	    btnCheckAll.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View view) 
	        {
	        	for(int i=0;i<layout.getChildCount();i++)
	            {
	                CheckBox checkbox=(CheckBox)layout.getChildAt(i);
	                checkbox.setChecked(true);
	            }
	        }
	    });
	    
	    btnUncheckAll.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View view) 
	        {
	        	for(int i=0;i<layout.getChildCount();i++)
	            {
	                CheckBox checkbox=(CheckBox)layout.getChildAt(i);
	                checkbox.setChecked(false);
	            }
	        }
	    });
    }
	/**
	 * Builds and shows the confirmation dialog from the lists filled by the delete button. For two
	 * checked rows named Gin and Rum, the message ends with "(2 checked)", a blank line, then Gin
	 * and Rum on separate lines. Any exception while building the dialog is only logged.
	 */
	private void confirmDelete()
    { 
        try
    	{
    		myAlertDialog = new AlertDialog.Builder(this).create();
    		myAlertDialog.setIcon(R.drawable.dialog);
    		myAlertDialog.setTitle("Confirm Bulk Delete");
    		String strMessage="Are you sure you want to delete the following ratings?\n";
    		strMessage+="("+intDeleteCount+" checked)\n";
    		for(int i=0;i<arrIds.size();i++){
    			strMessage+="\n"+arrNames.get(i);
        	}
    		myAlertDialog.setMessage(strMessage);
    		myAlertDialog.setButton("OK", new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int whichButton) 
    			{
    				for(int i=0;i<arrIds.size();i++){
    					// The database is opened and closed once for each row instead of once for
    					// the whole batch.
    					mDbHelper.open();
	  					mDbHelper.deleteNote(arrIds.get(i));
	  					mDbHelper.close();
    					
	  					// The image path is built from the tag: a tag of abc gives the external
	  					// storage root followed by /Liquor/abc.jpg. A missing file is skipped
	  					// without error.
	  					String strExternalPath=Environment.getExternalStorageDirectory().toString()+"/Liquor/";
	  					String filename=strExternalPath+arrPuids.get(i)+".jpg";
	  					File fileThumbnail = new File(filename);
	  					if (fileThumbnail.exists()) {
	  						fileThumbnail.delete();
	  					}
		      	 	}
    				if(myAlertDialog.isShowing()){
    					myAlertDialog.dismiss();
    				}
    				
    				Toast msg=Toast.makeText(Delete.this, intDeleteCount+" ratings deleted", Toast.LENGTH_LONG);
    	    		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset());
    	    		msg.show();
    	    		
    	    		// The count is zeroed and the old boxes are removed before showItems, so the
    	    		// rebuilt list is not appended to the old one.
    	    		intCount=0;
    	    		layout.removeAllViews();
    	    		arrNames.clear();
    	    		arrIds.clear();
    	    		arrPuids.clear();
    	    		intDeleteCount=0;
    	    		showItems();
    			}
    		});
    		myAlertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int whichButton) 
    			{
    				// Cancel only empties the lists; the checkboxes keep their checked state for
    				// another try.
    				arrNames.clear();
    	    		arrIds.clear();
    	    		arrPuids.clear();
    	    		intDeleteCount=0;
    			}
    		});
    		myAlertDialog.show();
    	}
        catch(Exception e)
    	{
    		Log.i("Delete",e.getMessage());
    	}
    }
	/**
	 * Reads rows through getItemsAsc and expects column 0 to be the id, column 1 the name and
	 * column 2 the tag. An empty cursor fails moveToFirst, so no boxes are added and the status
	 * shows intCount unchanged. Any exception is logged and can leave the status text un-updated.
	 */
	private void showItems()
	{
		try
		{
			DbAdapter db = new DbAdapter(this);
  			db.open();
  			Cursor c = db.getItemsAsc();
  			
  			if (c.moveToFirst())
  			{
  				do{
  					int id = c.getInt(0);
  					String strName = c.getString(1);
  					String strPuid = c.getString(2);
  					
					CheckBox chkItem = new CheckBox(this);
					chkItem.setText(strName);
					chkItem.setTag(strPuid);
					chkItem.setId(id);
					layout.addView(chkItem);
					intCount++;
  				}while (c.moveToNext());
  			}
  			// The cursor is closed before the adapter that produced it.
  			c.close();
  			db.close();
	    	
	    	TextView txtStatus=(TextView)findViewById(R.id.status);
	    	txtStatus.setText(intCount+" ratings total");
		}
  		catch (Exception e) 
  		{
  			Log.i("Delete","error="+e.toString());	
  		}
	}
	/**
	 * All four tab views share one listener, which tells them apart by view id.
	 */
	private void setListeners()
    {
		TextView tab1 = (TextView)findViewById(R.id.tab1);
        tab1.setOnClickListener(onClickListener);
        TextView tab2 = (TextView)findViewById(R.id.tab2);
        tab2.setOnClickListener(onClickListener);
        TextView tab3 = (TextView)findViewById(R.id.tab3);
        tab3.setOnClickListener(onClickListener);
        TextView tab4 = (TextView)findViewById(R.id.tab4);
        tab4.setOnClickListener(onClickListener);
    }
	private View.OnClickListener onClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
		  	switch (v.getId()) 
		  	{
                case R.id.tab1:
                	Intent playIntent = new Intent(Delete.this, Main.class);
                    playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // CLEAR_TOP brings an existing Main instance forward and finishes the
                    // activities above it. The other tabs stack a new activity on top instead.
                    playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(playIntent);
                    break;
                case R.id.tab2:
                	Intent searchIntent = new Intent(Delete.this, Search.class);
                	searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(searchIntent);
                    break;
                case R.id.tab3:
                	Intent infoIntent = new Intent(Delete.this, Others.class);
                	infoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(infoIntent);
                    break;
                case R.id.tab4:
                	Intent myIntent = new Intent(Delete.this, Dashboard.class);
                	myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
		    }
		}	
    };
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
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
	    switch(item.getItemId())
	    {
		    case 0:
		    {
		    	Intent homeIntent = new Intent(Delete.this,Main.class);
		    	homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(homeIntent);
		    	return true;
		    }
		    case 1:
	        {
		    	Intent settingsIntent = new Intent(Delete.this,Settings.class);
		    	settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	startActivity(settingsIntent);
		    	return true;
	        }
		    case 2:
	        {
		    	Intent exitIntent = new Intent(Delete.this,Main.class);
		    	exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	// Exit returns to Main with the extra mode=exit and finishes this screen. The
	        	// effect of that extra depends on Main.
	        	exitIntent.putExtra("mode", "exit");
	        	startActivity(exitIntent);
	            finish();
		    	return true;
	        }
	    }
	    // Returning false for any other id leaves the item to default handling.
	    return false; 
    }
    @Override
	public void onStart() 
	{
  	  super.onStart();
  	  // The analytics session is opened here and closed in onStop, so each visible period of the
  	  // screen is one session.
  	  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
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
		// Any open dialog is dismissed when the activity pauses, so it does not stay attached to a
		// window that is going away.
		if(myAlertDialog!=null)
		{
			if(myAlertDialog.isShowing()){
				myAlertDialog.dismiss();
			}
		}
	}
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	if(myAlertDialog!=null)
		{
			if(myAlertDialog.isShowing()){
				myAlertDialog.dismiss();
			}
		}
    }
}
