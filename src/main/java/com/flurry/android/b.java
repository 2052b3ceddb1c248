package com.flurry.android;

import android.content.Context;

final class b implements Runnable
{    
    private Context a;
    private FlurryAgent b;

    b(FlurryAgent agent, Context context)
    {
        this.b = agent;
        this.a = context;
    }

    /**
     * Runs FlurryAgent.access$1500 with the stored agent and context.
     */
    public final void run()
    {
        FlurryAgent.access$1500(this.b, this.a);
    }
}
