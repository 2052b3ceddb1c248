// Stand-in for the Facebook SDK's asynchronous Graph API runner: a sign-in service, kept plain.
// Without Facebook every request is answered with an error.
package com.facebook.android;

public class AsyncFacebookRunner {
    public interface RequestListener {
        void onComplete(String response);
    }

    public AsyncFacebookRunner(Facebook facebook) {
    }

    public void request(String graphPath, final RequestListener listener) {
        new Thread() {
            public void run() {
                // graphPath is ignored; the SDK requests that Graph path.
                listener.onComplete("{\"error\":{\"message\":\"Facebook is not available\"}}");
            }
        }.start();
    }
}
