package com.flurry.android;

import android.content.Context;

final class d implements Runnable
{
   
    private Context a;
    private FlurryAgent c;
    private boolean b;

    d(FlurryAgent agent, Context context, boolean flag)
    {
        this.c = agent;
        this.a = context;
        this.b = flag;
    }

    /**
     * Runs FlurryAgent.access$1600 with the stored agent, context and flag.
     */
    public final void run()
    {
        FlurryAgent.access$1600(this.c, this.a, this.b);
    }
}
