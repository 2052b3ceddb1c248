// Stand-in for the Facebook Android SDK's session object: a sign-in service, kept plain. There is
// no Facebook here: a session is valid only once an access token is set (SessionStore.restore
// takes a saved one), a login attempt fails, and a dialog shows what it would post.
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
    public interface DialogListener {
        void onComplete(Bundle values);

        void onCancel();
    }

    private final String appId;
    private String accessToken;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    /** Sign-in is not available here: every attempt fails. */
    public void authorize(Activity activity) {
        SessionEvents.onLoginError("Facebook sign-in is not available for app " + appId);
    }

    /**
     * Empty here; the SDK finishes a single sign-on with this activity result.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /** Shows the dialog's parameters; closing it posts nothing. */
    public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
        String text = parameters.getString("message");
        if (parameters.getString("attachment") != null) {
            text += "\n\n" + parameters.getString("attachment");
        }
        // Only cancelling reaches the listener; the SDK calls onComplete after a post, which never
        // happens here.
        new AlertDialog.Builder(context).setTitle(action).setMessage(text)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                }).show();
    }
}
