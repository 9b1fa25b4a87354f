/*
 * Stand-in for the Google Mobile Ads SDK (no ad service can be reached here): only the members the
 * app calls. Loads answer on the main looper: a non-blank unit id with a plain placeholder ad, a
 * blank one with a LoadAdError.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner: once loaded it shows a plain "Ad" placeholder of its size. */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String id) { adUnitId = id; }
    public AdSize getAdSize() { return adSize; }
    public void setAdSize(AdSize size) { adSize = size; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener listener) { adListener = listener; }

    public void loadAd(AdRequest request) {
        MobileAds.answer(adUnitId, () -> {
            removeAllViews();
            float density = getResources().getDisplayMetrics().density;
            // A missing size falls back to 50 here; the SDK throws IllegalStateException instead.
            int height = (int) ((adSize == null ? 50 : adSize.getHeight()) * density);
            addView(FullScreenAd.placeholder(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, height));
            if (adListener != null) adListener.onAdLoaded();
        }, error -> {
            if (adListener != null) adListener.onAdFailedToLoad(error);
        });
    }

    public void resume() {}
    public void pause() {}

    public void destroy() {
        removeAllViews();
    }
}
