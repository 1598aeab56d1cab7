// Stand-in for the Google Mobile Ads SDK's InterstitialAd (stubs/, see README): an ad is loaded at
// once with no network, and showing it opens a plain dialog with the word "Ad"; closing that dialog
// calls the listener's onAdClosed.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class InterstitialAd {

    private final Context context;
    private AdListener adListener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return false;
    }

    /**
     * Opens a dialog even when no ad is loaded; the SDK's show does nothing then.
     */
    public void show() {
        loaded = false;
        new AlertDialog.Builder(context)
                .setMessage("Ad")
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        adListener.onAdClosed();
                    }
                })
                .show();
    }
}
