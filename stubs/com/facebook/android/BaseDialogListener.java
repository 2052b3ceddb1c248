// Stand-in for the Facebook SDK sample's dialog listener base: a sign-in service, kept plain.
package com.facebook.android;

public abstract class BaseDialogListener implements Facebook.DialogListener {
    public void onCancel() {
    }
}
