// Stand-in for the Google AdSense ad view: an ad service, kept plain. The view takes no room and
// shows nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GoogleAdView extends View {
    public GoogleAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * The spec is ignored, so no ad request is ever made.
     */
    public void showAds(AdSenseSpec spec) {
    }
}
