// Stand-in for the barcode scanner app's intent protocol, in the form the screens call it: the
// scan is asked of the scanner app with the SCAN action, and its SCAN_RESULT extra comes back to
// onActivityResult with request code 195543262.
package com.syviza.liquorfree;

import android.app.Activity;
import android.content.Intent;

public final class IntentIntegrator {
    public static final int REQUEST_CODE = 195543262;

    public static void initiateScan(Activity activity) {
        // Without a scanner app this throws ActivityNotFoundException; the zxing helper offers a
        // download dialog instead.
        activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_CODE);
    }

    /** The scan result for the scanner's request code, else null. */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        return new IntentResult(resultCode == Activity.RESULT_OK && intent != null ? intent.getStringExtra("SCAN_RESULT") : null);
    }
}
