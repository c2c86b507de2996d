/*
 * Runs before the app's own start on every test to wipe what earlier tests left in the shared
 * classes, then hands over to the normal onCreate. It clears singletons and the event bus, empties
 * the database and puts it online, clears messaging topics and the signed-in user, stops ad
 * loading, and points every remote address at a closed port. A test that serves files overrides
 * these addresses afterwards in its own setup.
 */
package com.obvelor.mangaz;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obvelor.mangaz.Utils.Constants;
import com.obvelor.mangaz.control.chaplist.ChapListFragment;
import com.obvelor.mangaz.control.chaplist.CommentsFragment;
import com.obvelor.mangaz.control.chaplist.InfoMangaFragment;
import com.obvelor.mangaz.control.downloadservice.SampleSchedulingService;
import com.obvelor.mangaz.control.manager.AppConfig;
import com.obvelor.mangaz.model.ComicDbHelper;
import com.obvelor.mangaz.view.item.AdManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

/**
 * The app of every test (src/test/resources/robolectric.properties). Robolectric makes it anew for
 * each test but keeps the classes, so it first leaves what a fresh process would have: no
 * singletons, empty stand-ins, and every address on a closed port of this machine, so nothing
 * reaches an outside host. A test points the addresses it serves at its own LocalServer.
 */
public class FreshApp extends MainAplication {
    private static final String NO_HOST = "http://127.0.0.1:9";

    @Override
    public void onCreate() {
        // Each listed class keeps its singleton in a static field named instance. Nulling it drops
        // the object an earlier test's app created.
        for (Class<?> type : new Class<?>[]{AppConfig.class, ComicDbHelper.class, ChapListFragment.class,
                InfoMangaFragment.class, CommentsFragment.class, AdManager.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // Without this, the EventBus default instance would still hold subscribers registered by
        // screens from earlier tests.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        SampleSchedulingService.enabled = true;
        SampleSchedulingService.handling = false;
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        ReflectionHelpers.<Collection<?>>getField(database, "registrations").clear(); // earlier screens'
        // Setting the root to null empties every path, so reads see null until a test writes.
        database.getReference().setValue(null);
        // An earlier test may have left the database offline, as the connection test does, so
        // every app starts online.
        database.goOnline();
        ReflectionHelpers.<Collection<?>>getField(FirebaseMessaging.getInstance(), "topics").clear();
        FirebaseAuth.getInstance().setCurrentUserForTest(null);
        MobileAds.setTestAdsLoadable(false);
        AdSettings.setTestAdsLoadable(false);
        Constants.bfJsonUrl = NO_HOST + "/bf.json";
        Constants.mangaAdsJsonUrl = NO_HOST + "/MangaAds.json";
        Constants.appConfigJsonUrl = NO_HOST + "/manga_config.json";
        Constants.mangaDataJsonUrl = NO_HOST + "/data_official.json";
        Constants.ringtoneSearchUrl = NO_HOST + "/search.php?q=";
        // Called last, so the app's start already sees the cleared singletons, the empty database
        // and the closed-port addresses.
        super.onCreate();
    }
}
