package com.milevel.bitcointools;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.milevel.applibrary.Interstitial;
import com.milevel.applibrary.NetworkHelper;
import com.milevel.applibrary.PreferenceHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import coindesk.CoinDeskServer;

/** Opens MainActivity as the launcher does, against the CoinDesk stand-in, for the tests and the start. */
public class Screen {

    /** The library's singletons outlive a Robolectric test: each launch starts them anew. */
    public static void reset() throws Exception {
        // Starts the server only once per process; later calls return at once.
        CoinDeskServer.start();
        Field queue = NetworkHelper.class.getDeclaredField("networkRequestQueue");
        queue.setAccessible(true);
        // Stops the old queue's threads before the reference is dropped, so that no earlier test's
        // dispatchers keep running.
        if (queue.get(null) != null) {
            NetworkHelper.with(null).getQueue().stop();
        }
        clear(NetworkHelper.class, "ourInstance", "networkRequestQueue");
        clear(PreferenceHelper.class, "ourInstance");
        clear(Interstitial.class, "ourInstance", "mInterstitialAd", "DELAY_COUNTER");
    }

    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // An int field such as DELAY_COUNTER takes 0, because Field.set throws
            // IllegalArgumentException when given null for a primitive.
            field.set(null, field.getType() == int.class ? (Object) 0 : null);
        }
    }

    /** Create, start and resume, then wait until the price and history have loaded. */
    public static MainActivity open() throws Exception {
        // setup() runs create, start, postCreate, resume and visible, in the order the launcher
        // does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForLoad(controller.get());
        return controller.get();
    }

    /** Runs the main looper until the spinner stops. */
    public static void waitForLoad(MainActivity activity) throws InterruptedException {
        waitUntil(() -> !activity.swipe.isRefreshing());
    }

    /** Runs the main looper, where Volley delivers, for up to ten seconds until done holds. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 passes of 10 ms is about ten seconds. The sleep gives Volley's threads time to
        // work, and on timeout it returns quietly, leaving the caller's asserts to fail.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
