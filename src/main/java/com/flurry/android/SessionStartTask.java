/*
 * Holds an agent and a context so that one call to FlurryAgent.startSession can be handed off as a
 * Runnable and made later, when run is called.
 */
package com.flurry.android;

import android.content.Context;

final class SessionStartTask implements Runnable
{    
    private Context context;
    private FlurryAgent agent;

    SessionStartTask(FlurryAgent agent, Context context)
    {
        this.agent = agent;
        this.context = context;
    }

    /**
     * Runs FlurryAgent.startSession with the stored agent and context.
     */
    public final void run()
    {
        FlurryAgent.startSession(this.agent, this.context);
    }
}
