/*
 * Stand-in for the Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves.
 * There is no ad network: an ad request loads a blank ad through the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A banner place that stays empty.
 */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
