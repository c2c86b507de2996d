/*
 * Runs once when the process starts. It keeps this object in a static field so getAppContext can
 * hand out the application context, starts Mobile Ads, sets up the shared Universal Image Loader
 * singleton, creates the AdManager and the Branch auto instance, and registers a callback object
 * that receives every activity's lifecycle events. getAppContext depends on onCreate having run
 * first, because before that instance is null.
 */
package com.obvelor.mangaz;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.obvelor.mangaz.control.firebase.FirebaseDatabaseConnectionHandler;
import com.obvelor.mangaz.view.item.AdManager;

import io.branch.referral.Branch;

public class MainAplication extends MultiDexApplication {
    private static MainAplication instance;
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the other setup calls, so any of them that calls getAppContext already
        // gets a valid context.
        instance = this;
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // ImageLoader has to be initialised before any displayImage call, such as the one in
        // DownloadedMangaAdapter, because the library throws when it is used uninitialised.
        configureImageLoader(getApplicationContext());
        AdManager.getInstance(this); // initialize AdManager here

        Branch.getAutoInstance(this);

        registerActivityLifecycleCallbacks(new FirebaseDatabaseConnectionHandler());
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    private static void configureImageLoader(Context context) {
        // ImageLoader configuration
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true).considerExifParams(false).imageScaleType(ImageScaleType.NONE)
                .build();
        // Three loader threads take tasks first-in first-out. Disk cache files are named by an MD5
        // hash of the image URI. The disk cache is capped at 200 * 1024 * 1024 = 209,715,200
        // bytes. Images kept in memory are limited to 2048x2048, and only one size of each image
        // is cached in memory. The default options use RGB_565, which takes 2 bytes per pixel
        // instead of the 4 of ARGB_8888, and they do not scale images.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .threadPoolSize(3)
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .memoryCacheExtraOptions(2048, 2048)
                .diskCacheExtraOptions(2048, 2048, null)
                .diskCacheSize(200 * 1024 * 1024)
                .memoryCacheSize(50 * 1024 * 1024).
                        memoryCache(new WeakMemoryCache())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }
}
