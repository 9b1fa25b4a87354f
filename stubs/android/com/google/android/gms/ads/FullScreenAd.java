/*
 * Stand-in for the Google Mobile Ads SDK (no ad service can be reached here): only the members the
 * app calls. Loads answer on the main looper: a non-blank unit id with a plain placeholder ad, a
 * blank one with a LoadAdError.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A full-screen ad: show() puts a plain "Ad" dialog over the activity and reports it shown, then
 * closes it and reports it dismissed on the next turn of the main looper. Over an activity that is
 * destroyed it reports a failure to show instead.
 */
public abstract class FullScreenAd {
    private FullScreenContentCallback fullScreenContentCallback;

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }
    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

    public void show(Activity activity) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (activity.isDestroyed()) {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(1, "The activity is destroyed", "com.google.android.gms.ads"));
            return;
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(placeholder(activity));
        dialog.show();
        if (callback != null) callback.onAdShowedFullScreenContent();
        // Closes itself at once here; the SDK keeps the ad up until the user closes it.
        new Handler(Looper.getMainLooper()).post(() -> {
            dialog.dismiss();
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }

    /** The plain "Ad" box every placeholder ad shows. */
    static TextView placeholder(Context context) {
        TextView placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.rgb(255, 214, 0));
        return placeholder;
    }
}
