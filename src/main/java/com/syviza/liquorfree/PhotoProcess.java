/*
 * Rewrites a JPEG in place as a smaller, upright copy. resizeThumbnail reads the EXIF orientation
 * and width, decodes the file at one quarter scale when it is 1500 pixels wide or more, and turns
 * the bitmap by 90, 180 or 270 degrees to match the orientation tag. It then writes the result
 * back to the same path as JPEG at quality 85. Every error is printed and swallowed, so callers
 * get no signal of failure.
 */
package com.syviza.liquorfree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoProcess { 

	private static final String TAG = "PhotoProcess";

    /**
     * Keeps no state between calls; filename must name a readable and writable JPEG, and the
     * method returns normally whatever happens.
     */
    public void resizeThumbnail(String filename) {
    	try {	    	
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	
			int intCompression = 85;
	    	int intOrientation = 0;
	    	
	    	// read jpg:EXIF tags based on file name
	    	ExifInterface exif = new ExifInterface(filename);

	    	// what is the photo orientation so we can rotate it later
	    	String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
	    	String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
	    	
	    	int intWidth = 0;
	    	try {
	    		// process the integer from the exif tags
	    		intOrientation = orientation == null ? 0 : Integer.parseInt(orientation.trim());
	    		intWidth = Integer.parseInt(width.trim());
	    	}
	    	catch(NumberFormatException nfe) { 
	    		Log.i(TAG,"NumberFormatException: " + nfe.getMessage()); 
	    	}
	    	catch (Exception e) {
	    		Log.i(TAG,"Exception: " + e.getMessage());
	    	}
			
	    	// downsample wide photos when decoding
	    	if (intWidth < 1500)
	    		options.inSampleSize = 1;
	    	else
	    		options.inSampleSize = 4;

	    	// Read the bitmap from file and rotate if needed
	    	FileInputStream in = new FileInputStream(filename);
	    	
	    	BufferedInputStream buf = new BufferedInputStream(in);

	    	// With inSampleSize 4 each dimension is divided by four, so a 3264 by 2448 photo
	    	// decodes as 816 by 612; photos under 1500 wide, or of unknown width, keep full size.
	    	Bitmap bMap = BitmapFactory.decodeStream(buf, null, options);
	    	buf.close();
	    	// a photo that cannot be decoded is left as it is, not truncated
	    	if (bMap == null) {
	    		return;
	    	}

	    	// Opening this stream truncates the file, so it comes only after decoding has
	    	// succeeded and the input stream is closed.
	    	FileOutputStream fileOutputStream = new FileOutputStream(filename); 

	    	BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

	    	int w = 0, h = 0;
	    	
	    	if (intOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
	    		w = bMap.getWidth();
	    	    h = bMap.getHeight();
	    	    Matrix mtx = new Matrix();	
	    	    mtx.postRotate(90);
	    	    // Filtering is on, and w and h are the source dimensions; a 90 degree turn swaps
	    	    // them in the result, so 816 by 612 becomes 612 by 816.
	    	    Bitmap rotatedBMP = Bitmap.createBitmap(bMap, 0, 0, w, h, mtx, true);
	    	    BitmapDrawable bmd = new BitmapDrawable(rotatedBMP);
	    	    bMap = bmd.getBitmap();
	    	}
	    	else
	    		if (intOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
		    		w = bMap.getWidth();
		    	    h = bMap.getHeight();
		    	    Matrix mtx = new Matrix();	
		    	    mtx.postRotate(180);
		    	    Bitmap rotatedBMP = Bitmap.createBitmap(bMap, 0, 0, w, h, mtx, true);
		    	    BitmapDrawable bmd = new BitmapDrawable(rotatedBMP);
		    	    bMap = bmd.getBitmap();
	    		}
	    		else
		    		if (intOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			    		w = bMap.getWidth();
			    	    h = bMap.getHeight();
			    	    Matrix mtx = new Matrix();	
			    	    mtx.postRotate(270);
			    	    Bitmap rotatedBMP = Bitmap.createBitmap(bMap, 0, 0, w, h, mtx, true);
			    	    BitmapDrawable bmd = new BitmapDrawable(rotatedBMP);
			    	    bMap = bmd.getBitmap();
		    		}
	    	
	    	// save the new bitmap into the jpg file
	    	bMap.compress(Bitmap.CompressFormat.JPEG, intCompression, bos);

	    	bos.flush();

	    	bos.close(); 

	    	// Frees the pixels of the bitmap just written, which is the rotated copy when a
	    	// rotation was applied.
	    	bMap.recycle();

			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	        catch (IOException e) {	
	        	e.printStackTrace();
	        }		
	        catch (Exception e) {
	        	e.printStackTrace();
	        }		
	        catch (Throwable e) {	
	        	e.printStackTrace();
	        }	    
    }	
}
