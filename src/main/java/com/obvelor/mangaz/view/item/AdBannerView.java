/*
 * A RelativeLayout that shows a network banner (AdMob or Facebook, picked from preference flags)
 * and, until one loads, rotates house-ad images for apps not installed on the device. init reads
 * the flags and builds the network banner. It also prepares an image cache with a bundled default
 * picture and requests the house-ad list. When the list arrives, rotateRunnable starts on the
 * Handler. Each tick, while bannerShown is false, it reloads the network banner and shows the next
 * house ad. Once a network banner loads, bannerShown becomes true and the house image is removed.
 * pause stops the loop and resume restarts it.
 */
package com.obvelor.mangaz.view.item;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Constants;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.manager.AdConfigLoader;
import com.obvelor.mangaz.control.manager.HttpServiceHandler;
import com.obvelor.mangaz.control.manager.ItemsCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AdBannerView extends RelativeLayout {

    private RelativeLayout container;
    private ImageView bannerImage;
    private SharedPreferences prefs;
    private Handler handler;

    private String cachePath;
    private ArrayList<MangaItem> houseAds;
    /**
     * Position in houseAds of the next ad to try; checkToShowHouseAds wraps it back to 0 when it
     * runs past the end.
     */
    private int houseAdIndex;
    /**
     * Set true by either network banner's onAdLoaded and never reset here; it stops house images
     * from being shown and keeps a network view from being added twice.
     */
    private boolean bannerShown = false;
    /**
     * Shared wrap_content, centred parameters used only when adding a network banner view.
     */
    private RelativeLayout.LayoutParams layoutParams;

    private boolean showBanner;
    private boolean useAdMob;
    private boolean useFacebook;

    public AdBannerView(Context context) {
        super(context);
        // Assigned before init because init reads preferences and builds ad views from this field.
        this.context = context;
        init();
    }

    private void init(){
        prefs = context.getSharedPreferences(Utils.appPreferenceName, Context.MODE_PRIVATE);
        container = this;
        handler = new Handler();
        // The banner itself fills the parent's width, wraps its height and is centred.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        container.setLayoutParams(params);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_IN_PARENT);

        // showBanner gates network banners at all. Within it, AdMob wins over Facebook.
        showBanner = prefs.getBoolean(Utils.bannerCoreKey, true);
        useAdMob = prefs.getBoolean(Utils.bannerCoreAdmobKey, true);
        useFacebook = prefs.getBoolean(Utils.bannerCoreFbKey, true);

        // With showBanner false no network view is created, and reloadBanner does nothing because
        // it checks the same flags in the same order.
        if (showBanner) {
            if (useAdMob) {
                initAdMobBanner();
            } else if (useFacebook) {
                initFacebookBanner();
            }
        }

        bannerImage  = new ImageView(getContext());
        bannerImage.setClickable(true);
        bannerImage.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // targetUrl is set by checkToShowHouseAds when an image is placed;
                // FLAG_ACTIVITY_NEW_TASK lets the start work when the view's context is not an
                // Activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        // The cache sits under the app's external files directory, so it is prepared only when
        // external storage is mounted; otherwise cachePath stays null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                cachePath = getContext().getExternalFilesDir(null).getAbsolutePath() + "/HouseAd";
                Utils.createDirectory(cachePath);

                // The bundled image is copied into the cache once; later runs find the file and
                // skip the copy.
                File file = new File(cachePath, "MyKara2.png");
                if (!file.exists()) {
                    try {
                        Utils.copyRawResource(context, R.raw.mykara2, file.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Rotation starts only if the list is non-empty and the view is not paused, since pause
        // sets handler to null.
        new AdConfigLoader(getContext(), Constants.mangaAdsJsonUrl, new ItemsCallback() {
            @Override
            public void onItemsLoaded(ArrayList<MangaItem> items) {
                Log.d("vanthuc", "onLoadHouseAdInfoComplete: " + items.size());
                houseAds = items;
                houseAdIndex = 0;
                if (houseAds.size() > 0 && handler != null) {
                    handler.post(rotateRunnable);
                }
            }
        }).loadAdInfo();
    }
    /**
     * One rotation step, which reschedules itself; it keeps running after a network banner appears
     * but then does nothing but reschedule.
     */
    private Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!bannerShown) {
                reloadBanner();
                checkToShowHouseAds();
            }
            // The step is read in seconds from the preference "banner_switch_step" and turned into
            // milliseconds, e.g. a step of 30 gives a delay of 30000.
            long stepTime = prefs.getLong("banner_switch_step", Constants.adRefreshSeconds);
            // After pause the handler is null, so the loop stops rescheduling itself here.
            if (handler != null) {
                handler.postDelayed(this, stepTime * 1000);
            }
        }
    };

    private com.facebook.ads.AdView fbBannerView;
    /**
     * Asks the chosen network for a fresh ad with the same AdMob-before-Facebook priority as init;
     * the AdMob request goes out only when size and unit id are set.
     */
    private void reloadBanner() {
        if (showBanner) {
            if (useAdMob) {
                AdRequest adRequest = new AdRequest.Builder().addTestDevice(testDeviceId).build();
                if (adMobBannerView.getAdSize() != null && adMobBannerView.getAdUnitId() != null) {
                    adMobBannerView.loadAd(adRequest);
                }
            } else if (useFacebook) {
                fbBannerView.loadAd();
            }
        }
    }
    private View initFacebookBanner() {
        // The placement id comes from preferences and falls back to the constant.
        String bannerId = prefs.getString("banner_fb_id", Constants.facebookBannerId);
        AdSettings.addTestDevice("767bb237fb9bd5a716d78950228fecf0");

        fbBannerView = new com.facebook.ads.AdView(context, bannerId, AdSize.BANNER_HEIGHT_50);
        fbBannerView.loadAd();
        fbBannerView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                Log.d("Ads_banner_Facebook", "Ads onAdLoaded: ");
                // Later successful loads find bannerShown already true and so do not add the same
                // view again.
                if (!bannerShown) container.addView(fbBannerView, layoutParams);
                bannerShown = true;
                // The house image is detached so the network banner takes its place.
                if (bannerImage != null && bannerImage.getParent() != null)
                    ((ViewGroup)bannerImage.getParent()).removeView(bannerImage);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            // Errors are only logged; bannerShown stays false, so the rotation keeps showing house
            // ads and retrying the load.
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d("Ads_banner_Facebook", "Ads onError: " + adError.getErrorMessage());
                Log.d("Ads_banner_Facebook", "Ads onError: " + adError.getErrorCode());
            }
        });
        return fbBannerView;
    }

    private com.google.android.gms.ads.AdView adMobBannerView;

    private String testDeviceId = "791ABAED88E0D356611DA9906F3A51B2";
    private View initAdMobBanner() {
        adMobBannerView = new com.google.android.gms.ads.AdView(context);
        adMobBannerView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        // The unit id comes from preferences and falls back to the string resource.
        String adMobKey = prefs.getString(Utils.bannerCoreIdKey,
                getResources().getString(R.string.banner_core_ads_id));
        adMobBannerView.setAdUnitId(adMobKey);

        AdRequest adRequest = new AdRequest.Builder().addTestDevice("6DFBB574EF3291B592FD8F48ECD84704").build();
        if (adMobBannerView.getAdSize() != null && adMobBannerView.getAdUnitId() != null) {
            adMobBannerView.loadAd(adRequest);
        }
        adMobBannerView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("Ads_banner_Admob", "Ads onAdLoaded: ");
                // As with Facebook, the view is added only on the first successful load, and the
                // house image is then removed.
                if (!bannerShown) container.addView(adMobBannerView, layoutParams);
                bannerShown = true;
                if (bannerImage != null && bannerImage.getParent() != null)
                    ((ViewGroup) bannerImage.getParent()).removeView(bannerImage);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });
        return adMobBannerView;
    }

    private Bitmap bitmap;
    private File houseAdFile;
    private String targetUrl;
    private Context context;
    /**
     * Needs houseAds to be non-null and non-empty; it is only reached from rotateRunnable, which
     * is posted only for a non-empty list. An ad for an installed app is skipped for this tick by
     * advancing the index without showing anything. Example: with 3 ads and houseAdIndex 3, the
     * index wraps to 0 and ad 0 is tried.
     */
    private void checkToShowHouseAds(){
        Log.d("vanthuc", "checkToShowHouseAds: " + houseAdIndex);
        if (houseAdIndex >= houseAds.size()) houseAdIndex = 0;
        MangaItem houseAd = houseAds.get(houseAdIndex);
        if (isAppInstalled(houseAd.getPackageName())) {
            houseAdIndex++;
        } else {
            // A tap opens the link of the ad whose image is shown, so it changes with the image.
            final String link = houseAd.getLink();
            // The same imageName plus ".png" is used for the cached file and for the download URL.
            String adFileName = houseAd.getImageName() + ".png";
            houseAdFile = new File(cachePath, adFileName);
            // A cached image is decoded and shown at once, then Glide loads the remote copy into
            // the same view, with the bundled image as placeholder and error image.
            if (houseAdFile.exists()) {
                targetUrl = link;
                bitmap = BitmapFactory.decodeFile(houseAdFile.getAbsolutePath());
                bannerImage.setImageBitmap(bitmap);
                try {
                    Glide.with(context).load(houseAd.getImageBaseUrl() + houseAd.getImageName() + ".png")
                            .placeholder(R.raw.mykara2).error(R.raw.mykara2)
                            .crossFade().into(bannerImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!bannerShown) {
                    // The house image is sized 320 by 50 in density pixels via toDensityPixels.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.toDensityPixels(320), Utils.toDensityPixels(50));
                    params.addRule(CENTER_IN_PARENT);
                    // A view can have only one parent, so it is detached before being re-added;
                    // otherwise addView would throw.
                    if (bannerImage != null && bannerImage.getParent() != null) ((ViewGroup)bannerImage.getParent()).removeView(bannerImage);
                    container.addView(bannerImage, params);
                }
            } else {
                // An image that is not cached is downloaded into houseAdFile, and it is shown by
                // the same steps once the download completes.
                HttpServiceHandler downloader = new HttpServiceHandler(getContext());
                downloader.downloadImage(houseAd.getImageBaseUrl() + adFileName, houseAdFile);
                downloader.setListener(new HttpServiceHandler.DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        targetUrl = link;
                        bitmap = BitmapFactory.decodeFile(houseAdFile.getAbsolutePath());
                        bannerImage.setImageBitmap(bitmap);

                        if (!bannerShown) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.toDensityPixels(320), Utils.toDensityPixels(50));
                            params.addRule(CENTER_IN_PARENT);
                            if (bannerImage != null && bannerImage.getParent() != null) ((ViewGroup)bannerImage.getParent()).removeView(bannerImage);
                            container.addView(bannerImage, params);
                        }
                    }
                });
            }
            // The index advances as soon as the download starts, so the next tick moves on whether
            // or not the download has finished.
            houseAdIndex++;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * becomes false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getContext().getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Releases only the network views; the rotation loop is stopped by pause.
     */
    public void destroy() {
        if (adMobBannerView != null)
            adMobBannerView.destroy();
        if (fbBannerView != null)
            fbBannerView.destroy();
    }
    /**
     * A new Handler is created because pause nulls the old one; rotation restarts at once if the
     * house-ad list has already loaded.
     */
    public void resume() {
        if (adMobBannerView != null) {
            adMobBannerView.resume();
        }
        if (fbBannerView != null) {}
        if (houseAds != null && houseAds.size() > 0) {
            handler = new Handler();
            handler.post(rotateRunnable);
        }
    }

    /**
     * Removing the callbacks and nulling the handler both stops a queued tick and stops a running
     * one from reposting itself.
     */
    public void pause() {
        if (adMobBannerView != null) {
            adMobBannerView.pause();
        }
        if (fbBannerView != null) {}
        if (handler != null) {
            handler.removeCallbacks(rotateRunnable);
        }
        handler = null;
    }
}
