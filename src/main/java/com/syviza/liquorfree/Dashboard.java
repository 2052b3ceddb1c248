/*
 * Shows a grid of tabs and buttons and turns each click into a screen launch. setListeners gives
 * every view one shared listener, which asks target for the screen class of the clicked id and
 * starts that screen without animation. The options menu offers the same Home and Settings jumps,
 * plus Exit, which hands Main an exit request and finishes this screen. Analytics sessions open in
 * onStart and close in onStop.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

/**
 * Tools screen: one button for each tool of the app.
 */
public class Dashboard extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the no-title request to come before setContentView, and setListeners
		// needs the inflated layout to find its views.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dashboard);
		setListeners();
	}

	private void setListeners() {
		int[] ids = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4};
		for (int id : ids) {
			// Every id here must exist in the dashboard layout; otherwise findViewById gives null
			// and setOnClickListener throws.
			TextView mTab = (TextView) findViewById(id);
			mTab.setOnClickListener(onClickListener);
		}
		int[] buttons = {R.id.btn_new, R.id.btn_wish, R.id.btn_stats, R.id.btn_settings, R.id.btn_export,
				R.id.btn_import, R.id.btn_bulkscan, R.id.btn_csv, R.id.btn_delete, R.id.btn_my, R.id.btn_about};
		for (int id : buttons) {
			Button mButton = (Button) findViewById(id);
			mButton.setOnClickListener(onClickListener);
		}
	}

	/** The screen that each tab and button opens; tab4 is this screen. */
	private Class<?> target(int id) {
		switch (id) {
		case R.id.tab1: return Main.class;
		case R.id.tab2: return Search.class;
		case R.id.tab3: return Others.class;
		case R.id.btn_new: return ItemEdit.class;
		case R.id.btn_wish: return Wishlist.class;
		case R.id.btn_stats: return Stats.class;
		case R.id.btn_settings: return Settings.class;
		case R.id.btn_export: return ExportServer.class;
		case R.id.btn_import: return ImportServer.class;
		case R.id.btn_bulkscan: return Bulk.class;
		case R.id.btn_csv: return Csv.class;
		case R.id.btn_delete: return Delete.class;
		case R.id.btn_my: return History.class;
		case R.id.btn_about: return WhatsNew.class;
		}
		// tab4 and any other id land here, so clicking them starts nothing.
		return null;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Class<?> target = target(v.getId());
			if (target != null) {
				Intent mIntent = new Intent(Dashboard.this, target);
				// Home clears the screens above Main instead of stacking another one.
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | (target == Main.class ? Intent.FLAG_ACTIVITY_CLEAR_TOP : 0));
				Dashboard.this.startActivity(mIntent);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,0,0,"Home");
		menu.add(0,1,0,"Settings");
		menu.add(0,2,0,"Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean booReturn = false;
		switch (item.getItemId()) {
		case (0): { //home
			Intent mIntent = new Intent(this, Main.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);
			booReturn = true;
			break;
		}
		case (1): { //settings
			Intent mIntent = new Intent(this, Settings.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(mIntent);
			booReturn = true;
			break;
		}
		case (2): { //exit
			Intent mIntent = new Intent(this, Main.class);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Main is brought forward with the screens above it cleared and is given mode=exit,
			// and this screen finishes as well.
			mIntent.putExtra("mode", "exit");
			startActivity(mIntent);
			finish();
			booReturn = true;
			break;
		}
		}
		return booReturn;
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		// The session ends before super.onStop, mirroring onStart, which opens it after
		// super.onStart.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
