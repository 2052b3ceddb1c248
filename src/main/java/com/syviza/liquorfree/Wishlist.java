/*
 * Shows the wish list as a scrolling list with an item count above it. Category names come once
 * from CategoryDb, and the items come from WishDb. onCreate loads the category id and name pairs,
 * then fillData rebuilds the parallel row lists that IconicAdapter reads by position. Tapping the
 * header image or an empty list opens WishEdit to add an item, and tapping a row opens WishEdit
 * for that item; each return reloads the list through onActivityResult.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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

import java.util.ArrayList;

public class Wishlist extends ListActivity {
	
	/**
	 * Request codes for WishEdit; onActivityResult does not check them, so both lead to the same
	 * reload.
	 */
	private static final int ACTIVITY_CREATE=0;
	private static final int ACTIVITY_VIEW=2;
	
	TextView selection;
	/**
	 * matches, arrDetails, arrRatings, arrIcons and arrIDs are parallel lists, where index i of
	 * each describes the same row; fillData refills them together.
	 */
	ArrayList<String> matches,arrIDs,arrDetails;
	ArrayList<Float> arrRatings;
	ArrayList<Integer> arrIcons;
	int intSelected,intSort;
	String strPassword;
	/**
	 * Category ids and names, aligned by index, are loaded once in onCreate and turn an item's
	 * varietal id into its category label.
	 */
	ArrayList<Integer> arrCategoryIds;
	ArrayList<String> arrCategories;
	static boolean bMatch=false;
	ArrayList<String> arrCompleted; 
	/**
	 * True while the list shows only the intro text instead of items; the adapter then hides the
	 * rating bar.
	 */
	private boolean bIntro=false;
	TextView statView;

	
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.wishlist);
		
		Bundle extras = getIntent().getExtras();
		// An intent carrying mode "exit" makes this activity finish itself.
		if(extras != null && extras.getString("mode") != null)
		{
			if(extras.getString("mode").equals("exit"))
				finish();
		}
		
		matches=new ArrayList<String>();
		arrDetails= new ArrayList<String>();
		arrRatings=new ArrayList<Float>();
		arrIcons=new ArrayList<Integer>();
		arrCategoryIds= new ArrayList<Integer>();
		arrCategories= new ArrayList<String>();
		
		ImageView header= (ImageView) findViewById(R.id.header);
		
		// Header row added above the items; because of it, list positions are one higher than
		// indexes into the row lists.
		statView=new TextView(this);
		statView.setGravity(Gravity.CENTER);
		statView.setHeight(40);
		statView.setTextColor(getResources().getColor(R.color.gray));
		getListView().addHeaderView(statView);
		
		// The category lists must be filled before fillData, which looks up each item's category
		// in them.
		CategoryDb db = new CategoryDb(this);
	    db.open();
	    Cursor c = db.getDropdown();
	    if (c.moveToFirst())
		{
	    	do {
	    		
		    	arrCategoryIds.add(c.getInt(c.getColumnIndexOrThrow("spinner_id")));
		    	arrCategories.add(c.getString(c.getColumnIndexOrThrow("name")));
		
		    	} 
		    while (c.moveToNext());
		}
		c.close();
	    db.close();
	    
	    fillData();
	    setListeners();
    
	    header.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
					createNote();
			}
		});
	}
	private void fillData() {
    	// Every call starts from empty lists, so reloading after an edit does not duplicate rows.
    	matches.clear(); arrDetails.clear(); arrRatings.clear(); arrIcons.clear();
    	arrIDs= new ArrayList<String>();
    	bIntro=false;
    	
    	int intCount=0;
    	WishDb db = new WishDb(this);
	    db.open();
	    Cursor c = db.getCount();
	    if (c.moveToFirst())
		{
	    	do {
	    		// Column 0 holds the total, for example 1 shows "1 item" and 3 shows "3 items".
	    		int total =c.getInt(0);
	    		if(total==1)
	    			statView.setText(total + " item");
		    	else
		    		statView.setText(total + " items");
		
		    	} 
		    while (c.moveToNext());
		}
		c.close();
		// Columns are read by position: 0 id, 1 name, 3 varietal id, 4 rating, 7 note.
		c = db.getItemsSorted(intSort);
	    if (c.moveToFirst())
	    {
			do {
				String strName=c.getString(1);
				int intVarietal = c.getInt(3);
				String strNote = c.getString(7);
				float fltRating = c.getFloat(4);
						
				
				String strDetails="";
				try{
					// When the varietal id is not in the category list, indexOf returns -1, get
					// throws, and the empty catch leaves the details without a category; an empty
					// category name is also skipped.
					int index = arrCategoryIds.indexOf(intVarietal);
					if (arrCategories.get(index).equals(""))
					{}
					else
						strDetails += arrCategories.get(index) + ". ";
				}catch(Exception e){}
			  	  
		    	matches.add(strName);
		    	arrRatings.add(fltRating);
		    	// shorten long notes to an excerpt
		    	if (strNote.length()>26)
		    		strNote=strNote.substring(0,25).trim() + "..";
					
		    	// Details are the category label, if any, then the note; a 30 character note keeps
		    	// its first 25 characters, trimmed, plus "..", while a 26 character note is kept
		    	// whole.
		    	strDetails += strNote;
		    	arrDetails.add(strDetails);
		    	arrIcons.add(0);
		    	arrIDs.add(c.getString(0));
			   intCount++;  	
		
		    	} 
		    while (c.moveToNext());
	    }
	    c.close();
	    db.close();
	    
	    // With no items, one intro row is added to the display lists but not to arrIDs, so arrIDs
	    // stays empty and onListItemClick treats any tap as a request to add an item; the count
	    // text is blanked.
	    if(matches.size()==0){
	    	bIntro=true;
	    	matches.add("Keep track of your wish list of liquors to try.\n\nTap the Add button in the upper right to add an item to your wish list.\n\n\n\n\n\n\n\n\n\n\n\n\n");
	    	arrDetails.add("");arrRatings.add(0.0f); arrIcons.add(0);
	    	statView.setText("");
	    }
    
	    // A fresh adapter is set on each reload so the list shows the rebuilt lists.
	    setListAdapter(new IconicAdapter(this));
    }
    private void createNote() {
        // Started for a result so that returning from WishEdit triggers onActivityResult and a
        // reload.
        Intent i = new Intent(this, WishEdit.class); i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, ACTIVITY_CREATE); 
    }
    @Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		//check if intro OR list is empty
		if(arrIDs.size()==0){
			createNote();
			return;
		}
		// position 0 is the header view
		if(position==0) return;
		String strIndex;
		// Shift past the header, so list position 1 maps to row index 0.
		int index = position-1;
		strIndex=arrIDs.get(index);
		// A row whose id is a single space is ignored.
		if(strIndex.equals(" "))
			return;
		// The id is passed as a long in the "_id" extra so WishEdit opens that item.
		long lngIndex = Long.parseLong(strIndex);
    	Intent i = new Intent(this, WishEdit.class); 
    	i.putExtra("_id", lngIndex);
    	startActivityForResult(i, ACTIVITY_VIEW);
    }
    
	private void setListeners()
	{
		TextView tab1=(TextView)findViewById(R.id.tab1);
		TextView tab2=(TextView)findViewById(R.id.tab2);
		TextView tab3=(TextView)findViewById(R.id.tab3);
		TextView tab4=(TextView)findViewById(R.id.tab4);
		
		tab1.setOnClickListener(onClickListener);
		tab2.setOnClickListener(onClickListener);
		tab3.setOnClickListener(onClickListener);
		tab4.setOnClickListener(onClickListener);
	}
	/**
	 * One listener serves all four tabs and picks the target screen from the clicked view's id;
	 * the first tab adds CLEAR_TOP so an existing Main in the task is brought back instead of
	 * stacked again.
	 */
	private View.OnClickListener onClickListener= new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case(R.id.tab1):
				Intent playIntent = new Intent(Wishlist.this,Main.class);
				playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(playIntent);
				break;
			case(R.id.tab2):
				Intent myIntent = new Intent(Wishlist.this,Search.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				break;
			case(R.id.tab3):
				Intent myIntent3 = new Intent(Wishlist.this,Others.class);
				myIntent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent3);
				break;
			case(R.id.tab4):
				Intent myIntent4 = new Intent(Wishlist.this,Dashboard.class);
				myIntent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent4);
				break;

			}
		}
	};
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {	    
	    	// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
	    	menu.add(0, 0, 0, "Home");
	    	menu.add(0, 1, 0, "Settings");
	    	menu.add(0, 2, 0, "Exit"); 
	    	
	    	return true;
	    }
	    /**
	     * Adapter over matches that fills each row from the parallel lists at the same position.
	     */
	    class IconicAdapter extends ArrayAdapter<String> {
	        
	        Activity context;
	        IconicAdapter(Activity context){
	          super(context,R.layout.row,matches);
	          this.context = context;
	        }
	        
	      public View getView(int position,View convertView,ViewGroup parent){
	          
	        // A new row is inflated on every call; convertView is not reused.
	        View row = context.getLayoutInflater().inflate(R.layout.row,null);
	        TextView label = (TextView)row.findViewById(R.id.label);
	        TextView details = (TextView)row.findViewById(R.id.details);
	        RatingBar list_ratingbar = (RatingBar)row.findViewById(R.id.list_ratingbar);
	        ImageView icon = (ImageView)row.findViewById(R.id.icon);
	        
	        if(bIntro)list_ratingbar.setVisibility(View.INVISIBLE);
	        label.setText(matches.get(position));
	        details.setText(arrDetails.get(position).trim());
	        // A rating of -1 hides the bar instead of showing stars.
	        if(arrRatings.get(position)==-1)
	        list_ratingbar.setVisibility(View.INVISIBLE);
	        else
	        list_ratingbar.setRating(arrRatings.get(position));
	      
	        // Each row starts with the list icon; a row whose id is a single space gets the blank
	        // icon.
	        icon.setImageResource(R.drawable.list);
	        if(position>0)
	     if(arrIDs.get(position).equals(" "))
	        icon.setImageResource(R.drawable.blank);
	       
	        return(row);
	        }
	    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case 0:
	    	Intent homeIntent = new Intent(Wishlist.this,Main.class);
	    	homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(homeIntent);
	        return true;
	    case 1:	
	    	Intent settingsIntent = new Intent(Wishlist.this,Settings.class);
	    	settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	startActivity(settingsIntent);
	        return true;
	    	
	    case 2:	
	    	// Exit goes back to Main with mode "exit" after clearing the activities above it, then
	    	// closes this screen too.
	    	Intent exitIntent = new Intent(Wishlist.this,Main.class); 
	    	exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	exitIntent.putExtra("mode", "exit");
	    	startActivity(exitIntent);
	    	finish();
	        return true;
	    }
		return false;
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent); 

        // Any return from WishEdit, saved or cancelled, reloads the list from the database.
        fillData();
    };
    protected void onPause(){
    	super.onPause();
    	// The shared static flag is reset each time this screen leaves the foreground.
    	bMatch=false;
    }
	@Override
	public void onStart() {
	    super.onStart();
	    // The analytics session runs from onStart until onEndSession in onStop.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	 
	@Override
	public void onStop() {
	    FlurryAgent.onEndSession(this);
	    super.onStop();
	}
}
