/*
 * Stand-in for the Google Mobile Ads SDK (no ad service can be reached here): only the members the
 * app calls. Loads answer on the main looper: a non-blank unit id with a plain placeholder ad, a
 * blank one with a LoadAdError.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    private static String appId;
    private static RequestConfiguration requestConfiguration;

    private MobileAds() {}

    public static void initialize(Context context, String applicationCode) {
        appId = applicationCode;
    }

    /** The app id of the last initialize call, null before it. */
    public static String getAppId() {
        return appId;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        // Only stored; loads here ignore it, unlike in the SDK.
        requestConfiguration = configuration;
    }

    /** Answers a load on the main looper: loaded for a non-blank unit id, failed for a blank one. */
    public static void answer(String unitId, Runnable loaded, java.util.function.Consumer<LoadAdError> failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (unitId != null && !unitId.trim().isEmpty()) loaded.run();
            else failed.accept(new LoadAdError(1, "Invalid ad unit id", "com.google.android.gms.ads"));
        });
    }
}
