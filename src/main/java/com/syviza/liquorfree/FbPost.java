/*
 * Shows a pending rating message, with an optional local photo, and publishes it to the user's
 * wall through a Facebook "stream.publish" dialog. onCreate copies the intent extras into fields,
 * restores the saved session, registers the session listeners and calls showThumbnail.
 * showThumbnail sets photo to "user" when a local JPEG named after puid decodes. The Post handler
 * reads these fields to build a link, and when photo is "user" it also starts an upload and adds
 * an image attachment. The dialog result goes to SampleDialogListener, which fetches the new post
 * through mAsyncRunner; WallPostRequestListener then closes the activity.
 */
package com.syviza.liquorfree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseDialogListener;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.LoginButton;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FbPost extends Activity {

    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	private LoginButton mLoginButton;	
	private TextView mText;
	private Button mPostButton;
	private Button mDoneButton;
	private Button mDeleteButton;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	private SampleAuthListener mAuthListener;
	private SampleLogoutListener mLogoutListener;
	private String message = "";	
	private String error = "";
	private String puid = "";
	private String strBarcode = "";
	private String photo = "";
	private String title = "";
	private String rating = "";
	private String note = "";
	
	 private static final String TAG = "FbPost";

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	    	if (APP_ID == null) {
	            Util.showAlert(this, "Warning", "Facebook Applicaton ID must be " +
	                    "specified");
	        }
	        
	        setContentView(R.layout.fbpost);
	        
	        mLoginButton = (LoginButton) findViewById(R.id.login);
	        mText = (TextView) findViewById(R.id.txt);
	        mPostButton = (Button) findViewById(R.id.postButton);
	        mDoneButton = (Button) findViewById(R.id.done);

	        // Create the Facebook Object using the app id.
	        mFacebook = new Facebook(APP_ID);
	        // Instantiate the asynrunner object for asynchronous api calls.
	        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	        
	        /*
	         * Get the values posted
	         */
	        
	         Bundle extras = getIntent().getExtras(); 
	         // With no extras, every field keeps its "" default. Each key is copied only when
	         // present, so a missing key also leaves "".
	         if(extras !=null)
	         {
		          // The "\r" separator stays in the posted text; only the on-screen copy below
		          // turns it into a newline.
		          if (extras.getString("message") != null)
		           message = "Just added a rating...\r" + extras.getString("message");
		          if (extras.getString("upc") != null)
		        	   strBarcode = extras.getString("upc");
		          if (extras.getString("puid") != null)
		        	   puid = extras.getString("puid");
		          if (extras.getString("title") != null)
		        	   title = extras.getString("title");
		          if (extras.getString("rating") != null)
		        	   rating = extras.getString("rating");
		          if (extras.getString("note") != null)
		        	   note = extras.getString("note");
	         }
	         
	        
	        
	        TextView txtMessage = (TextView) findViewById(R.id.message);
	        String messageDisplay = message.replace("\r", "\n");
	        txtMessage.setText(messageDisplay);

	        // Restore session info from Preference Store
	        SessionStore.restore(mFacebook, this);
	        // These listeners toggle the Post and Done buttons. Post starts invisible unless the
	        // restored session is already valid. onDestroy removes them again.
	        SessionEvents.addAuthListener(mAuthListener = new SampleAuthListener());
	        SessionEvents.addLogoutListener(mLogoutListener = new SampleLogoutListener());
	        // The button gets the same Facebook object that was just restored, so logging in or
	        // out through it changes the session this activity posts with.
	        mLoginButton.init(this, mFacebook);
	        
	        /*
	         * Display photo
	         */
	        
	        showThumbnail();

	        // Set OnClickLister for the Done Button
	        
	        mDoneButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                finish();
	            }
	        });

	        // Set OnClickListener for the Post Button
	        
	        mPostButton.setOnClickListener(new View.OnClickListener() {
	            // This builds the rating link. For example, title "Old Tom" and an empty note give
	            // ".../ratings/Old+Tom?photo=...&puid=...&code=...&r=...&note=". Title and note go
	            // through URLEncoder, which turns spaces into "+"; the other values are appended
	            // as given.
	            public void onClick(View v) {
	                Bundle parameters = new Bundle();
	               
	                // Without a local photo, this message is the only dialog parameter.
	                parameters.putString("message", message);
	                String urlSite = "http://ratings-site.example/liquor/ratings/";
/*
 * need to url encode these non-ascii characters
 */     
	                
	                urlSite += URLEncoder.encode(title);
	                urlSite += "?photo=" + photo;
	                urlSite += "&puid=" + puid;
	                urlSite += "&code=" + strBarcode;
	                urlSite += "&r=" + rating;
	                urlSite += "&note=" + URLEncoder.encode(note);
	                
	                // True only when showThumbnail decoded the local file.
	                if(photo.equals("user"))
	                {
	                	//  upload the file to server
	                	String strBaseUrl = "http://photos-host.example/liquor/a10/";
	                	String strFBUrl = "";
	                	String[]arrSplit = strBaseUrl.split("liquor");
	                	if(arrSplit.length > 0)
	                		strFBUrl = arrSplit[0] + "liquor/";
	                	try {
							String strExternalPath = Environment.getExternalStorageDirectory().toString() + "/Liquor/";
							String strFilename = strExternalPath + puid + ".jpg";
							File file = new File(strFilename);
							// The upload target is facebook.php directly under that base.
							String strUploadUrl = strFBUrl + "facebook.php";
							if(file.exists())
							{
								// A FileNotFoundException here goes to the catch below, which only
								// logs it, so the dialog still opens.
								FileInputStream fis = new FileInputStream(strFilename);
								HttpFileUploader htfu = new HttpFileUploader(strUploadUrl, "noparamshere", strFilename);
								htfu.doStart(fis);
							}
							else
							{
								// A missing file is only logged. The attachment below is still
								// built and points at the pics URL.
								Log.e(TAG, "error uploading pic " + strFilename);
							}
																	
						} catch (FileNotFoundException e) {
							Log.e(TAG, "error uploading pic " + e.toString());
						}
	                	// url of the uploaded picture
	                	strFBUrl +=  "pics/" + puid + ".jpg";
		                	                	
		                Log.e(TAG, "url=" + strFBUrl);
		                
	                	// The image object links back to the same rating page as the attachment
	                	// itself.
	                	String strMedia = "{\"type\":\"image\",\"src\":\"" + strFBUrl + "\",";
	                	strMedia += "\"href\":\"" + urlSite + "\"}";
	                	
	                	//define property attachment to hold
	                    String attachment = "{\"name\":" + JSONObject.quote(title) + ",";
	                    // Only the title goes through JSONObject.quote, which escapes it and adds
	                    // its own surrounding quotes. The URLs are inserted between literal
	                    // quotes.
	                    attachment += "\"" + "href" + "\":" + "\"" + urlSite + "\",";
	                    // The result has the shape
	                    // {"name":title,"href":link,"media":[{"type":"image","src":pic,"href":link}]},
	                    // with a single image in the media array.
	                    attachment += "\"media\":[" + strMedia;
	                    attachment +=  "]}";
	                    
	                    parameters.putString("attachment", attachment);
	                }
	                
	       	        // The dialog reports back through SampleDialogListener.
	       	        mFacebook.dialog(FbPost.this, "stream.publish", parameters, new SampleDialogListener());

	                       
	            }
	        });
	        
	        // Show Post Buttong if user is logged in
	        mPostButton.setVisibility(mFacebook.isSessionValid() ? View.VISIBLE
	                : View.INVISIBLE);
	        
	        mFacebook.isSessionValid();

	    }
	    
	    /**
	     * Builds the same path the Post handler uploads from (external storage + "/Liquor/" + puid
	     * + ".jpg"). inSampleSize 1 decodes at full size. photo becomes "user" only on a
	     * successful decode. The status text is shown when the file is absent or decoding throws.
	     */
	    private void showThumbnail() {
	        

	        String strExternalPath = Environment.getExternalStorageDirectory().toString() + "/Liquor/";
			String filename = strExternalPath + puid + ".jpg";
	        
			TextView txtStatus = (TextView) findViewById(R.id.status);
	        File fileThumbnail = new File(filename);	        	
	    	if(fileThumbnail.exists())
	    	{
	    		ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
				BitmapFactory.Options bmFactoryOptions = new BitmapFactory.Options();
				bmFactoryOptions.inSampleSize = 1; //keep the image 1/x size
				
				try {
					Bitmap mapLoadedImage = BitmapFactory.decodeFile (filename,bmFactoryOptions);
					// This runs before the null check, so a failed decode leaves the ImageView
					// empty.
					thumbnail.setImageBitmap(mapLoadedImage);
					// a corrupt file decodes to null: nothing to attach
					if (mapLoadedImage != null) {
					//set to user
					photo = "user";	
					txtStatus.setVisibility(View.GONE);
					}
					
				} catch (Exception e) {
					// The exception is reported to Flurry. photo stays "", so the post is sent
					// without an attachment.
					FlurryAgent.onError("FbPost", "Error loading localthumbnail.   error=" + e.getMessage(), "FbPost");
					txtStatus.setVisibility(View.VISIBLE);
				}
			    
	    	}// endif fileExists
	    	else
	    	{
	    		// no source of pic yet
	    		txtStatus.setVisibility(View.VISIBLE);	    		
	    	}
	    	
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // Removes the listeners registered in onCreate, so SessionEvents stops calling into
	        // this finished activity.
	        SessionEvents.removeAuthListener(mAuthListener);
	        SessionEvents.removeLogoutListener(mLogoutListener);
	    }

	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Passes the login activity's result to the Facebook object so the authorize flow
	        // started by the login button can complete.
	        mFacebook.authorizeCallback(requestCode, resultCode, data);
	    }

	    
	    /**
	     * On success, reveals the Post button that onCreate may have hidden. On failure, shows the
	     * error text and leaves the button as it is.
	     */
	    public class SampleAuthListener implements SessionEvents.AuthListener {

	        public void onAuthSucceed() {
	            mPostButton.setVisibility(View.VISIBLE);
	        }

	        public void onAuthFail(String error) {
	            mText.setText("Login Failed: " + error);
	        }
	    }

	    /*
	     * Callback after Dialog has completed interaction on facebook.
	     */
	    
	    public class SampleDialogListener extends BaseDialogListener {

	        public void onComplete(Bundle values) {
	            // When post_id is absent, no request is made and the activity stays open.
	            final String postId = values.getString("post_id");
	            if (postId != null) {
	                Log.d("Facebook-Example", "Dialog Success! post_id=" + postId);
	                // Fetches the new post by its id. The response arrives in
	                // WallPostRequestListener.
	                mAsyncRunner.request(postId, new WallPostRequestListener());
	            } else {
	                Log.d("Facebook-Example", "No wall post made");
	            }
	        }
	    }

	    /*
	     * Callback for the wall post request; closes the activity when done
	     */
	    public class WallPostRequestListener extends BaseRequestListener {

	        /**
	         * This runs off the UI thread, so every view change is posted with runOnUiThread. On
	         * success, message is replaced with the text of the stored post. On either parse
	         * error, the text goes into the error field and is shown. On every path, finish() is
	         * queued last.
	         */
	        public void onComplete(final String response) {
	            try {
	                final JSONObject json = Util.parseJson(response);
	                message = json.getString("message");
	            } catch (JSONException e) {
	                error = e.toString();
	    	        // The Runnable reads the error field when it runs, not when it is posted.
	    	        runOnUiThread(new Runnable() {

	    	            public void run() {	                
	    	                mText.setText("Error posting to Facebook: " + error);
	    	            }
	    	        });	    	        
	    	        FlurryAgent.onError("FbPostError","Facebook Error:" + e.toString(), "FbPost");
	            } catch (FacebookError e) {
	                error = e.toString();
	    	        runOnUiThread(new Runnable() {

	    	            public void run() {	                
	    	                mText.setText("Error posting to Facebook: " + error);
	    	            }
	    	        });	    	        
	    	        FlurryAgent.onError("FbPostError","Facebook Error:" + e.toString(), "FbPost");
	            }

	            // Done
	           
	    	        runOnUiThread(new Runnable() {

	    	            public void run() {	                
	              			
	    	            	finish();	                
	    	            }
	    	        });
	        }
	    }

	    /*
	     * The request listener for uploading a photo to Facebook.
	     */
	    
	    public class SampleUploadListener extends BaseRequestListener {

	        /**
	         * Expects a JSON object with a "src" key. A missing key or a Facebook error is only
	         * logged.
	         */
	        public void onComplete(final String response) {
	            try {
	                // process the response here: (executed in background thread)
	                Log.d("Facebook-Example", "Response: " + response.toString());
	                JSONObject json = Util.parseJson(response);
	                final String src = json.getString("src");
	                FbPost.this.runOnUiThread(new Runnable() {
	                    public void run() {
	                        mText.setText("Hello there, photo has been uploaded at \n" +
	                                src);
	                    }
	                });
	            } catch (JSONException e) {
	                Log.w("Facebook-Example", "JSON Error in response");
	            } catch (FacebookError e) {
	                Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
	            }
	        }
	    } 

	    /*
	     * The Callback for notifying the application when logout begins and
	     * finishes.
	     */
	    
	    public class SampleLogoutListener implements SessionEvents.LogoutListener {
	        /**
	         * Both logout callbacks make the Done button visible so the user can leave. Only
	         * onLogoutFinish hides Post.
	         */
	        public void onLogoutBegin() {
	            mText.setText("Logging out...");
	            mDoneButton.setVisibility(View.VISIBLE);
	        }
	        
	        public void onLogoutFinish() {
	            mText.setText("You have logged out");
	            mPostButton.setVisibility(View.INVISIBLE);
	            mDoneButton.setVisibility(View.VISIBLE);
	        }
	    }

	

	    /*
	     * Callback for deleting a post
	     */
	    
	    public class WallPostDeleteListener extends BaseRequestListener {

	        public void onComplete(final String response) {
	            // Only an exact response body of "true" counts as a successful delete. Any other
	            // body is only logged.
	            if (response.equals("true")) {
	                Log.d("Facebook-Example", "Successfully deleted wall post");
	                FbPost.this.runOnUiThread(new Runnable() {
	                    public void run() {
	                        mDeleteButton.setVisibility(View.INVISIBLE);
	                        mText.setText("Deleted Wall Post");
	                    }
	                });
	            } else {
	                Log.d("Facebook-Example", "Could not delete wall post");
	            }
	        }
	    }
}// eoc
