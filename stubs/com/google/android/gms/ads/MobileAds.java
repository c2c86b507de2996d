package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' MobileAds (the service is not rebuilt here): initialize does
 * nothing and nothing goes to the network. No ad ever loads unless a test calls
 * setTestAdsLoadable(true); until then every loadAd reports no fill, as the real one does.
 */
public class MobileAds {
    static boolean testAdsLoadable = false;

    public static void initialize(Context context, String applicationCode) {
    }

    /** Test hook: true makes every later loadAd report onAdLoaded, false makes it report no fill. */
    public static void setTestAdsLoadable(boolean loadable) {
        testAdsLoadable = loadable;
    }
}
