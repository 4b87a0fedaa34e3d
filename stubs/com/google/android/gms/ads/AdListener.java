// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): no ad ever loads, so no
// callback is ever made.
package com.google.android.gms.ads;

/**
 * Not abstract here, unlike the SDK's AdListener, which is abstract.
 */
public class AdListener {

    public void onAdLoaded() {
    }
}
