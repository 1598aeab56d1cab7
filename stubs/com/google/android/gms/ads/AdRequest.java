// Stand-in for the Google Mobile Ads SDK's AdRequest (stubs/, see README): a request that the
// stand-in ads load at once, with no network.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * The device id is ignored here; the SDK's builder records it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
