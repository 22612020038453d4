/*
 * Stand-in for Google Mobile Ads: ad events, none of which happens here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
