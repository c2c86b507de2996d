/*
 * A process-wide holder for the app's ads: one AdBannerView, a Facebook interstitial, and a native
 * ad from AdMob (Native Express) or Facebook. The native network is chosen by preference flags,
 * with AdMob taking precedence. The constructor reads the flags and spacing settings from
 * preferences, builds the banner and interstitial, and starts the native load. insertNativeAds
 * uses the loaded flag to splice TYPE_AD placeholders into a page list, or retries the load while
 * nothing has loaded. createNativeAdView then fills each placeholder's layout with the loaded ad.
 * release destroys the ad objects and clears the singleton, so the next getInstance builds a new
 * one.
 */
package com.obvelor.mangaz.view.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Constants;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.core.PageItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdManager {
    /**
     * Cleared by release, so getInstance creates a fresh manager afterwards.
     */
    public static AdManager instance = null;
    private Context context;
    private AdBannerView banner;
    private InterstitialAd interstitialAd;

    /**
     * These defaults are replaced in the constructor by preference values, which fall back to the
     * same numbers.
     */
    private boolean useAdMob = true;
    private boolean useFacebook = false;
    private int adInterval = 15;
    private int firstAdPosition = 3;
    private int adTimeout = 90000;

    // AdMob
    private com.google.android.gms.ads.AdRequest adRequest;
    private NativeExpressAdView nativeExpressAdView;

    // Facebook
    private NativeAd nativeAd;
    private LinearLayout adContainer;
    private NativeAdsManager facebookNativeAd;

    /**
     * Set true by either network's load callback and not reset here; insertNativeAds adds ads only
     * once it is true.
     */
    private boolean nativeAdLoaded = false;
    private boolean adsReady = false;
    private SharedPreferences prefs;

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized AdManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new AdManager(ctx);
        }
        return instance;
    }

    public AdManager(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(Utils.appPreferenceName, Context.MODE_PRIVATE);
        useAdMob =  prefs.getBoolean(Utils.nativeCoreKey, true);
        useFacebook = prefs.getBoolean(Utils.nativeCoreFbKey, true);
        adInterval = prefs.getInt(Utils.numPageCoreKey, 15);
        firstAdPosition = prefs.getInt(Utils.nativeCoreFirstPositionKey, 3);
        adTimeout = prefs.getInt(Utils.nativeCoreTimeoutKey, 90000);
        initBanner();
        initInterstitial();
        // The native load starts only if at least one network is enabled.
        if (useAdMob || useFacebook) {
            loadNativeAd();
        }
    }

    /**
     * AdMob wins when both flags are set. The AdMob view is 360 by 320 with its unit id from
     * preferences or the string resource. The Facebook manager asks for 5 ads with all media
     * cached.
     */
    private void loadNativeAd() {
        if (useAdMob) {
            adRequest = new com.google.android.gms.ads.AdRequest.Builder().addTestDevice(
                    "6DD296F5CF811BA484AC4D956FE6CC3D").build();

            nativeExpressAdView = new NativeExpressAdView(context);
            String adKey = prefs.getString(Utils.nativeCoreIdKey,
                    context.getResources().getString(R.string.native_core_ads_id));
            nativeExpressAdView.setAdUnitId(adKey);
            nativeExpressAdView.setAdSize(
                    new com.google.android.gms.ads.AdSize(360, 320));
            nativeExpressAdView.loadAd(adRequest);

            nativeExpressAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    nativeAdLoaded = true;
                    Log.d("Ads_Admob", "onAdLoaded: ");
                }
            });
        } else if (useFacebook) {
            String fb_native_id = "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID";
            facebookNativeAd = new NativeAdsManager(context, fb_native_id, 5);
            facebookNativeAd.setListener(new NativeAdsManager.Listener() {
                @Override
                public void onAdError(AdError adError) {
                    Log.d("Ads_Facebook", "Ads onError: " + adError.getErrorMessage());
                    Log.d("Ads_Facebook", "Ads onError: " + adError.getErrorCode());

                }

                @Override
                public void onAdsLoaded() {
                    nativeAdLoaded = true;
                    Log.d("Ads_Facebook", "onAdLoaded: ");
                }
            });
            facebookNativeAd.loadAds(NativeAd.MediaCacheFlag.ALL);
        }
    }

    private void initBanner() {
        banner = new AdBannerView(context);
    }

    private void initInterstitial() {
        // The placement id comes from the preference "interstitial_fb_id", falling back to the
        // constant.
        String fbAdKey = context.getSharedPreferences(Utils.appPreferenceName, Context.MODE_PRIVATE)
                .getString("interstitial_fb_id", Constants.facebookInterstitialId);
        interstitialAd = new InterstitialAd(context, fbAdKey);
        interstitialAd.loadAd();
        interstitialAd.setAdListener(new InterstitialAdListener(){

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // A new interstitial is loaded after each dismissal, so one is ready for the next
                // showing.
                interstitialAd.loadAd();
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
    }

    /**
     * Detaches the banner from any current parent so the caller can add it to a new one, and
     * builds a new banner if release cleared it.
     */
    public AdBannerView getBannerView() {
        Log.d("vanthuc", "getAdView: ");
        if (banner == null) {
            initBanner();
        }
        if (banner.getParent() != null){
            ((ViewGroup)banner.getParent()).removeView(banner);
        }
        return banner;
    }

    /**
     * Clears the static instance so later getInstance calls build new ads.
     */
    public void release(){
        if (banner != null) {
            banner.destroy();
            banner = null;
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (nativeExpressAdView != null) {
            nativeExpressAdView.destroy();
        }
        instance = null;
    }

    /**
     * Forwards to the banner, so it needs a banner that has not been cleared by release.
     */
    public void resumeBanner() {
        banner.resume();
    }

    public void pauseBanner() {
        banner.pause();
    }

    /**
     * Inflates the layout without attaching it to parent; the layout must contain
     * R.id.native_ads_layout. With AdMob, the single nativeExpressAdView is moved into each new
     * item's container after being detached from the previous one, so only the most recently
     * created item holds it.
     */
    public View createNativeAdView(int resource, ViewGroup parent, Context context) {
        View view = LayoutInflater.from(context).inflate(resource, parent, false);
        RelativeLayout adContainer = view.findViewById(R.id.native_ads_layout);

        if (useAdMob) {
            if (nativeExpressAdView.getParent() != null)
                ((ViewGroup)nativeExpressAdView.getParent()).removeView(nativeExpressAdView);
            adContainer.addView(nativeExpressAdView);
        } else if (useFacebook) {
            populateFacebookAd(adContainer);
        }
        return view;
    }

    /**
     * The previous ad is unregistered so its old views stop tracking clicks. The next ad is then
     * taken from the Facebook manager and shown in a freshly inflated fb_custom_native_view, which
     * is added to the given container.
     */
    private void populateFacebookAd(ViewGroup adContainer){
        LayoutInflater inflater = LayoutInflater.from(adContainer.getContext());

        // Unregister last ad
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
        nativeAd = facebookNativeAd.nextNativeAd();

        this.adContainer = (LinearLayout) inflater.inflate(R.layout.fb_custom_native_view, adContainer, false);
        adContainer.addView(this.adContainer);

        ImageView nativeAdIcon = this.adContainer.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = this.adContainer.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = this.adContainer.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = this.adContainer.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = this.adContainer.findViewById(R.id.native_ad_body);
        Button nativeAdCallToAction = this.adContainer.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        nativeAdBody.setText(nativeAd.getAdBody());
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

        // Download and display the ad icon.
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

        // Download and display the cover image.
        nativeAdMedia.setNativeAd(nativeAd);

        LinearLayout adChoicesContainer = this.adContainer.findViewById(R.id.ad_choices_container);
        // The AdChoices view is built with the manager's stored context, not the container's.
        com.facebook.ads.AdChoicesView adChoicesView = new com.facebook.ads.AdChoicesView(context, nativeAd, true);
        adChoicesContainer.addView(adChoicesView);

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        clickableViews.add(nativeAdSocialContext);
        clickableViews.add(nativeAdBody);

        // Register the views to listen for clicks.
        nativeAd.registerViewForInteraction(adContainer, clickableViews);
    }

    /**
     * Returns true when ads have been placed in the list. Returns false and starts another load
     * when no native ad has loaded yet.
     */
    public boolean insertNativeAds(ArrayList<PageItem> items) {
        if (nativeAdLoaded) {
            // Ad items from an earlier call are taken out first
            for (Iterator<PageItem> iterator = items.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getViewType() == PageItem.TYPE_AD) iterator.remove();
            }
            // Example with adInterval 15, firstAdPosition 3 and 40 content items: ads land at
            // indices 3, 18 and 33, with 14 content items between neighbours. Lists of
            // firstAdPosition or fewer items get none.
            int pos = adInterval + firstAdPosition;
            if (items.size() > firstAdPosition) {
                items.add(firstAdPosition, new PageItem(PageItem.TYPE_AD, null));
            }
            // Each insertion lengthens the list by one, so the loop re-reads the size; an ad goes
            // in at pos only while that index already exists.
            while (items.size() > pos) {
                items.add(pos, new PageItem(PageItem.TYPE_AD, null));
                pos += adInterval;
            }
            return true;
        } else {
            // Retrying here lets a later call succeed once a load completes.
            if (useAdMob || useFacebook) {
                loadNativeAd();
            }
            return false;
        }
    }
}
