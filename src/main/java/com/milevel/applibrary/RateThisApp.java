/*
 * Counts app launches in a private preferences file and shows a rating dialog on every third
 * launch once two days have passed since the first launch. Prompting stops after the user clears
 * the rating threshold or submits feedback. A rise in versionCode clears that opt-out, so the
 * prompt can return after an update. Each init call counts one launch, and its context must be an
 * Activity because the dialog callbacks cast it.
 */
package com.milevel.applibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;

import com.codemybrainsout.ratingdialog.RatingDialog;

import java.util.concurrent.TimeUnit;

/**
 * Prompt for rating
 */

public class RateThisApp {
	private static final String PREF_FILE_NAME = "custom_library_rater";
	private static final String PREF_KEY_DONT_SHOW_AGAIN = "dontshowagain";
	private static final String PREF_KEY_VERSION_NUMBER = "app_version";
	private static final String PREF_KEY_FIRST_LAUNCH = "date_firstlaunch";
	private static final String PREF_KEY_LAUNCH_COUNT = "launch_count";

	private static final int DAYS_UNTIL_PROMPT = 2;
	private static final int LAUNCHES_UNTIL_PROMPT = 3;

	public static void init(final Context mContext){

		final SharedPreferences prefs = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

		// version logic
		int currentVersion = 1;
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
				mContext.getPackageName(), 0);
			currentVersion = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The stored version defaults to 1 and is only written when it rises. If the package
		// lookup fails, currentVersion stays 1 and nothing is reset. The launch count and
		// first-launch date carry over across versions.
		if (prefs.getInt(PREF_KEY_VERSION_NUMBER, 1) < currentVersion){
			prefs.edit()
				.putBoolean(PREF_KEY_DONT_SHOW_AGAIN, false)
				.putInt(PREF_KEY_VERSION_NUMBER, currentVersion)
				.apply();
		}

		if (!prefs.getBoolean(PREF_KEY_DONT_SHOW_AGAIN, false)){
			final SharedPreferences.Editor editor = prefs.edit();

			// The count grows only while prompting is allowed; after an opt-out it freezes.
			long launch_count = prefs.getLong(PREF_KEY_LAUNCH_COUNT, 0) + 1;
			editor.putLong(PREF_KEY_LAUNCH_COUNT, launch_count);

			// date of first launch
			Long date_firstLaunch = prefs.getLong(PREF_KEY_FIRST_LAUNCH, 0);
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong(PREF_KEY_FIRST_LAUNCH, date_firstLaunch);
			}

			// Example: with the first launch on day 0 and the third launch on day 1, there is no
			// prompt, because less than two days have passed; a sixth launch on day 3 prompts.
			if (launch_count % LAUNCHES_UNTIL_PROMPT == 0 && System.currentTimeMillis() >=
				(date_firstLaunch + (TimeUnit.DAYS.toMillis(DAYS_UNTIL_PROMPT)))) {
				showRate(mContext, editor);
			}

			editor.apply();
		}
	}

	private static void showRate(final Context mContext, SharedPreferences.Editor editor) {
		RatingDialog ratingDialog = new RatingDialog.Builder(mContext)
			.threshold(3.0f)
			.onThresholdCleared(new RatingDialog.Builder.RatingThresholdClearedListener() {
				@Override
				public void onThresholdCleared(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {
					ratingDialog.dismiss();

					// send the user to the playstore
					Uri marketUri = Uri.parse("market://details?id=" + mContext.getPackageName());
					// If no app handles the market link, a snackbar is shown instead; the prompt
					// is disabled in both cases.
					try {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
					}catch (ActivityNotFoundException e){
						Quick.showSnackBar(((Activity)mContext).getWindow().getDecorView().getRootView(), "Could not complete this action.", Snackbar.LENGTH_LONG);
					}
					neverShowAgain(mContext);
				}
			})
			.onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
				@Override
				public void onFormSubmitted(String feedback) {
					// Submitting feedback also disables further prompts; this callback casts the
					// context to AppCompatActivity.
					Quick.showSnackBar(((AppCompatActivity)mContext).getWindow().getDecorView().getRootView(), "Thank you for your feedback.", Snackbar.LENGTH_LONG);
					neverShowAgain(mContext);
				}
			})
			.build();

		ratingDialog.show();
	}

	private static void neverShowAgain(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(PREF_KEY_DONT_SHOW_AGAIN, true).apply();
	}
}
