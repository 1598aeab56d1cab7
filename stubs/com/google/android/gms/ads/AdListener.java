// Stand-in for the Google Mobile Ads SDK's AdListener (stubs/, see README).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
