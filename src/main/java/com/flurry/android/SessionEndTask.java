/*
 * Holds an agent, a context and a flag so that one call to FlurryAgent.endSession can be handed
 * off as a Runnable and made later, when run is called.
 */
package com.flurry.android;

import android.content.Context;

final class SessionEndTask implements Runnable
{
   
    private Context context;
    private FlurryAgent agent;
    private boolean ended;

    SessionEndTask(FlurryAgent agent, Context context, boolean ended)
    {
        this.agent = agent;
        this.context = context;
        this.ended = ended;
    }

    /**
     * Runs FlurryAgent.endSession with the stored agent, context and flag.
     */
    public final void run()
    {
        FlurryAgent.endSession(this.agent, this.context, this.ended);
    }
}
