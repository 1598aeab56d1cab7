/*
 * Shows the bitcoin price in a chosen currency, converts amounts both ways, and charts recent
 * daily closing prices with a draggable preview that sets the main chart's range. Each load starts
 * in fetchData, which requests the current price; whether that succeeds or fails, its callback
 * then calls getHistoricData, and only that second request's callbacks turn the refresh spinner
 * off. parseResponse stores the rate and currency code in fields that the two convert buttons
 * later read, so a conversion uses whatever the last successful price parse set. The chosen
 * currency lives in preferences under "currency", defaulting to USD, and each request reads it
 * afresh.
 */
package com.milevel.bitcointools;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.milevel.applibrary.BaseActivity;
import com.milevel.applibrary.Interstitial;
import com.milevel.applibrary.NetworkHelper;
import com.milevel.applibrary.PreferenceHelper;
import com.milevel.applibrary.Quick;
import com.milevel.applibrary.RateThisApp;
import com.milevel.bitcointools.pojo.BitcoinPriceIndex;
import com.milevel.bitcointools.pojo.CurrencyList;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.listener.ViewportChangeListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PreviewLineChartView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    SwipeRefreshLayout swipe;
    private static final String TAG = "xXx";
    private InterstitialAd mInterstitialAd;
    /**
     * Upper-cased code of the last currency whose price parsed; null until then, and printed
     * beside converted local amounts.
     */
    String currentCurrency;
    /**
     * Price of one bitcoin in currentCurrency, taken from the float rate field of the price
     * response; the convert buttons divide or multiply by it.
     */
    double rate = 0;
    private LineChartView chart;
    /**
     * Main chart data, replaced wholesale on each history parse; previewData is rebuilt from it
     * each time so the preview can carry its own line colour.
     */
    private LineChartData data;
    private PreviewLineChartView previewChart;
    private LineChartData previewData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initializeMobileAds("ca-app-pub-0000000000000000~0000000000");
        Interstitial.with(MainActivity.this)
                .init("ca-app-pub-0000000000000000/0000000000", 3);
        initializeBannerAdUnit(R.id.adView);

        // The currency list comes from a bundled asset; the names array keeps the order of
        // getCurrencies(), so the dialog's index which picks the matching entry.
        final CurrencyList currencyList = new Gson().fromJson(loadCurreciesFromFile(), CurrencyList.class);
        final String[] currencyNamesArray = currencyList.getCurrencyNames().toArray(new String[currencyList.getCurrencyNames().size()]);
        findViewById(R.id.changeCurrency).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this)
                        .setItems(currencyNamesArray, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Saving before fetchData matters, because fetchData reads the
                                // currency back from preferences rather than taking it as an
                                // argument.
                                PreferenceHelper.with(MainActivity.this)
                                        .save("currency", currencyList.getCurrencies().get(which).getCurrency());
                                fetchData();
                            }
                        })
                        .setTitle("Select currency")
                        .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alert.show();
            }
        });
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchData();
            }
        });
        findViewById(R.id.convertLocal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Interstitial.show(true);
                try {
                    String value = ((EditText) findViewById(R.id.editLocal)).getText().toString();
                    if (value.isEmpty()) {
                        Quick.showSnackBar(findViewById(R.id.coordinator), "Invalid value");
                    } else {
                        // Double.valueOf throws NumberFormatException on text such as "1.2.3" or a
                        // lone "."; the catch below turns that into a snackbar.
                        double val = Double.valueOf(value);
                        // Groups thousands and keeps up to eight decimals, dropping trailing
                        // zeros: 0.50 formats as 0.5 and 1234.123456789 as 1,234.12345679.
                        DecimalFormat formatter = new DecimalFormat("#,###.########");
                        String text = getResources().getString(R.string.btcValue,
                                formatter.format(val / rate));
                        setBtcText(text);
                        String valuetext = getResources().getString(R.string.value, formatter.format(val), currentCurrency);
                        setValueText(valuetext);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Quick.showSnackBar(findViewById(R.id.coordinator), "Something went wrong");
                }
            }
        });
        findViewById(R.id.convertBtc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Interstitial.show(true);
                try {
                    String value = ((EditText) findViewById(R.id.editBtc)).getText().toString();
                    if (value.isEmpty()) {
                        Quick.showSnackBar(findViewById(R.id.coordinator), "Invalid value");
                    } else {
                        double val = Double.valueOf(value);
                        DecimalFormat formatter = new DecimalFormat("#,###.########");
                        String text = getResources().getString(R.string.btcValue,
                                formatter.format(val));
                        setBtcText(text);
                        // BTC to local multiplies by the rate: 0.02 at 25,000 gives 500.
                        String valuetext = getResources().getString(R.string.value, formatter.format(rate * val), currentCurrency);
                        setValueText(valuetext);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Quick.showSnackBar(findViewById(R.id.coordinator), "Something went wrong");
                }
            }
        });
        TextView sponsor = (TextView) findViewById(R.id.sponsor);
        // The attribution is parsed as HTML so the price source's name shows as a link.
        sponsor.setText(Html.fromHtml("Powered by <a " +
                        "href='https://www.coindesk.com/price/'>CoinDesk</a>"
        ));
        RateThisApp.init(this);
        chart = (LineChartView) findViewById(R.id.chart);
        previewChart = (PreviewLineChartView) findViewById(R.id.chart_preview);
        data = new LineChartData();
        // Both axes start empty; the real bottom axis is set once history arrives.
        data.setAxisXBottom(null);
        data.setAxisYLeft(null);
        previewData = new LineChartData(data);
        // The main chart does not zoom or scroll on its own; its visible range is driven by the
        // preview through ViewportListener.
        chart.setZoomEnabled(false);
        chart.setScrollEnabled(false);
        chart.setOnValueTouchListener(new ValueTouchListener());
        previewChart.setViewportChangeListener(new ViewportListener());
        fetchData();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stopping cancels queued network requests, so a load cut short leaves the spinner on,
        // which onRestart uses as its cue.
        NetworkHelper.with(this).cancelAll();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The spinner still turns when onStop cut a load short, so that load runs again.
        if (swipe.isRefreshing()) {
            fetchData();
        }
    }

    private void fetchData() {
        Interstitial.show(true);
        // Turned on here and only turned off at the end of getHistoricData's callbacks, so the
        // spinner spans both requests.
        swipe.setRefreshing(true);
        // Captured as final so the reply is parsed against the code that was actually requested,
        // even if the preference changes before it arrives.
        final String currencyCode = PreferenceHelper.with(this).get("currency", "USD", String.class);
        String url = "https://api.coindesk.com/v1/bpi/currentprice/" + currencyCode + ".json";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A JSONException only skips the remaining text updates; the history
                            // request still follows.
                            parseResponse(response, currencyCode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        getHistoricData();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Quick.showSnackBar(findViewById(R.id.coordinator), error.toString());
                getHistoricData();
            }
        });
        request.setTag("GETPRICE");
        NetworkHelper.with(this).addToQueue(request);
    }

    private void parseResponse(JSONObject response, String currencyCode) throws JSONException {
        Log.e(TAG, "parseResponse: " + response);
        Gson gson = new Gson();
        // Gson maps the whole response only to read the update time; the rate and labels come from
        // the raw JSON.
        BitcoinPriceIndex bitcoinPriceIndex = gson.fromJson(response.toString(), BitcoinPriceIndex.class);
        JSONObject bpi = response.getJSONObject("bpi");
        // getJSONObject throws JSONException when this entry is absent, so such a response aborts
        // the parse before rate or any text changes.
        bpi.getJSONObject(BitcoinPriceIndex.BPI_DEFAULT_CURRENCY);
        // bpi keys are upper-case codes, so the stored code is upper-cased for the lookup and
        // reused for display.
        JSONObject requestedCurrency = bpi.getJSONObject(currencyCode.toUpperCase());
        rate = Double.valueOf(requestedCurrency.getString(BitcoinPriceIndex.BPI_RATE_FLOAT));
        currentCurrency = currencyCode.toUpperCase();
        // The value line shows the response's preformatted rate string, not the parsed double.
        String value = getResources().getString(R.string.value, requestedCurrency.getString(BitcoinPriceIndex.BPI_RATE),
                currencyCode.toUpperCase());
        setValueText(value);
        String lastUpdated = getResources().getString(R.string.lastupdated, bitcoinPriceIndex.getTime().getUpdated());
        setLastUpdated(lastUpdated);
        String changeCurrency = getResources().getString(R.string.changecurrency, requestedCurrency.getString(BitcoinPriceIndex.BPI_DESC));
        setChangeCurrencyText(changeCurrency);
        String text = getResources().getString(R.string.localeditHint, requestedCurrency.getString(BitcoinPriceIndex.BPI_DESC));
        setLocalPlaceholderText(text);
        // After a price load the BTC line resets to 1, matching the value text just set to one
        // bitcoin's price.
        String btctext = getResources().getString(R.string.btcValue, "1");
        setBtcText(btctext);
    }

    private void getHistoricData() {
        swipe.setRefreshing(true);
        chart = (LineChartView) findViewById(R.id.chart);
        previewChart = (PreviewLineChartView) findViewById(R.id.chart_preview);
        final String currencyCode = PreferenceHelper.with(this).get("currency", "USD", String.class);
        // The history endpoint takes the currency as an upper-cased query parameter, while the
        // price endpoint takes it in the path.
        String url = "https://api.coindesk.com/v1/bpi/historical/close.json?currency=" + currencyCode.toUpperCase();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Any exception while parsing, such as a malformed date or number, is
                            // logged and the spinner still stops, leaving the old chart in place.
                            parseHistoryResponse(response, currencyCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        swipe.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Quick.showSnackBar(findViewById(R.id.coordinator), error.toString());
                swipe.setRefreshing(false);
            }
        });
        request.setTag("GETHISTORY");
        NetworkHelper.with(this).addToQueue(request);
    }


    private void parseHistoryResponse(JSONObject response, String currencyCode) throws JSONException, ParseException {
        Log.e(TAG, "parseHistoryResponse: " + response);
        Gson gson = new Gson();
        BitcoinPriceIndex bitcoinPriceIndex = gson.fromJson(response.toString(), BitcoinPriceIndex.class);
        JSONObject bpi = response.getJSONObject("bpi");
        // bpi keys are dates in yyyy-MM-dd form; the comparator orders them oldest first so x
        // positions run left to right in time. A key that fails to parse compares as equal to
        // everything.
        Iterator<?> keys = Quick.sortIterator(bpi.keys(), new Comparator() {
            public int compare(Object o1, Object o2) {
                String dateString1 = (String) o1;
                String dateString2 = (String) o2;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date strike1 = null;
                int rValue = 0;
                try {
                    strike1 = sdf.parse(dateString1);
                    Date strike2 = sdf.parse(dateString2);
                    if (strike1.before(strike2)) {
                        rValue = -1;
                    } else if (strike1.after(strike2)) {
                        rValue = 1;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return rValue;
            }
        });
        List<PointValue> values = new ArrayList<PointValue>();
        // Counts accepted points, so x starts at 1 and rises by one per date with no gaps.
        int i = 0;
        List<Float> pointValues = new ArrayList<>();
        List<String> pointNames = new ArrayList<>();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (bpi.getString(key) != null) {
                // The closing price is read as a string and parsed to float; a non-numeric value
                // throws NumberFormatException, which the caller's catch absorbs.
                values.add(new PointValue(++i, Float.valueOf(bpi.getString(key))));
                pointValues.add((float) i);
                // The axis label is the day of month: for a key yyyy-MM-07 the third
                // dash-separated part, 07, labels x value i.
                pointNames.add(key.split("-")[2]);
            }
        }
        // One smooth blue line with no point markers.
        Line line = new Line(values);
        line.setHasPoints(false);
        line.setCubic(true);
        line.setColor(ChartUtils.COLOR_BLUE);
        List<Line> lines = new ArrayList<Line>();
        lines.add(line);
        data = new LineChartData(lines);
        data.setAxisXBottom(Axis.generateAxisFromCollection(pointValues, pointNames));
        data.setAxisYLeft(null);
        data.getLines().get(0).setColor(ChartUtils.COLOR_BLUE);
        // The preview is built from the finished main data and its line is darkened, so it shows
        // the same points in a different colour.
        previewData = new LineChartData(data);
        previewData.getLines().get(0).setColor(ChartUtils.DEFAULT_DARKEN_COLOR);
        chart.setLineChartData(data);
        previewChart.setLineChartData(previewData);
        // Without animation the preview's highlighted window appears at once after each load.
        previewX(false);
    }

    /**
     * Sets the preview's selected window to the middle half of the full data range: inset removes
     * a quarter of the width from each side, so an x range of 1 to 31 (width 30, dx 7.5) becomes
     * 8.5 to 23.5.
     */
    private void previewX(boolean animate) {
        Viewport tempViewport = new Viewport(chart.getMaximumViewport());
        float dx = tempViewport.width() / 4;
        tempViewport.inset(dx, 0);
        if (animate) {
            previewChart.setCurrentViewportWithAnimation(tempViewport);
        } else {
            previewChart.setCurrentViewport(tempViewport);
        }
        // Horizontal zoom only, so dragging or pinching the preview changes the date range but
        // never the price scale.
        previewChart.setZoomType(ZoomType.HORIZONTAL);
    }

    /**
     * Reads the bundled currency list whole into a UTF-8 string; returns null if the asset cannot
     * be opened or read.
     */
    private String loadCurreciesFromFile() {
        String json = null;
        try {
            InputStream is = getAssets().open("currencies.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Bridges the two charts: whatever window the user drags or pinches in the preview becomes the
     * main chart's visible range, since the main chart cannot scroll or zoom by itself.
     */
    private class ViewportListener implements ViewportChangeListener {

        @Override
        public void onViewportChanged(Viewport newViewport) {
            // don't use animation, it is unnecessary when using preview chart.
            chart.setCurrentViewport(newViewport);
        }

    }

    /**
     * Tapping a point on the main chart shows that PointValue's string form in a long snackbar;
     * deselecting does nothing.
     */
    private class ValueTouchListener implements LineChartOnValueSelectListener {

        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
            Quick.showSnackBar(findViewById(R.id.coordinator), value + "", Snackbar.LENGTH_LONG);
        }

        @Override
        public void onValueDeselected() {

        }

    }

    /**
     * Each setter below looks its view up by id on every call rather than holding a reference.
     */
    private void setChangeCurrencyText(String changeCurrency) {
        ((Button) findViewById(R.id.changeCurrency)).setText(changeCurrency);
    }

    private void setLastUpdated(String lastUpdated) {
        ((TextView) findViewById(R.id.lastUpdated)).setText(lastUpdated);
    }

    private void setValueText(String value) {
        ((TextView) findViewById(R.id.valuetext)).setText(value);
    }

    private void setBtcText(String value) {
        ((TextView) findViewById(R.id.subvaluetext)).setText(value);
    }

    /**
     * Sets the floating hint of the local-amount input, which after a price load names the
     * selected currency.
     */
    private void setLocalPlaceholderText(String localPlaceholderText) {
        ((TextInputLayout) findViewById(R.id.editLocallayout)).setHint(localPlaceholderText);

    }

}
