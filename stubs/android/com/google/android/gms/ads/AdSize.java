/*
 * Stand-in for the Google Mobile Ads SDK (no ad service can be reached here): only the members the
 * app calls. Loads answer on the main looper: a non-blank unit id with a plain placeholder ad, a
 * blank one with a LoadAdError.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Height always 50; the SDK's varies by device.
        return new AdSize(width, 50);
    }
}
