// Stand-in for the Facebook SDK sample's session events: a sign-in service, kept plain.
package com.facebook.android;

import java.util.ArrayList;

public final class SessionEvents {
    public interface AuthListener {
        void onAuthSucceed();

        void onAuthFail(String error);
    }

    public interface LogoutListener {
        void onLogoutBegin();

        void onLogoutFinish();
    }

    private static final ArrayList<AuthListener> authListeners = new ArrayList<AuthListener>();
    private static final ArrayList<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

    public static void addAuthListener(AuthListener listener) {
        authListeners.add(listener);
    }

    public static void addLogoutListener(LogoutListener listener) {
        logoutListeners.add(listener);
    }

    public static void removeAuthListener(AuthListener listener) {
        authListeners.remove(listener);
    }

    public static void removeLogoutListener(LogoutListener listener) {
        logoutListeners.remove(listener);
    }

    /**
     * No other event is sent here, so onAuthSucceed and the logout listeners are never called,
     * unlike the sample.
     */
    static void onLoginError(String error) {
        for (AuthListener listener : authListeners) {
            listener.onAuthFail(error);
        }
    }
}
