// Stand-in for the Flurry analytics agent: analytics, kept plain. It counts the open sessions of
// the screens and logs the reported errors; it sends nothing. A session starts through
// SessionStartTask and ends through SessionEndTask, the agent's session runnables.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final FlurryAgent agent = new FlurryAgent();
    private int sessions;

    /**
     * apiKey is ignored; the real agent reports the session under that key.
     */
    public static void onStartSession(Context context, String apiKey) {
        new SessionStartTask(agent, context).run();
    }

    public static void onEndSession(Context context) {
        new SessionEndTask(agent, context, true).run();
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.w("FlurryAgent", errorId + ": " + message + " (" + errorClass + ")");
    }

    static void startSession(FlurryAgent agent, Context context) {
        agent.sessions++;
    }

    static void endSession(FlurryAgent agent, Context context, boolean ended) {
        if (ended && agent.sessions > 0) {
            agent.sessions--;
        }
    }
}
