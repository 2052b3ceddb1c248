// Stand-in for the Facebook SDK sample's request listener base: a sign-in service, kept plain.
package com.facebook.android;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
