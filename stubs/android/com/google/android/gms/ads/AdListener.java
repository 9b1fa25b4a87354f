/*
 * Stand-in for the Google Mobile Ads SDK (no ad service can be reached here): only the members the
 * app calls. Loads answer on the main looper: a non-blank unit id with a plain placeholder ad, a
 * blank one with a LoadAdError.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(LoadAdError error) {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdOpened() {}
    public void onAdClicked() {}
    public void onAdClosed() {}
    public void onAdImpression() {}
    public void onAdLeftApplication() {}
}
