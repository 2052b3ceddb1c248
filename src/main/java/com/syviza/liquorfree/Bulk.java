/*
 * Runs a repeated barcode-scanning loop that adds each scanned item to the list kept by DbAdapter.
 * A Scan tap launches the scanner through IntentIntegrator. onActivityResult stores the code in
 * upc, shows a progress dialog and starts a worker thread that reads the lookup server's reply
 * into strReturn, then posts a Runnable back to the UI thread. That Runnable reads strReturn: a
 * returned name is checked against saved barcodes and stored unless it is a duplicate, while
 * "notfound" reveals a name field and Add button so the user can type one. The fields upc,
 * strReturn, intAdded and intSkipped are shared by these handlers, and Scan's listener is replaced
 * each round to fit the current state.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class Bulk extends Activity {

	// Log tag
	private static final String TAG = "Bulk";

	/**
	 * Barcode of the latest scan, read by the Add handler, the lookup thread and the duplicate
	 * check, so it must be set before any of them runs.
	 */
	private String upc = "";
	private ProgressDialog myProgressDialog = null;
	/**
	 * Reply written by the worker thread and read by the UI Runnable after the post: either one of
	 * the markers "notfound", "nonetwork" and "error", or an item name, with each line ending in a
	 * newline until it is trimmed.
	 */
	private String strReturn = "";
	/**
	 * Running totals shown in the header as "Items added: N  Items skipped: M".
	 */
	private int intAdded = 0;
	private int intSkipped = 0;
	DbAdapter mDbHelper;
	ScrollView scroller;
	TextView txtHeader;
	TextView txtLog;
	Button btnScan;
	Button btnDone;
	EditText txtName;
	TextView lblName;
	Button btnAdd;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bulk);

		mDbHelper = new DbAdapter(this);
		btnScan = (Button) findViewById(R.id.btn_scan);
		btnDone = (Button) findViewById(R.id.btn_done);
		btnAdd = (Button) findViewById(R.id.btn_add);
		txtLog = (TextView) findViewById(R.id.txt_log);
		txtHeader = (TextView) findViewById(R.id.header);
		scroller = (ScrollView) findViewById(R.id.scroll);
		lblName = (TextView) findViewById(R.id.lbl_name);
		txtName = (EditText) findViewById(R.id.txt_name);

		// Handle Add button
		btnAdd.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String strName = txtName.getText().toString();
				mDbHelper.open();
				String puid = UUID.randomUUID().toString();
				// Manual entry for a barcode the server did not know: it stores the typed name
				// with a fresh random UUID and the scanned upc, leaving the other columns empty or
				// -1.
				mDbHelper.createNote(strName, puid, 0, 0, "", upc, "", "", "", "", "", "", -1, -1, "", "","", "", -1);
				mDbHelper.close();
				txtLog.append("\nSuccessfully added: " + strName + "\n");
				intAdded++;
				txtHeader.setText("Items added: " + intAdded + "  Items skipped: " + intSkipped);

				scrollDown();
				// Hides the manual-entry controls and points Scan back at a plain scan, replacing
				// the "Skip & Scan New" listener set for not-found items.
				btnAdd.setVisibility(View.INVISIBLE);
				lblName.setVisibility(View.INVISIBLE);
				txtName.setVisibility(View.INVISIBLE);
				txtName.setText("");
				btnScan.setText("Scan Another");
				btnScan.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						IntentIntegrator.initiateScan(Bulk.this);
					}
				});
			}
		});

		// Handle Scan button
		btnScan.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				IntentIntegrator.initiateScan(Bulk.this);
			}
		});

		// Handle Done button
		btnDone.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Bulk.this, Main.class);
				// CLEAR_TOP returns to an existing Main on the back stack and closes the
				// activities above it, this one included.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {

		// Barcode scanner request code
		case IntentIntegrator.REQUEST_CODE:

			// any result but a cancel means a successful scan occurred
			if (resultCode != RESULT_CANCELED) {

				// Get the scan result from the intent
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,
						resultCode, intent);

				// Be sure the result isn't null, to prevent exceptions
				if (scanResult != null) {
					// Save the barcode
					upc = scanResult.getContents();

					// Display progress spinner while doing lookup
					myProgressDialog = new ProgressDialog(Bulk.this);
					myProgressDialog.setIcon(R.drawable.barcode);
					myProgressDialog.setTitle("Looking up barcode");
					myProgressDialog.setMessage("Contacting Liquor Server...");
					myProgressDialog.show();

					// Save reference to the UI thread, to perform UI operations from,
					// via runnable
					final Handler uiThreadCallback = new Handler();

					// Runnable that performs UI operations -- is passed
					// to downloader thread to be run after downloading
					final Runnable runInUIThread = new Runnable() {
						public void run() {

							if (myProgressDialog != null && myProgressDialog.isShowing() == true) {
								try {
									myProgressDialog.dismiss();
								} catch (Exception e) {
								}
							}

							// Trims the newline the reader appends, so a reply of "notfound\n"
							// compares equal to "notfound".
							strReturn = strReturn.trim();

							// Check return string
							if (strReturn.equals("notfound")) {
								txtLog.append("\nItem not found");
								scrollDown();
								btnAdd.setVisibility(View.VISIBLE);
								lblName.setVisibility(View.VISIBLE);
								txtName.setVisibility(View.VISIBLE);
								btnScan.setText("Skip & Scan New");
								// While the manual-entry form is showing, Scan means skip: it
								// counts the skip, hides the form and starts the next scan at
								// once.
								btnScan.setOnClickListener(new Button.OnClickListener() {
									public void onClick(View v) {

										txtLog.append("\nSkipped\n");
										scrollDown();
										intSkipped++;
										txtHeader.setText("Items added: " + intAdded
												+ "  Items skipped: " + intSkipped);

										btnAdd.setVisibility(View.INVISIBLE);
										lblName.setVisibility(View.INVISIBLE);
										txtName.setVisibility(View.INVISIBLE);
										txtName.setText("");

										IntentIntegrator.initiateScan(Bulk.this);
									}
								});
							} else if (strReturn.equals("nonetwork")) {
								txtLog.append("\nUnable to connect to liquor server\n");
								scrollDown();
							} else if (strReturn.equals("error")) {
								txtLog.append("\nError looking up barcode\n");
								scrollDown();
							} else {
								try {
									txtLog.append("\nItem found: " + strReturn);

									boolean bDuplicate = false;

									// Check for duplicates, then write to database
									mDbHelper.open();
									// Any row with a count above zero marks the barcode as already
									// saved; for example, a count of 1 sets bDuplicate, skips the
									// insert and adds one to intSkipped.
									Cursor c = mDbHelper.getCountBarcode(upc);
									if (c.moveToFirst()) {
										do {
											int intCount = c.getInt(0);
											if (intCount > 0) {
												bDuplicate = true;

												txtLog.append("\nNOT ADDED. This item is already in your list.\n");
												intSkipped++;
											}
										} while (c.moveToNext());
									}
									c.close();
									mDbHelper.close();

									if (bDuplicate == false) {
										mDbHelper.open();
										String puid = UUID.randomUUID().toString();
										// The stored name is the trimmed server reply itself, so a
										// reply of several lines keeps its inner newlines.
										mDbHelper.createNote(strReturn, puid, 0, 0, "", upc,
												"", "", "", "", "", "", -1, -1, "", "", "","", -1);
										mDbHelper.close();
										txtLog.append("\nSuccessfully added\n");
										intAdded++;
									}

									txtHeader.setText("Items added: " + intAdded + "  Items skipped: "
											+ intSkipped);
									scrollDown();
									btnScan.setText("Scan Another");
									btnScan.setOnClickListener(new Button.OnClickListener() {
										public void onClick(View v) {
											IntentIntegrator.initiateScan(Bulk.this);
										}
									});
								} catch (Exception e) {
									// A failure while reading the cursor or writing is reported to
									// analytics only; no line is appended to the log.
									strReturn = "error";
									FlurryAgent.onError("Bulk Scan Error","Error looking up barcode:"+e.getMessage(),"ItemEdit");
								}
							}
						}
					};

					// Network work runs off the UI thread. After a successful read, or a caught
					// URL or I/O failure, it posts runInUIThread, which dismisses the dialog and
					// handles the reply.
					Thread th = new Thread() {
						public void run() {

							try {
								// URLEncoder escapes the scanned code so that it is safe to place
								// in the query string.
								URL url = new URL(
										"http://liquor-lookup.example/liquor/a10/barcode?v=1.10&code=" + URLEncoder.encode(upc));

								Log.e(TAG, "barcode url=" + url);

								// Get return value from downloaded URL
								BufferedReader in = new BufferedReader(new InputStreamReader(
										url.openStream()), 1024);

								// Reset before reading so that text from an earlier scan is not
								// kept in front of the new reply.
								strReturn = "";
								String str;
								while ((str = in.readLine()) != null) {
									strReturn += str + "\n";
								}
								in.close();

							} catch (MalformedURLException e) {
								Log.i(TAG, "malformedexception=" + e.getMessage());
								// Failures become the markers the UI Runnable checks: a malformed
								// URL becomes "error" and any I/O failure becomes "nonetwork".
								strReturn = "error";
								scrollDown();
							} catch (IOException e) {
								Log.i(TAG, "ioexception=" + e.getMessage());
								strReturn = "nonetwork";
								scrollDown();
							}

							// Execute code in UI thread
							uiThreadCallback.post(runInUIThread);
						}
					};
					th.start();

					// Runs right after the thread starts, so the "Scanned bar code" line usually
					// appears before the lookup result.
					if (upc != null)
						txtLog.append("\nScanned bar code: " + upc);
				}
			}
			break;
		}
	}

	/**
	 * Posting to the ScrollView defers the scroll until pending layout has run, so freshly
	 * appended text counts toward the height; calls from the worker thread also pass through this
	 * queue.
	 */
	void scrollDown() {
		scroller.post(new Runnable() {
			public void run() {
				scroller.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 match the cases in onOptionsItemSelected.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Intent intent = new Intent(this, Main.class);
			// NO_ANIMATION switches off the transition for menu navigation; Home adds CLEAR_TOP
			// like the Done button.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		case 1:
			intent = new Intent(this, Settings.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			return true;
		case 2:
			intent = new Intent(this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Exit passes Main a "mode" extra of "exit" along with clearing the stack, and this
			// activity also finishes itself.
			intent.putExtra("mode", "exit");
			startActivity(intent);
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session is opened here and closed in onStop, so it spans only the time the
		// activity is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
}
