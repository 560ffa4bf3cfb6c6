/*
 * Stand-in for the Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves.
 * There is no ad network: an ad request loads a blank ad through the main looper.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
