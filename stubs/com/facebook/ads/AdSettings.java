package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdSettings (the service is not rebuilt here): nothing
 * goes to the network. No ad ever loads unless a test calls setTestAdsLoadable(true); until then
 * every load reports AdError.NO_FILL, as the real one does without fill.
 */
public class AdSettings {
    static boolean testAdsLoadable = false;

    /**
     * Ignores the hash; the real one marks that device for test ads.
     */
    public static void addTestDevice(String deviceIdHash) {
    }

    /** Test hook: true makes every later load report loaded, false makes it report no fill. */
    public static void setTestAdsLoadable(boolean loadable) {
        testAdsLoadable = loadable;
    }
}
