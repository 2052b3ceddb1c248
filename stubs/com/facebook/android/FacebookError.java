// Stand-in for the Facebook SDK's error: a sign-in service, kept plain.
package com.facebook.android;

public class FacebookError extends Exception {
    public FacebookError(String message) {
        super(message);
    }
}
