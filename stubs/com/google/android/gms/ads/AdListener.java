/*
 * Stand-in for Google Mobile Ads, an ad service not rebuilt here: a blank ad that loads at once,
 * and that show opens and closes at once.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
