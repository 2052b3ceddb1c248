// Stand-in for the Facebook SDK sample's session store: a sign-in service, kept plain. It restores
// an access token saved under the preferences "facebook-session"; nothing here saves one.
package com.facebook.android;

import android.content.Context;

public final class SessionStore {
    public static boolean restore(Facebook session, Context context) {
        // The expiry is not read, so any saved token counts as valid, unlike the sample.
        session.setAccessToken(context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE)
                .getString("access_token", null));
        return session.isSessionValid();
    }
}
