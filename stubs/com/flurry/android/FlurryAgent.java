// Stand-in for the Flurry analytics agent: analytics, kept plain. It counts the open sessions of
// the screens and logs the reported errors; it sends nothing. A session starts through b and ends
// through d, the agent's session runnables.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final FlurryAgent agent = new FlurryAgent();
    private int sessions;

    public static void onStartSession(Context context, String apiKey) {
        new b(agent, context).run();
    }

    public static void onEndSession(Context context) {
        new d(agent, context, true).run();
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.w("FlurryAgent", errorId + ": " + message + " (" + errorClass + ")");
    }

    static void access$1500(FlurryAgent agent, Context context) {
        agent.sessions++;
    }

    static void access$1600(FlurryAgent agent, Context context, boolean ended) {
        if (ended && agent.sessions > 0) {
            agent.sessions--;
        }
    }
}
