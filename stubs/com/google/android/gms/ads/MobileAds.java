// Stand-in for the Google Mobile Ads SDK's MobileAds (stubs/, see README): the SDK isn't served here
// and ad services are not rebuilt, so initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
