/*
 * Stand-in for Google Mobile Ads, an ad service not rebuilt here: a blank ad that loads at once,
 * and that show opens and closes at once.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
