/*
 * Collects every local rating and wish-list row, flattens them into text records and posts them
 * with the device id, name and email as one URL-encoded form, then uploads any photo file that
 * matches a rating. startExport checks the two text fields on the UI thread, saves them to
 * preferences, shows a progress dialog and starts a worker thread. That thread reports back
 * through the shared fields bExported, intCount, intCountWish and strError, then posts a Runnable
 * to a Handler made on the UI thread, which reads those fields into the status text. Tabs, the
 * options menu and lifecycle callbacks handle navigation, analytics sessions and dismissing open
 * dialogs.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Export the local ratings and wish list to the server
 */
public class ExportServer extends Activity {

	// Prefs
	private SharedPreferences prefs;

	// GUI for User Name and Email
	private EditText txtName;
	private EditText txtEmail;

	// Strings that hold the email info
	String strName;
	/**
	 * Both strings are read from the text fields at the start of startExport and sent by the
	 * worker thread as the nickname and email form fields.
	 */
	String strEmail;

	// Overall status of operation
	private boolean bSuccess = false;
	// Exported successfully
	private boolean bExported = false;

	// Unique device id
	private String Android_ID = "";
	// Progress dialog
	ProgressDialog myProgressDialog;
	// Our SQLite Database
	DbAdapter db = new DbAdapter(this);
	// Count of ratings for this export
	private int intCount = 0;
	// Count of wishlist for this export
	private int intCountWish = 0;
	// The alert dialog
	private AlertDialog myAlertDialog = null;
	// Used to keep track of errors
	private String strError = "";

	// Export contents
	String strBody;

	/**
	 * Initial creation
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Load our common UI
		setContentView(R.layout.exportserver);

		// Get other GUI entries from XML
		txtName = (EditText) findViewById(R.id.export_name);
		txtEmail = (EditText) findViewById(R.id.export_email);

		// Look and load the preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// An empty default means the fields start blank until one export has passed validation and
		// saved them.
		String strNickPref = prefs.getString("nickname", "");
		String strEmailPref = prefs.getString("email", "");

		txtName.setText(strNickPref);
		txtEmail.setText(strEmailPref);

		// The send button starts the export; after one run the result Runnable rebinds this same
		// button to close the screen.
		Button shareButton = (Button) findViewById(R.id.export_send);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startExport();
			}
		});

		setListeners();
	}

	/**
	 * Validates the users request and checks for empty values for required fields
	 */
	private void startExport() {
		// The per-run state is reset here, before validation, so a failed check leaves no text or
		// count from an earlier attempt.
		strName = txtName.getText().toString();
		strEmail = txtEmail.getText().toString();
		strBody = "";
		bSuccess = true;
		intCount = 0;

		// Only the name is checked first; the email check below runs only if the name passed, so
		// at most one alert is shown per click.
		if (strName.equals("")) {
			bSuccess = false;

			// The OK handler dismisses the dialog through the field, and onPause and onDestroy use
			// the same field to close it if it is still open.
			try {
				myAlertDialog = new AlertDialog.Builder(ExportServer.this).create();
				myAlertDialog.setIcon(R.drawable.dialog);
				myAlertDialog.setTitle("Export Ratings");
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

		// An email that is only whitespace passes, because the check is against the exact empty
		// string.
		if (bSuccess && strEmail.equals("")) {
			bSuccess = false;

			// Lets display error message now
			try {
				myAlertDialog = new AlertDialog.Builder(ExportServer.this).create();
				myAlertDialog.setIcon(R.drawable.dialog);
				myAlertDialog.setTitle("Export Ratings");
				myAlertDialog.setMessage("Please enter an Email Address or something unique");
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

		// Both fields are non-empty here, so the export starts.
		if (bSuccess) {
			// Save values for next time
			SharedPreferences.Editor editor = prefs.edit();
			// The values are committed before any network work, so they are kept for next time
			// even if the export then fails.
			editor.putString("nickname", txtName.getText().toString());
			editor.putString("email", txtEmail.getText().toString());
			editor.commit();

			// Create a progress dialog
			myProgressDialog = new ProgressDialog(ExportServer.this);
			myProgressDialog.setIcon(R.drawable.dialog);
			myProgressDialog.setTitle("Liquor");
			myProgressDialog.setMessage("Exporting Ratings...");
			// The dialog stays up until the result Runnable dismisses it, or until onPause or
			// onDestroy close it first.
			myProgressDialog.show();

			// Set up up the callback handler
			final Handler uiThreadCallback = new Handler();

			// Code here will run in the UI thread
			final Runnable runInUIThread = new Runnable() {
				public void run() {
					// The dialog may already have been closed by onPause, so it is checked first,
					// and any error from dismiss is ignored so the status text still updates.
					if (myProgressDialog.isShowing()) {
						try {
							myProgressDialog.dismiss();
						} catch (Exception e1) {
							// Ignore
						}
					}

					TextView txtStatus = (TextView) findViewById(R.id.status);
					// bExported turns true only once the server answers with a status below 300;
					// later photo upload errors do not clear it.
					if (bExported) {
						// Indicate the number of items
						txtStatus.setText(intCount + " ratings successfully exported\n" + intCountWish + " wish list liquors exported");
					} else {
						// Write out error message
						txtStatus.setText("Unable to export:\n" + strError);
					}

					// Change Export Button to Back to Tools Button
					Button exportButton = (Button) findViewById(R.id.export_send);
					// From here on the button only closes the activity, so a second export needs
					// the screen to be opened again.
					exportButton.setText("Back to Tools");
					exportButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Return to the previous screen
							finish();
						}
					});
				}
			};

			// Now create the code to run on the non-interface thread
			new Thread() {
				// Every step below sits inside one try, so any failure skips the rest, records
				// strError and still falls through to the shutdown and the UI callback.
				public void run() {
					// Create the HTTP client
					HttpClient httpclient = new DefaultHttpClient();

					// Base URL of the server PHP files
					String strURL = "http://export.example/liquor/a10/";
					String strPics = "";

					// The form is posted to the export script under the base URL; photos go to a
					// separate upload URL below.
					strURL = strURL + "export.php";
					HttpPost httppost = new HttpPost(strURL);

					try {
						// Save values to URL
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

						// Grab all records from the database
						db.open();

						// Rows are read by fixed column position, so the indexes below must match
						// the column order that getItemsAsc returns.
						Cursor c = db.getItemsAsc();
						if (c.moveToFirst()) {
							do {
								// If reading a row throws, the row is dropped whole, since
								// strPics, strBody and intCount are only changed after all columns
								// are read.
								try {
									// Note these are keeping with the unique ID numbering
									int intField0 = c.getInt(0); // ID
									int intField3 = c.getInt(3); // CATEGORY
									int intField5 = c.getInt(5); // DATE_CREATED
									int intField6 = c.getInt(6); // LAST_UPDATE
									int intField21 = c.getInt(21); // AGE
									float fltField4 = c.getFloat(4); // RATING
									float fltField15 = c.getFloat(15); // ABV
									float fltField16 = c.getFloat(16); // PRICE
									String strField1 = c.getString(1); // NAME
									String strField2 = c.getString(2); // PUID
									String strField7 = c.getString(7); // NOTE
									String strField8 = c.getString(8); // BARCODE
									String strField9 = c.getString(9); // APPEARANCE
									String strField10 = c.getString(10); // AROMA
									String strField11 = c.getString(11); // TASTE
									String strField12 = c.getString(12); // FEEL
									String strField13 = c.getString(13); // FINISH
									String strField14 = c.getString(14); // BALANCE
									String strField17 = c.getString(17); // REGION
									String strField18 = c.getString(18); // COUNTRY
									String strField19 = c.getString(19); // PURCHASED
									String strField20 = c.getString(20); // GRADE

									// Null strings become empty fields, otherwise concatenation
									// would write the text null into the record.
									if (strField1 == null) {
										strField1 = "";
									}
									if (strField2 == null) {
										strField2 = "";
									}
									if (strField7 == null) {
										strField7 = "";
									}
									if (strField8 == null) {
										strField8 = "";
									}
									if (strField9 == null) {
										strField9 = "";
									}
									if (strField10 == null) {
										strField10 = "";
									}
									if (strField11 == null) {
										strField11 = "";
									}
									if (strField12 == null) {
										strField12 = "";
									}
									if (strField13 == null) {
										strField13 = "";
									}
									if (strField14 == null) {
										strField14 = "";
									}
									if (strField17 == null) {
										strField17 = "";
									}
									if (strField18 == null) {
										strField18 = "";
									}
									if (strField19 == null) {
										strField19 = "";
									}
									if (strField20 == null) {
										strField20 = "";
									}
									// The PUID of each row is also kept, comma-terminated, to find
									// that row's photo after the export. Example: rows with PUIDs
									// a and b give "a,b,".
									strPics += strField2 + ",";
									// 22 FIELDS
									strBody += intField0 + "~" + strField1 + "~" + strField2 + "~" + intField3 + "~"
											+ fltField4 + "~" + intField5 + "~" + intField6 + "~" + strField7 + "~"
											+ strField8 + "~" + strField9 + "~" + strField10 + "~" + strField11 + "~"
											+ strField12 + "~" + strField13 + "~" + strField14 + "~" + fltField15 + "~"
											+ fltField16 + "~" + strField17 + "~" + strField18 + "~" + strField19 + "~"
											+ strField20 + "~" + intField21;

									// Fields are joined by a tilde and each record ends with a
									// pipe. Example: two rows give "r1fields|r2fields|" and
									// intCount 2.
									strBody += "|";
									intCount++;
								} catch (Exception e) {
									// A failed row is only reported to analytics and not counted,
									// so count can be lower than the number of rows in the cursor.
									FlurryAgent.onError("Export Error", "Error in one row" + e.getMessage(), "Export");
								}
							} while (c.moveToNext());
						}

						// Both the cursor and the ratings database are closed before the wish list
						// is read.
						c.close();
						db.close();

						nameValuePairs.add(new BasicNameValuePair("export", strBody));
						try {
							// The secure-settings id is tried first; if that call throws, the
							// system-settings id is used instead and sent as guid.
							Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
						} catch (Exception e) {
							Android_ID = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.ANDROID_ID);
						}

						// Get all items ascending from the wish list database
						WishDb dbWish = new WishDb(ExportServer.this);
						dbWish.open();

						dbWish.getCount().close();

						Cursor cWish = dbWish.getItemsAsc();

						String strWish = "";
						if (cWish.moveToFirst()) {
							do {
								// Each wish record has nine tilde-joined fields taken from columns
								// 0 to 8, also ending with a pipe, in the same layout as the
								// ratings export.
								strWish += cWish.getInt(0) + "~" + cWish.getString(1) + "~" + cWish.getString(2) + "~"
										+ cWish.getInt(3) + "~" + cWish.getFloat(4) + "~" + cWish.getInt(5) + "~"
										+ cWish.getInt(6) + "~" + cWish.getString(7) + "~" + cWish.getInt(8);

								// Extra pipe to show it is a new wish item
								strWish += "|";

								// intCountWish is a field, and the status text shows it once the
								// worker thread is done.
								intCountWish++;
							} while (cWish.moveToNext());
						}

						cWish.close();

						dbWish.close();

						nameValuePairs.add(new BasicNameValuePair("guid", Android_ID));
						nameValuePairs.add(new BasicNameValuePair("version", "1.10"));
						nameValuePairs.add(new BasicNameValuePair("source", "android"));
						// count and wishcount give the number of records actually appended to
						// export and wishexport.
						nameValuePairs.add(new BasicNameValuePair("count", Integer.toString(intCount)));
						nameValuePairs.add(new BasicNameValuePair("nickname", strName));
						nameValuePairs.add(new BasicNameValuePair("email", strEmail));
						nameValuePairs.add(new BasicNameValuePair("wishcount", Integer.toString(intCountWish)));
						nameValuePairs.add(new BasicNameValuePair("wishexport", strWish));

						// Finish off to make new encoded one
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						// The request runs on this worker thread, which keeps the network call off
						// the UI thread.
						HttpResponse response = httpclient.execute(httppost);
						// An error status means the server did not take the export
						if (response.getStatusLine().getStatusCode() >= 300) {
							// Any status of 300 or above is raised as a ClientProtocolException,
							// so it lands in the handler below and the status line becomes the
							// error text, for example "ClientProtocolException - HTTP/1.1 404 Not
							// Found".
							throw new ClientProtocolException(response.getStatusLine().toString());
						}

						// The server took the export
						bExported = true;

						// Now attempt to send the pictures to the server
						try {
							// split drops trailing empty strings, so "a,b," becomes the two names
							// a and b.
							String[] arrSplit = strPics.split(",");
							String strUploadUrl = "http://upload.example/liquor/a10/uploadPic.php";

							for (int i = 0; i < arrSplit.length; i++) {
								String strFilename = "";

								try {
									strFilename = arrSplit[i] + ".jpg";
									// Photos are looked up as PUID plus .jpg in the Liquor folder
									// on external storage.
									String strExternalPath = Environment.getExternalStorageDirectory().toString() + "/Liquor/";
									File file = new File(strExternalPath + strFilename);
									// Rows with no photo file are skipped quietly; only files that
									// exist are streamed to the uploader.
									if (file.exists()) {
										FileInputStream fis = new FileInputStream(strExternalPath + strFilename);
										HttpFileUploader hfu = new HttpFileUploader(strUploadUrl, "noparamshere", strFilename);
										hfu.doStart(fis);
									}
								} catch (FileNotFoundException fn) {
									// Doing nothing.
								} catch (Exception em) {
									// A failed upload is logged and reported, and the loop goes on
									// to the next file.
									Log.e("Export", em.toString());
									FlurryAgent.onError("Export Error", "Error uploading 1 row:" + em.getMessage(), "Export");
								}
							}
						} catch (Exception ex) {
							// Upload errors never reach the outer handlers, so they cannot turn a
							// successful export into a failure.
							Log.e("Export", ex.toString());
							FlurryAgent.onError("Export Error", "Major uploading error" + ex.getMessage(), "Export");
						}

					} catch (ClientProtocolException e) {
						// Each handler clears bExported and sets strError; the status text shows
						// strError after "Unable to export:".
						bExported = false;
						strError = "ClientProtocolException - " + e.getMessage();

						FlurryAgent.onError("Export Error", "ClientProtocolException Error:" + e.getMessage(), "Export");
					} catch (IOException e) {
						bExported = false;
						strError = "IOException - " + e.getMessage();
						FlurryAgent.onError("Export Error", "IOException Error:" + e.getMessage(), "Export");
					} catch (Exception e) {
						bExported = false;
						strError = "Exception - " + e.getMessage();
						FlurryAgent.onError("Export Error", "Exception Error:" + e.getMessage(), "Export");
					}

					// The connection manager is shut down on both the success and failure paths,
					// since all exceptions are caught above.
					httpclient.getConnectionManager().shutdown();
					// The Handler was created on the UI thread in startExport, so the Runnable
					// runs there and can safely touch the dialog and views.
					uiThreadCallback.post(runInUIThread);
				}
			}.start();
		}
	}

	/**
	 * Sets the listeners for each tabButton event
	 */
	private void setListeners() {
		// Set the clicks on the tab buttons
		TextView tab1 = (TextView) findViewById(R.id.tab1);
		// All four tabs share one listener, which sorts clicks by view id.
		tab1.setOnClickListener(onClickListener);
		TextView tab2 = (TextView) findViewById(R.id.tab2);
		tab2.setOnClickListener(onClickListener);
		TextView tab3 = (TextView) findViewById(R.id.tab3);
		tab3.setOnClickListener(onClickListener);
		TextView tab4 = (TextView) findViewById(R.id.tab4);
		tab4.setOnClickListener(onClickListener);
	}

	/**
	 * Click handlers for the bottom tabs
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent myIntent;
			switch (v.getId()) {
				case R.id.tab1: {
					// This is the Home Activity for the application
					myIntent = new Intent(ExportServer.this, Main.class);
					// Home adds CLEAR_TOP, so the activities above an existing Main, this one
					// among them, are removed; the other tabs just start on top of this screen.
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(myIntent);
				}
				break;
				case R.id.tab2: {
					// This is the Search Activity for the application
					myIntent = new Intent(ExportServer.this, Search.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(myIntent);
				}
				break;
				case R.id.tab3: {
					// Switch to the others activity
					myIntent = new Intent(ExportServer.this, Others.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(myIntent);
				}
				break;
				case R.id.tab4: {
					// This is the Dashboard Activity for the application
					myIntent = new Intent(ExportServer.this, Dashboard.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(myIntent);
				}
				break;
			}
		}
	};

	/*
	 * Create the menu items
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids 0, 1 and 2 given here are the cases that onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 0, Menu.NONE, "Home");
		menu.add(Menu.NONE, 1, Menu.NONE, "Settings");
		menu.add(Menu.NONE, 2, Menu.NONE, "Exit");

		return true;
	}

	/**
	 * Intent handling for the menu items
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// False is returned for any id other than 0 to 2, so the item is reported as not handled.
		boolean bHandled = false;
		Intent myIntent;
		switch (item.getItemId()) {
			case 0:
				// Home Screen
				myIntent = new Intent(this, Main.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				bHandled = true;
				break;
			case 1:
				// This is the Settings Activity for the application
				myIntent = new Intent(this, Settings.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);

				bHandled = true;
				break;
			case 2:
				// Restart application passing EXIT as an extra
				myIntent = new Intent(this, Main.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Main is brought back with mode set to exit, and this activity finishes itself
				// straight after.
				myIntent.putExtra("mode", "exit");
				startActivity(myIntent);

				// Now completely kill the Activity.
				finish();

				bHandled = true;
				break;
		}

		return bHandled;
	}

	/**
	 * Flurry Agent Start Session
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The analytics session opened here is ended in onStop, which pairs the two calls over
		// each visible period.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * Flurry Agent End Sessions
	 */
	@Override
	public void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/**
	 * This gets called when another activity comes in front of this one.
	 */
	@Override
	protected void onPause() {
		// Open dialogs are closed when another activity covers this one; the result Runnable
		// checks isShowing, so it copes with a progress dialog already gone.
		super.onPause();

		// Shut down dialog when not in use
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				myAlertDialog.dismiss();
			}
		}

		// Possible to have it open in the main screen
		if (myProgressDialog != null) {
			if (myProgressDialog.isShowing()) {
				myProgressDialog.dismiss();
			}
		}
	}

	/**
	 * This gets called when the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		// The same dialog cleanup runs again here in case the activity is destroyed with a dialog
		// still showing.
		super.onDestroy();
		// Shut down dialog when not in use
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				myAlertDialog.dismiss();
			}
		}

		// Possible to have it open in the main screen
		if (myProgressDialog != null) {
			if (myProgressDialog.isShowing()) {
				myProgressDialog.dismiss();
			}
		}
	}
}
