package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Stand-in for Facebook Audience Network's NativeAdsManager. loadAds fetches nothing: like the
 * real one it answers later on the main thread, with onAdsLoaded and the requested number of test
 * NativeAds only when AdSettings.setTestAdsLoadable(true) was called, otherwise with
 * AdError.NO_FILL. nextNativeAd returns null until ads have loaded, then cycles through them.
 */
public class NativeAdsManager {
    private final Context context;
    private final String placementId;
    private final int numAdsRequested;
    private final List<NativeAd> nativeAds = new ArrayList<>();
    private int nextIndex = 0;
    private Listener listener;

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.context = context;
        this.placementId = placementId;
        this.numAdsRequested = numAdsRequested;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The cache flags are ignored; the real manager pre-caches the chosen media.
     */
    public void loadAds(EnumSet<NativeAd.MediaCacheFlag> mediaCacheFlags) {
        final boolean loaded = AdSettings.testAdsLoadable;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loaded) {
                    nativeAds.clear();
                    // Always exactly numAdsRequested ads; the real manager may hand back fewer.
                    for (int i = 0; i < numAdsRequested; i++) {
                        nativeAds.add(new NativeAd());
                    }
                    nextIndex = 0;
                    if (listener != null) listener.onAdsLoaded();
                } else if (listener != null) {
                    listener.onAdError(AdError.NO_FILL);
                }
            }
        });
    }

    public NativeAd nextNativeAd() {
        if (nativeAds.isEmpty()) return null;
        NativeAd nativeAd = nativeAds.get(nextIndex);
        nextIndex = (nextIndex + 1) % nativeAds.size();
        return nativeAd;
    }
}
