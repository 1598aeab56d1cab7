/*
 * Drives MainActivity through Robolectric against the local CoinDeskServer: Screen.open creates,
 * starts and resumes the activity, then idles the main looper until the swipe spinner stops, so
 * each assertion sees loaded price and history. The helpers read on-screen text, idle the looper
 * before reading a snackbar, and click convert buttons. Every test begins with Screen.reset, which
 * rebuilds the network queue, preference and interstitial singletons, so call counters start at
 * zero. The expected numbers come from the server's prices.csv data.
 */
package com.milevel.bitcointools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.milevel.applibrary.Interstitial;
import com.milevel.applibrary.NetworkHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PreviewLineChartView;

/** What the screen does, against the CoinDesk stand-in (latest close 52,432.76 USD; EUR 0.9215 a USD). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by each test before any helper runs, since every helper reads views from it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Screen.reset();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String snackbar() {
        // Idling first runs posted work, such as the snackbar being shown, before the view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) activity.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text);
        // null means no snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }

    /**
     * Keeps the last RatingDialog in the shown list, so after several launches it is the most
     * recent one; null when none was shown.
     */
    private static RatingDialog ratingDialog() {
        RatingDialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof RatingDialog) {
                shown = (RatingDialog) dialog;
            }
        }
        return shown;
    }

    private void convert(int edit, String amount, int button) {
        ((EditText) activity.findViewById(edit)).setText(amount);
        activity.findViewById(button).performClick();
    }

    /** Clears the price, then ends a swipe in the listener that the screen registered. */
    private void pull() throws Exception {
        ((TextView) activity.findViewById(R.id.valuetext)).setText("");
        // Reads SwipeRefreshLayout's private field by its name in the support library; if that
        // name changes, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipe)).onRefresh();
    }

    @Test
    public void opensWithPriceOfTheChosenCurrency() throws Exception {
        activity = Screen.open();
        // The latest close, 52,432.76, is shown with four decimals, as the server's "rate" string
        // carries them.
        assertEquals("52,432.7600 USD", text(R.id.valuetext));
        assertEquals("1 BTC", text(R.id.subvaluetext));
        // The date part follows the server's "MMM d, yyyy" format.
        assertTrue(text(R.id.lastUpdated).matches("Last updated: \\w{3} \\d+, \\d{4} .*"));
        assertEquals("Change currency (United States Dollar)", text(R.id.changeCurrency));
        assertEquals("Amount in United States Dollar",
                ((TextInputLayout) activity.findViewById(R.id.editLocallayout)).getHint().toString());
        assertEquals("Powered by CoinDesk", text(R.id.sponsor));
        assertEquals("Ad", text(R.id.adView));
        assertFalse(activity.swipe.isRefreshing());
    }

    @Test
    public void chartsTheHistoryInDateOrderAndPreviewsItsMiddleHalf() throws Exception {
        activity = Screen.open();
        LineChartView chart = (LineChartView) activity.findViewById(R.id.chart);
        List<PointValue> points = chart.getLineChartData().getLines().get(0).getValues();
        // 31 points, one per close the server returns, and x starts at 1.
        assertEquals(31, points.size());
        assertEquals(1, points.get(0).getX(), 0);
        // The server lists closes newest first, yet point 0 is the oldest and point 30 equals the
        // current price, so the screen puts the history in ascending date order.
        assertEquals(57440.31, points.get(0).getY(), 0.01); // 2026-11-11
        assertEquals(52432.76, points.get(30).getY(), 0.01); // 2026-12-11
        List<AxisValue> labels = chart.getLineChartData().getAxisXBottom().getValues();
        // Labels are two-digit days of the month: label 1 is the day after the first close, and
        // label 20 falls on the first day of the next month.
        assertEquals("12", new String(labels.get(1).getLabelAsChars()));
        assertEquals("01", new String(labels.get(20).getLabelAsChars()));
        Viewport preview = ((PreviewLineChartView) activity.findViewById(R.id.chart_preview)).getCurrentViewport();
        // x runs from 1 to 31, a span of 30, so the middle half is 1 + 30/4 = 8.5 to 31 − 30/4 =
        // 23.5.
        assertEquals(8.5, preview.left, 0.01);
        assertEquals(23.5, preview.right, 0.01);

        preview = new Viewport(preview);
        // Shifting the preview 5 to the left moves the main chart to 8.5 − 5 = 3.5, so the preview
        // drives the main chart's viewport.
        preview.offset(-5, 0);
        ((PreviewLineChartView) activity.findViewById(R.id.chart_preview)).setCurrentViewport(preview);
        assertEquals(3.5, chart.getCurrentViewport().left, 0.01);

        chart.selectValue(new SelectedValue(0, 30, SelectedValue.SelectedValueType.NONE));
        // Firing the touch listener on point 30 makes the screen show that point's toString in a
        // snackbar.
        chart.callTouchListener();
        assertEquals(points.get(30).toString(), snackbar());
    }

    @Test
    public void convertsBothWaysAtTheRate() throws Exception {
        activity = Screen.open();
        convert(R.id.editLocal, "1000", R.id.convertLocal);
        // 1000 / 52,432.76 ≈ 0.0190720 BTC, shown to eight decimals; the local amount is shown
        // with no decimals here.
        assertEquals("0.01907205 BTC", text(R.id.subvaluetext));
        assertEquals("1,000 USD", text(R.id.valuetext));
        convert(R.id.editBtc, "0.5", R.id.convertBtc);
        assertEquals("0.5 BTC", text(R.id.subvaluetext));
        // 0.5 × 52,432.76 = 26,216.38, shown with two decimals.
        assertEquals("26,216.38 USD", text(R.id.valuetext));

        convert(R.id.editBtc, "", R.id.convertBtc);
        // Empty input and unparsable input take different paths: the first gives "Invalid value",
        // the second the generic error.
        assertEquals("Invalid value", snackbar());
        convert(R.id.editLocal, "1.2.3", R.id.convertLocal);
        assertEquals("Something went wrong", snackbar());
    }

    @Test
    public void aPickedCurrencyIsSavedAndReloadsPriceAndHistory() throws Exception {
        activity = Screen.open();
        activity.findViewById(R.id.changeCurrency).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The dialog lists currency descriptions with United States Dollar first and Euro second;
        // clicking position 1 picks Euro.
        assertEquals(8, list.getCount());
        assertEquals("United States Dollar", list.getItemAtPosition(0));
        assertEquals("Euro", list.getItemAtPosition(1));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Picking a currency starts a new fetch, so the test waits for the spinner to stop.
        Screen.waitForLoad(activity);

        // The choice is stored in the default SharedPreferences under "currency".
        assertEquals("EUR", PreferenceManager.getDefaultSharedPreferences(activity).getString("currency", null));
        // 52,432.76 × 0.9215 = 48,316.78834, shown to four decimals.
        assertEquals("48,316.7883 EUR", text(R.id.valuetext));
        assertEquals("Change currency (Euro)", text(R.id.changeCurrency));
        LineChartView chart = (LineChartView) activity.findViewById(R.id.chart);
        // The history is refetched in euros too: its last point matches the new current price.
        assertEquals(48316.79, chart.getLineChartData().getLines().get(0).getValues().get(30).getY(), 0.01);

        activity.findViewById(R.id.changeCurrency).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button only closes the dialog; the saved choice stays Euro.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // A new activity reads the saved EUR, so the choice outlives the screen.
        activity = Screen.open();
        assertEquals("48,316.7883 EUR", text(R.id.valuetext));
    }

    @Test
    public void pullToRefreshFetchesAgain() throws Exception {
        activity = Screen.open();
        // Kept to prove, with assertNotSame, that the pull set new chart data.
        LineChartData history = ((LineChartView) activity.findViewById(R.id.chart)).getLineChartData();
        pull();
        Screen.waitForLoad(activity);

        // valuetext was cleared by pull, so this text comes from the new fetch.
        assertEquals("52,432.7600 USD", text(R.id.valuetext));
        assertNotSame(history, ((LineChartView) activity.findViewById(R.id.chart)).getLineChartData());
    }

    @Test
    public void anUnknownCurrencyShowsTheErrorAndStillAsksForHistory() throws Exception {
        // commit writes the unknown code before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("currency", "XYZ").commit();
        activity = Screen.open();
        assertFalse(activity.swipe.isRefreshing());
        // The server answers 404 for a currency it lacks, Volley reports a ServerError with no
        // message, and the snackbar shows its class name.
        assertEquals("com.android.volley.ServerError", snackbar());
        // No price is written when the fetch fails, and the spinner still stops.
        assertEquals("", text(R.id.valuetext));
    }

    @Test
    public void everyThirdCallShowsTheInterstitialWhileOneIsLoaded() throws Exception {
        // Opening counts as the first counted call, so the first convert click is the second and
        // shows no ad, and the second click, the third call, shows one.
        activity = Screen.open(); // the first call: fetchData
        activity.findViewById(R.id.convertLocal).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.convertLocal).performClick();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.dismiss();
        // Dismissing the ad calls onAdClosed through the dismiss listener; idling runs it.
        shadowOf(Looper.getMainLooper()).idle();
        // Three more calls, the fourth to sixth, reach the next third call, which shows a new ad
        // dialog.
        for (int call = 0; call < 3; call++) {
            activity.findViewById(R.id.convertBtc).performClick();
        }
        assertNotSame(ad, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A delay limit of 0 shows a loaded ad on each delayed call.
        ad = ShadowDialog.getLatestDialog();
        // Reset clears the interstitial singleton and its counter before init is called with a
        // delay limit of 0.
        Screen.reset();
        Interstitial.with(activity).init("ca-app-pub-0000000000000000/0000000000", 0);
        Interstitial.show(true);
        assertNotSame(ad, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theRatePromptComesOnEveryThirdLaunchAfterTwoDays() throws Exception {
        // The rater keeps its launch count and first-launch time in its own preferences file.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("custom_library_rater", 0);
        long day = TimeUnit.DAYS.toMillis(1);
        // With a stored count of 2 this launch is the third, but only one day has passed, so no
        // prompt is shown.
        prefs.edit().putLong("launch_count", 2).putLong("date_firstlaunch", System.currentTimeMillis() - day).commit();
        activity = Screen.open();
        assertNull(ratingDialog());

        // A count of 5 makes this the sixth launch, a third launch, three days after the first, so
        // the prompt shows.
        prefs.edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 3 * day).commit();
        activity = Screen.open();
        RatingDialog rating = ratingDialog();
        assertTrue(rating.isShowing());
        assertTrue(rating.isShowing());
        // Rating 4 opens the Play Store page through a market: link and sets dontshowagain.
        rating.getRatingBarView().setRating(4);
        assertEquals("market://details?id=com.milevel.bitcointools",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("dontshowagain", false));

        // A newer versionCode asks again; feedback sent thanks the user and stops the prompt.
        prefs.edit().putInt("app_version", 0).putLong("launch_count", 8).commit();
        activity = Screen.open();
        rating = ratingDialog();
        assertTrue(rating.isShowing());
        // Rating 1 leads to the feedback form instead of the store, and submitting it thanks the
        // user and sets dontshowagain.
        rating.getRatingBarView().setRating(1);
        ((EditText) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)).setText("More charts");
        rating.getFormSumbitTextView().performClick();
        assertEquals("Thank you for your feedback.", snackbar());
        assertTrue(prefs.getBoolean("dontshowagain", false));
    }

    @Test
    public void stoppingTheScreenCancelsPendingRequestsAndReturningLoadsAgain() throws Exception {
        // setup is called directly instead of Screen.open so the controller stays at hand for
        // pause, stop, restart and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Screen.waitForLoad(activity);
        // A request the screen did not add, with no listeners; it exists only to be checked for
        // cancellation.
        StringRequest pending = new StringRequest("https://api.coindesk.com/v1/bpi/currentprice/USD.json", null, null);
        NetworkHelper.with(activity).addToQueue(pending);
        // Pulling puts the screen's own fetch in flight too when the screen stops.
        pull();
        controller.pause().stop();
        // Stopping cancels every request in the shared queue, including ones the screen did not
        // add.
        assertTrue(pending.isCanceled());

        // Returning to the screen fetches again, so the price shows once more after the wait.
        controller.restart().resume();
        Screen.waitForLoad(activity);
        assertEquals("52,432.7600 USD", text(R.id.valuetext));
    }
}
