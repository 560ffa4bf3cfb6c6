/*
 * Stand-in for the Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves.
 * There is no ad network: an ad request loads a blank ad through the main looper.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
