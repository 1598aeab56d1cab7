/*
 * Keeps one interstitial ad in static fields: init creates it and loads it once, show displays it
 * when it is ready or starts a load, and closing it loads the next one.
 */
package com.milevel.applibrary;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

// interstitial class that handles show and loading of the interstitial
@SuppressWarnings("ALL")
public class Interstitial {

	private static InterstitialAd mInterstitialAd;
	private static AdRequest adrequest;
	private static Context ctx;
	private static Interstitial ourInstance;
	private static int DELAY_LIMIT=0;
	private static int DELAY_COUNTER=0;
	private Interstitial(Context context){
		ctx= context;
	}

	/**
	 * The first call's context is the one kept; later calls return that same instance.
	 */
	public static Interstitial with(Context context){
		if (ourInstance==null){
			ourInstance=new Interstitial(context);
		}
		return ourInstance;
	}

	/**
	 * Throws if init has not run; if the ad is neither loaded nor loading, it starts a load and
	 * shows nothing on this call.
	 */
	public static void show(boolean delay){
		if (mInterstitialAd != null) {
			if (mInterstitialAd.isLoaded()) {
				// Only calls that find a loaded ad are counted, so calls made while the ad is
				// loading do not advance the delay cycle.
				DELAY_COUNTER++;
				if (delay) {
					// With delay set, the ad is shown only on every DELAY_LIMIT-th loaded call; a
					// limit of 0 shows it on every call.
					if (DELAY_LIMIT == 0 || DELAY_COUNTER % DELAY_LIMIT == 0) {
						mInterstitialAd.show();
					}
				} else {
					mInterstitialAd.show();
				}
			} else if (!mInterstitialAd.isLoading()) {
				mInterstitialAd.loadAd(adrequest);
			}
		} else {
			throw new RuntimeException("Ads not initialized");
		}
	}

	public void init(String adUnitId, int delayLimit,
					 String... testDeviceIds) {
		// Only the first init takes effect; later calls, even with another unit id or delay limit,
		// change nothing.
		if (mInterstitialAd==null) {
			mInterstitialAd = new InterstitialAd(ctx);
			mInterstitialAd.setAdUnitId(adUnitId);
			AdRequest.Builder adRequestBuilder= new AdRequest.Builder();
			for (String testDeviceId : testDeviceIds) adRequestBuilder.addTestDevice(testDeviceId);
			adrequest= adRequestBuilder.build();
			mInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					mInterstitialAd.loadAd(adrequest);
				}
			});
			mInterstitialAd.loadAd(adrequest);
			DELAY_LIMIT= delayLimit;
		}
	}
}
