/*
 * Stand-in for Google Mobile Ads, an ad service not rebuilt here: a blank ad that loads at once,
 * and that show opens and closes at once.
 */
package com.google.android.gms.ads.reward;

/** A blank ad gives no reward, so nothing makes one of these. */
public interface RewardItem {
}
