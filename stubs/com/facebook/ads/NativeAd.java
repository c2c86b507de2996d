package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;

import java.util.EnumSet;
import java.util.List;

/**
 * Stand-in for Facebook Audience Network's NativeAd. Only NativeAdsManager hands one out, and only
 * once a test let ads load (AdSettings.setTestAdsLoadable): it is a fixed test ad with texts and
 * no images, and since nothing is sent, views registered for clicks report nowhere.
 */
public class NativeAd implements Ad {
    public enum MediaCacheFlag {
        NONE, ICON, IMAGE, VIDEO;

        public static final EnumSet<MediaCacheFlag> ALL = EnumSet.allOf(MediaCacheFlag.class);
    }

    /** An ad image; the test ad has none. */
    public static class Image {
    }

    NativeAd() {
    }

    public String getAdTitle() {
        return "Test ad";
    }

    public String getAdBody() {
        return "Test ad body";
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public String getAdSocialContext() {
        return "Test ad social context";
    }

    public Image getAdIcon() {
        return null;
    }

    /**
     * Leaves the view as it is; the real one downloads the image into it.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    public void unregisterView() {
    }
}
