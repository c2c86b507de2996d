/*
 * Robolectric tests of the ad code, run against a LocalServer that serves a generated house-ad
 * list and its PNG banners. Each test writes the list with serveHouseAds, restarts the ad manager
 * with startAds and opens the chapter screen to watch its banner. step moves the looper's clock on
 * one rotation tick. waitFor and AppStart.settle let queued and posted-back work finish. Results
 * are read from the file the shown bitmap came from, the stored preferences, the house-ad folder
 * and the activity a tap starts.
 */
package com.obvelor.mangaz;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.obvelor.mangaz.Utils.Constants;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.core.CoreActivityV2;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.object.Manga;
import com.obvelor.mangaz.view.item.AdBannerView;
import com.obvelor.mangaz.view.item.AdManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The house-ad banner under the chapter list, the network banner, and the reader's native ads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AdsTest {
    /**
     * Static, so the images put in serve() are shared by every test. Tests only add paths to it
     * afterwards.
     */
    private static LocalServer server;
    private Application app;
    /** The house-ad list's rotation step, as serveHouseAds puts it in. */
    private String switchStep = "\"BannerSwitchStep\":\"5\",";

    @BeforeClass
    public static void serve() throws Exception {
        server = new LocalServer();
        // The images every test can use. four.png is left out here so that one test can watch a
        // download fail and then add the file.
        server.put("/ads/one.png", LocalServer.png(64, 10));
        server.put("/ads/two.png", LocalServer.png(40, 10));
        server.put("/ads/three.png", LocalServer.png(48, 8));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A device with its storage mounted, where the banner keeps the house-ad images.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Serves a house-ad list with these image names and settings; each entry's package is com.example.NAME. */
    private void serveHouseAds(String... names) {
        StringBuilder list = new StringBuilder();
        for (String name : names) {
            list.append(list.length() == 0 ? "" : ",").append("{\"PackageName\":\"com.example.").append(name)
                    .append("\",\"Link\":\"http://127.0.0.1/").append(name).append("\",\"ImageName\":\"").append(name)
                    .append("\",\"ImageBaseUrl\":\"").append(server.url("/ads/")).append("\"}");
        }
        // Points the app's list URL at the served JSON. Unless switchStep is blanked, the list
        // sets a 5 second rotation. The other keys are the values the first test expects to find
        // in preferences.
        Constants.mangaAdsJsonUrl = server.put("/house.json", "{\"" + Constants.houseAdBannerName + "\":[" + list
                + "]," + switchStep + "\"FacebookBannerPlacementID\":\"fb-banner\","
                + "\"FacebookInterstitialPlacementID\":\"fb-interstitial\",\"ServerTurnOn\":true,"
                + "\"OpenAppTimeShowOnlineData\":7}");
    }

    /** The app's start builds the ad manager (MainAplication.onCreate); here it starts again with this test's settings. */
    private AdManager startAds() {
        if (AdManager.instance != null) {
            AdManager.instance.release();
        }
        return AdManager.getInstance(app);
    }

    private AdBannerView openMangaBanner() throws Exception {
        Manga manga = new Manga(new JSONObject("{\"id\":\"7\",\"name\":\"Ads\",\"link\":\""
                + server.url("/blogtruyen.com/truyen/ads") + "\",\"top\":\"0\"}"));
        new MangaStore(app).saveMangas(new ArrayList<>(Arrays.asList(manga)));
        Intent intent = new Intent(app, ChapActivity.class);
        intent.putExtra(Utils.mangaKey, manga);
        intent.putExtra(Utils.mangaIdKey, manga.getId());
        ChapActivity screen = AppStart.startActivity(intent);
        ViewGroup container = screen.findViewById(R.id.banner_container);
        // The chapter screen must hold exactly one AdBannerView in its banner container, because
        // the cast below depends on it.
        assertEquals(1, container.getChildCount());
        return (AdBannerView) container.getChildAt(0);
    }

    /** Lets the main looper's clock run one rotation step on; the house-ad settings make it 5 seconds. */
    private static void step() {
        // idleFor moves the looper's fake clock forward and runs everything due by then, so one
        // call fires the next 5 second rotation tick.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
    }

    /** Runs posted work without moving the clock until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 20 ms give background threads about 4 seconds of real time. idle()
        // runs only work that is already due, so the rotation clock does not move while waiting.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.call());
    }

    private File houseAdDir() {
        // The folder where the banner stores downloaded house-ad images, each named after its
        // ImageName plus .png, as the tests check.
        return new File(app.getExternalFilesDir(null), "HouseAd");
    }

    /** The house-ad file the banner's image was decoded from, or null. */
    private static String shownFile(AdBannerView banner) {
        if (banner.getChildCount() == 0 || !(banner.getChildAt(0) instanceof ImageView)) {
            return null;
        }
        Drawable drawable = ((ImageView) banner.getChildAt(0)).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        // Robolectric's shadow bitmap remembers the file it was decoded from. A bitmap not decoded
        // from a file gives null.
        String path = shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromPath();
        return path == null ? null : new File(path).getName();
    }

    private String tapBanner(AdBannerView banner) {
        banner.getChildAt(0).performClick();
        // The tap must start an activity whose data is the entry's Link. If no activity was
        // started, this throws a NullPointerException and the test fails.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void houseAdBannerUnderTheChapterListRotatesSkipsInstalledAndOpensLinks() throws Exception {
        serveHouseAds("one", "two", "three");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.two";
        // Marks com.example.two as installed, so the banner has an installed app's entry to pass
        // over.
        shadowOf(app.getPackageManager()).installPackage(installed);
        startAds();
        final AdBannerView banner = openMangaBanner();

        // The first entry's image is downloaded into the house-ad folder and shown from that file.
        waitFor(() -> "one.png".equals(shownFile(banner)));
        assertTrue(new File(houseAdDir(), "one.png").exists());
        assertEquals("http://127.0.0.1/one", tapBanner(banner));
        SharedPreferences prefs = app.getSharedPreferences(Utils.appPreferenceName, Context.MODE_PRIVATE);
        // The list's settings are copied into the app's preferences under these keys.
        // BannerSwitchStep arrives as the string 5 and is stored as a long.
        assertEquals("fb-banner", prefs.getString("banner_fb_id", null));
        assertEquals("fb-interstitial", prefs.getString("interstitial_fb_id", null));
        assertEquals(5L, prefs.getLong("banner_switch_step", 0));
        assertTrue(prefs.getBoolean("is_server_turn_on", false));
        assertEquals(7, prefs.getInt("over_time_open_app", 0));

        // The installed app's entry is passed over: its tick shows nothing new.
        step();
        assertEquals("one.png", shownFile(banner));
        // On the second tick the entry after two is three, whose image still has to be downloaded,
        // hence the waitFor.
        step();
        waitFor(() -> "three.png".equals(shownFile(banner)));
        assertEquals("http://127.0.0.1/three", tapBanner(banner));
        assertFalse(new File(houseAdDir(), "two.png").exists());

        // Back at the first entry, its stored image shows and Glide brings the served one.
        step();
        // The third tick wraps round from three to one. The image view is taken once and watched
        // for the cross-fade.
        final ImageView image = (ImageView) banner.getChildAt(0);
        waitFor(() -> image.getDrawable() instanceof TransitionDrawable);
        // one.png (64 x 10) fitted to the 320 x 50 dp box
        Bitmap served = ((GlideBitmapDrawable) ((TransitionDrawable) image.getDrawable()).getDrawable(1)).getBitmap();
        // Scaling 64 x 10 by 5 gives exactly 320 x 50, the box's size in pixels at Robolectric's
        // default density of 1.
        assertEquals(320, served.getWidth());
        assertEquals(50, served.getHeight());
        assertEquals("http://127.0.0.1/one", tapBanner(banner));
    }

    @Test
    public void houseAdImageThatFailsToDownloadIsFetchedAgainOnItsNextTurn() throws Exception {
        serveHouseAds("two", "four");   // four.png is not served yet
        startAds();
        final AdBannerView banner = openMangaBanner();
        waitFor(() -> "two.png".equals(shownFile(banner)));
        // two.png shows first. The next tick reaches four, whose download fails because nothing is
        // served at that path.
        step();
        AppStart.settle();
        assertFalse(new File(houseAdDir(), "four.png").exists());

        server.put("/ads/four.png", LocalServer.png(30, 10));
        // Now that the file is served, two more ticks go round to two and back to four, which
        // tries the download again.
        step();
        step();
        waitFor(() -> "four.png".equals(shownFile(banner)));
        assertEquals("http://127.0.0.1/four", tapBanner(banner));
    }

    @Test
    public void noAnswerGivesNoHouseAdAndNoRotation() throws Exception {
        startAds();
        AdBannerView banner = openMangaBanner();
        AppStart.settle();
        step();
        step();
        AppStart.settle();
        // With no list, the banner never gets a child view and the rotation step is never stored.
        assertEquals(0, banner.getChildCount());
        assertFalse(app.getSharedPreferences(Utils.appPreferenceName, Context.MODE_PRIVATE).contains("banner_switch_step"));
        // The house-ad folder holds only MyKara2.png, so no entry image was downloaded.
        assertEquals(Arrays.asList("MyKara2.png"), Arrays.asList(houseAdDir().list()));
    }

    @Test
    public void networkBannerReplacesTheHouseAdForGood() throws Exception {
        serveHouseAds("one", "two");
        startAds();
        final AdBannerView banner = openMangaBanner();
        waitFor(() -> "one.png".equals(shownFile(banner)));

        // From here on the network banner can load, so the next tick puts a Google Mobile Ads
        // AdView in place of the house ad.
        MobileAds.setTestAdsLoadable(true);
        step();
        waitFor(() -> banner.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        AppStart.settle();
        // A further tick leaves the AdView as the banner's only child, so rotation does not bring
        // the house ad back.
        step();
        AppStart.settle();
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void pauseStopsTheRotationAndResumeRestartsIt() throws Exception {
        serveHouseAds("one", "two");
        AdManager ads = startAds();
        final AdBannerView banner = openMangaBanner();
        waitFor(() -> "one.png".equals(shownFile(banner)));

        // While the banner is paused, two ticks pass without it moving on or fetching two.png.
        ads.pauseBanner();
        step();
        step();
        AppStart.settle();
        assertEquals("one.png", shownFile(banner));
        assertFalse(new File(houseAdDir(), "two.png").exists());

        // Resuming is enough to reach two with no further step, because this class's waitFor does
        // not move the clock.
        ads.resumeBanner();
        waitFor(() -> "two.png".equals(shownFile(banner)));
    }

    @Test
    public void storedSettingsBuildTheInterstitialAndFacebookNativeAdPages() throws Exception {
        final SharedPreferences prefs = app.getSharedPreferences(Utils.appPreferenceName, Context.MODE_PRIVATE);
        // Stored before the ad manager starts: nativeCoreKey is false and the page count is 4.
        // Together they shape the reader's ad pages below.
        prefs.edit().putBoolean(Utils.nativeCoreKey, false).putInt(Utils.numPageCoreKey, 4).commit();
        switchStep = "";   // a list without a step keeps the banner's own
        serveHouseAds("one");
        startAds();
        waitFor(() -> prefs.contains("interstitial_fb_id"));
        // With no BannerSwitchStep in the list, the stored step is Constants.adRefreshSeconds.
        assertEquals(Constants.adRefreshSeconds, prefs.getLong("banner_switch_step", 0));
        // The next start takes the stored settings.
        AdSettings.setTestAdsLoadable(true);
        // The second start has to take the placement ids that the first one stored.
        AdManager ads = startAds();
        AppStart.settle();
        // Private fields are read by reflection: AdManager's interstitialAd and the ad library's
        // placementId.
        Field interstitial = AdManager.class.getDeclaredField("interstitialAd");
        interstitial.setAccessible(true);
        Field placement = InterstitialAd.class.getDeclaredField("placementId");
        placement.setAccessible(true);
        assertEquals("fb-interstitial", placement.get(interstitial.get(ads)));

        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            urls.add(server.url("/blogtruyen.com/page" + i + ".png"));
        }
        Intent intent = new Intent(app, CoreActivityV2.class).putStringArrayListExtra("URLs", urls);
        CoreActivityV2 reader = AppStart.startActivity(intent);
        ViewPager pager = reader.findViewById(R.id.core_pager);
        // With the stored page count of 4, every fourth position is an ad, so positions 3, 7 and
        // 11 are ads and the total is 10 + 3 = 13.
        assertEquals(13, pager.getAdapter().getCount());
        for (int position = 0; position < 13; position++) {
            // instantiateItem builds each page directly, so pages that are off screen are checked
            // too.
            View page = (View) pager.getAdapter().instantiateItem(pager, position);
            boolean ad = position == 3 || position == 7 || position == 11;
            assertEquals("page " + position, ad, page.findViewById(R.id.native_ads_layout) != null);
            if (ad) {
                assertEquals("Test ad", ((TextView) page.findViewById(R.id.native_ad_title)).getText().toString());
            }
        }
    }
}
