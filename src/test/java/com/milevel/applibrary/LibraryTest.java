/*
 * Exercises the shared helpers under Robolectric: PreferenceHelper storing and reading each
 * SharedPreferences type, Quick.sortIterator, and RequestHelper.Builder turning a method, a type
 * and a body map into a Volley request. The last test sends a built GET through NetworkHelper's
 * queue to the local CoinDeskServer, then idles the main looper until the listener has the answer.
 * Every test begins with Screen.reset, so the helpers' singletons are rebuilt for that test's
 * context.
 */
package com.milevel.applibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.milevel.bitcointools.Screen;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Screen.reset stops any old Volley queue and clears the singletons, so the helpers bind
        // to this test's application; it also starts CoinDeskServer once per process.
        Screen.reset();
    }

    @Test
    public void preferencesRoundTripTheirTypesAndRefuseOthers() {
        PreferenceHelper preferences = PreferenceHelper.with(context);
        // Each value's own class is passed as the type (String, Boolean, Integer, Long, Float,
        // HashSet), and each default differs from its value, so a value that was not stored would
        // fail the assertion.
        Object[] values = {"EUR", true, 3, 4L, 1.5f, new HashSet<>(Arrays.asList("a", "b"))};
        Object[] defaults = {"USD", false, 0, 0L, 0f, new HashSet<String>()};
        for (int i = 0; i < values.length; i++) {
            preferences.save("key" + i, values[i]);
            assertEquals(values[i], preferences.get("key" + i, defaults[i], values[i].getClass()));
        }
        try {
            // Double is not a SharedPreferences type, so save must throw IllegalArgumentException;
            // fail() runs only if it does not.
            preferences.save("double", 2.5);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // get refuses the Double class in the same way, even though a default is given.
            preferences.get("double", 2.5, Double.class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void sortIteratorGivesTheItemsInComparatorOrder() {
        List<String> sorted = new ArrayList<>();
        // These yyyy-MM-dd strings sort as text in date order, so reverseOrder puts the newest
        // first: 05-09, then 05-01, then 04-30.
        Quick.sortIterator(Arrays.asList("2017-05-09", "2017-04-30", "2017-05-01").iterator(),
                Collections.reverseOrder()).forEachRemaining(sorted::add);
        assertEquals(Arrays.asList("2017-05-09", "2017-05-01", "2017-04-30"), sorted);
    }

    @Test
    public void builtRequestsCarryTheirMethodBodyAndListenersThroughTheQueue() throws Exception {
        Request<?> post = new RequestHelper.Builder("https://api.coindesk.com/form", null)
                .setMethod(RequestHelper.Method.POST).setType(RequestHelper.Type.STRING)
                .setBody(Collections.singletonMap("amount", "2")).build();
        assertTrue(post instanceof StringRequest);
        assertEquals(Request.Method.POST, post.getMethod());
        assertEquals("https://api.coindesk.com/form", post.getUrl());
        // A STRING body is form-encoded with "&" after each pair, so {amount=2} becomes
        // "amount=2&".
        assertArrayEquals("amount=2&".getBytes(), post.getBody());
        Request<?> json = new RequestHelper.Builder("https://api.coindesk.com/form", null)
                .setMethod(RequestHelper.Method.POST).setType(RequestHelper.Type.JSON)
                .setBody(Collections.singletonMap("amount", "2")).build();
        assertArrayEquals("{\"amount\":\"2\"}".getBytes(), json.getBody());
        // With no setters called, the builder gives a StringRequest.
        assertTrue(new RequestHelper.Builder("https://api.coindesk.com/form", null).build() instanceof StringRequest);

        // A one-element array lets the anonymous listener hand back the response, because a local
        // it captures must be final.
        final JSONObject[] answer = new JSONObject[1];
        Request<?> get = new RequestHelper.Builder("https://api.coindesk.com/v1/bpi/currentprice/GBP.json",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        answer[0] = response;
                    }
                }).setType(RequestHelper.Type.JSON).build();
        assertTrue(get instanceof JsonObjectRequest);
        // GET is the method when setMethod is not called.
        assertEquals(Request.Method.GET, get.getMethod());
        NetworkHelper.with(context).addToQueue(get);
        // Volley delivers on the main looper, so waitUntil idles it for up to ten seconds until
        // the listener has run.
        Screen.waitUntil(() -> answer[0] != null);
        // rate_float is the latest close in prices.csv times the GBP units per USD, compared
        // within 0.001.
        assertEquals(41390.4207, answer[0].getJSONObject("bpi").getJSONObject("GBP").getDouble("rate_float"), 0.001);
    }
}
