/*
 * Stand-in for Google's native ad templates (published nowhere that can be had here): only the
 * members the app calls.
 */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/** Shows a native ad's headline on a plain placeholder. */
public class TemplateView extends FrameLayout {
    private final TextView headline;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headline = new TextView(context);
        headline.setGravity(Gravity.CENTER);
        headline.setTextColor(Color.BLACK);
        headline.setMinHeight((int) (80 * getResources().getDisplayMetrics().density));
        headline.setBackgroundColor(Color.rgb(255, 214, 0));
        addView(headline, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Only the main background applies here; the real template styles more.
     */
    public void setStyles(NativeTemplateStyle styles) {
        if (styles.getMainBackgroundColor() != null) headline.setBackground(styles.getMainBackgroundColor());
    }

    public void setNativeAd(UnifiedNativeAd ad) {
        headline.setText(ad == null ? "" : ad.getHeadline());
    }
}
