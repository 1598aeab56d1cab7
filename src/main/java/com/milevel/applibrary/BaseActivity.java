/*
 * Gives subclass activities helpers to start Mobile Ads and to load a banner into an AdView that
 * is already in their layout.
 */
package com.milevel.applibrary;

import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class BaseActivity extends AppCompatActivity{

	public void initializeMobileAds(String admobAppId){
		MobileAds.initialize(this, admobAppId);
	}

	/**
	 * The view is looked up in the current layout, so the content view must be set first; each
	 * varargs id is registered as a test device on the one request.
	 */
	public AdView initializeBannerAdUnit(@IdRes int bannerAdViewId, String ...testDeviceIds){
		AdView bannerAdView = (AdView) findViewById(bannerAdViewId);
		AdRequest.Builder adRequestbuilder = new AdRequest.Builder();
		for (String testDeviceId : testDeviceIds) adRequestbuilder.addTestDevice(testDeviceId);
		bannerAdView.loadAd(adRequestbuilder.build());
		return bannerAdView;
	}
}
