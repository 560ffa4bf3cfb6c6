/*
 * Splash screen that shows an interstitial ad before moving to home, or moves on without one.
 * onCreate starts loading the ad unless the is_pro preference is set, then starts a five-second
 * timer, and whichever finishes first decides the route. A loaded ad cancels the timer and is
 * shown, and closing it opens home; a failed load, or the timer firing with no ad loaded, opens
 * home directly. Setting mInterstitialAd to null marks that the screen has already moved on or
 * been destroyed, so late ad callbacks do nothing.
 */
package com.easy.awesomelink;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class loading extends AppCompatActivity {

    private InterstitialAd mInterstitialAd;
    Handler handler;
    Runnable mRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // hide toolbar
        getSupportActionBar().hide();

        // setup admob api
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));

        // Pro users never load an ad, so isLoaded stays false and the timer opens home after the
        // full 5000 ms.
        if (!isPro()) {

            mInterstitialAd.loadAd(new AdRequest.Builder().build());

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    cancelTimer();
                    // the timer drops the ad when it loads too late
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    cancelTimer();
                    // the timer has already moved on when it dropped the ad
                    if (mInterstitialAd != null) {
                        goLanding();
                    }
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                    cancelTimer();
                    goLanding();
                }
            });
        }

        setUpTimer();
    }

    private boolean isPro() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.getBoolean("is_pro", false)) {
            return true;
        }

        return false;
    }

    private void setUpTimer() {
        handler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // If the ad has already loaded, the timer does nothing, and onAdLoaded and
                // onAdClosed decide the route instead.
                if (!mInterstitialAd.isLoaded()) {
                    cancelTimer();
                    mInterstitialAd = null;
                    goLanding();
                }
            }
        };

        handler.postDelayed(mRunnable, 5000);
    }

    @Override
    protected void onDestroy() {
        // Left before the ad or the timer moved on: neither opens home afterwards.
        cancelTimer();
        mInterstitialAd = null;
        super.onDestroy();
    }

    private void cancelTimer() {
        // Removing a runnable that already ran or was never posted does nothing, so any callback
        // can call this.
        handler.removeCallbacks(mRunnable);
    }

    private void goLanding() {
        // finish takes the splash off the back stack, so Back from home does not return here.
        startActivity(new Intent(loading.this, home.class));
        finish();
    }
}
