// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): no ad ever loads, so the
// listener is never called and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Requests nothing and never calls the listener, unlike the SDK, which loads an ad and reports
     * the outcome to the listener.
     */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void show() {
    }
}
