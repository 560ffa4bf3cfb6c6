/*
 * Stand-in for the Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves.
 * There is no ad network: an ad request loads a blank ad through the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
