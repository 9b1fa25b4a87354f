/*
 * Stand-in for the Google Mobile Ads SDK (no ad service can be reached here): only the members the
 * app calls. Loads answer on the main looper: a non-blank unit id with a plain placeholder ad, a
 * blank one with a LoadAdError.
 */
package com.google.android.gms.ads;

public class AdRequest {
    protected AdRequest() {}

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
