/*
 * Shares one Volley request queue across the app: the single helper builds the queue lazily from
 * the application context, and callers add or cancel requests through it.
 */
package com.milevel.applibrary;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

// volley singleton class to help with network requests
public class NetworkHelper {

    private static NetworkHelper ourInstance;
    private static Context ctx;

    private NetworkHelper(Context context){
        ctx = context;
    }

    /**
     * Synchronized so that concurrent first calls create one instance; contexts passed on later
     * calls are ignored.
     */
    public synchronized static NetworkHelper with(Context context){
        if (ourInstance == null){
            ourInstance = new NetworkHelper(context);
        }

        return ourInstance;
    }

    private static RequestQueue networkRequestQueue;
    public RequestQueue getQueue(){
        if (networkRequestQueue == null){
            networkRequestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        return networkRequestQueue;
    }

    public <T> void addToQueue(Request<T> req){
        getQueue().add(req);
    }

    public void cancelAll(){
        // The filter accepts every request, so every request in this queue is cancelled.
        getQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }
}
