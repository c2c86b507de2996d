/*
 * Drives the app's periodic check of favorite mangas under Robolectric. A local HTTP server serves
 * chapter pages built by site, and saveManga and saveChaps fill the app's stores directly. Each
 * test starts the app, which schedules the alarm, and then uses runAlarm to fire that alarm and
 * run the service the receiver started. runAlarm reads the first scheduled alarm, so it only works
 * after AppStart.startApp. The server is opened once for the whole class, and calling site again
 * for the same name replaces that page, which the notification test relies on between its two
 * alarms.
 */
package com.obvelor.mangaz;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.control.chaplist.ChapListFragment;
import com.obvelor.mangaz.control.downloadservice.SampleAlarmReceiver;
import com.obvelor.mangaz.control.downloadservice.SampleBootReceiver;
import com.obvelor.mangaz.control.downloadservice.SampleSchedulingService;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.db.SqlChapterStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm's background check of the favorites for new chapters. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckTest {

    private static LocalServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() {
        // Read again before each test, since Robolectric builds a new application for every test.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void appStartSchedulesTheTwoHourCheckAndBootSchedulesItAgain() {
        AppStart.startApp();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.INTERVAL_HOUR * 2, scheduled.get(0).getIntervalMs());
        assertEquals(SampleAlarmReceiver.class.getName(),
                shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());
        // The boot receiver has to be enabled in the package manager; a disabled component
        // receives no ACTION_BOOT_COMPLETED.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SampleBootReceiver.class)));

        // After a reboot the alarm is gone until the boot receiver sets it again, once only.
        alarms.cancel(scheduled.get(0).operation);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // Two boot broadcasts are sent on purpose: the count of 1 afterwards shows that repeated
        // boots do not stack a second alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppStart.settle();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_HOUR * 2, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());
    }

    @Test
    public void alarmChecksEachFavoriteSavesNewChaptersAndNotifiesOnlyKnownOnes() throws Exception {
        AppStart.startApp();
        Manga followed = saveManga("Alpha", site("alpha", "Chapter 3", "Chapter 2", "Chapter 1"), true);
        saveChaps(followed, "Chapter 1");
        Manga fresh = saveManga("Beta", site("beta", "Beta 2", "Beta 1"), true);
        Manga other = saveManga("Gamma", site("gamma", "Gamma 1"), false);

        runAlarm();

        // The store hands chapters back newest first, the reverse of the order in which they were
        // saved, so Chapter 3 leads here.
        assertEquals(titles("Chapter 3", "Chapter 2", "Chapter 1"), chapTitles(followed));
        assertEquals(titles("Beta 2", "Beta 1"), chapTitles(fresh));
        assertEquals(0, chapTitles(other).size());
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notice is expected: its title is the manga's name and its text is the
        // new_chapter string.
        assertEquals(1, posted.size());
        assertEquals("Alpha", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals(app.getString(R.string.new_chapter), shadowOf(posted.get(0)).getContentText().toString());
    }

    @Test
    public void tappingTheNotificationOpensTheMangaWithItsNewChaptersMarked() throws Exception {
        AppStart.startApp();
        Manga followed = saveManga("Alpha", site("alpha", "Chapter 2", "Chapter 1"), true);
        saveChaps(followed, "Chapter 1");
        runAlarm();
        // A second update while the first notice is still shown: the notice takes its count
        site("alpha", "Chapter 4", "Chapter 3", "Chapter 2", "Chapter 1");
        runAlarm();

        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        ChapActivity screen = AppStart.startActivity(shadowOf(notice.contentIntent).getSavedIntent());

        // The toolbar subtitle shows the manga's title, which shows that the intent carried the
        // right manga.
        assertEquals("Alpha", ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getSubtitle().toString());
        RecyclerView list = ChapListFragment.getInstance().getView().findViewById(R.id.rv_listchap);
        List<String> rows = new ArrayList<>();
        // Each row is reduced to its title plus " new" when its new_ic marker is visible, so one
        // list comparison checks both the order and the marks.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean marked = row.findViewById(R.id.new_ic).getVisibility() == View.VISIBLE;
            rows.add(((TextView) row.findViewById(R.id.tvChap)).getText() + (marked ? " new" : ""));
        }
        assertEquals(titles("Chapter 4 new", "Chapter 3 new", "Chapter 2", "Chapter 1"), rows);
    }

    @Test
    public void chapterListStopsTheRunningCheckAndFetchesOnceItStopped() throws Exception {
        AppStart.startApp();
        Manga followed = saveManga("Alpha", site("alpha", "Chapter 1"), true);
        saveChaps(followed, "Chapter 1");
        Manga opened = saveManga("Delta", site("delta", "Delta 2", "Delta 1"), false);
        // The alarm is fired by hand instead of through runAlarm, so the service is created and
        // handles its intent but is not destroyed; it stays alive as a check in progress.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(
                shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0));
        AppStart.settle();
        IntentServiceController<SampleSchedulingService> running = Robolectric.buildIntentService(
                SampleSchedulingService.class, shadowOf(app).getNextStartedService()).create().handleIntent();

        // Delta is not a favorite, so its chapters can only come from the list screen's own fetch.
        AppStart.startActivity(new Intent(app, ChapActivity.class)
                .putExtra(Utils.mangaKey, opened).putExtra(Utils.mangaIdKey, opened.getId()));
        // While the check is alive, opening the list starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        // The running service checks no more favorites: another queued alarm asks nothing.
        int asked = server.requests.get();
        running.handleIntent();
        assertEquals(asked, server.requests.get());

        // Destroying the check is what lets the list screen start its service, which carries the
        // opened manga's id under MANGA_ID.
        running.destroy();
        AppStart.settle();
        Intent own = shadowOf(app).getNextStartedService();
        assertEquals(opened.getId(), own.getLongExtra("MANGA_ID", -1));
        AppStart.runService(own);

        assertEquals(titles("Delta 2", "Delta 1"), chapTitles(opened));
        RecyclerView list = ChapListFragment.getInstance().getView().findViewById(R.id.rv_listchap);
        // Two adapter items match the two chapters just stored for Delta.
        assertEquals(2, list.getAdapter().getItemCount());
        // After the screen's fetch the check is enabled again, and nothing further is queued.
        assertTrue(SampleSchedulingService.enabled);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedOrShorterSiteKeepsStoredChaptersAndPostsNothing() throws Exception {
        AppStart.startApp();
        // No page was put at this path.
        Manga gone = saveManga("Down", server.url("/blogtruyen.com/down"), true);
        saveChaps(gone, "Down 1", "Down 2");
        Manga shorter = saveManga("Short", site("short", "Short 1"), true);
        saveChaps(shorter, "Short 1", "Short 2");

        runAlarm();

        assertEquals(titles("Down 2", "Down 1"), chapTitles(gone));
        assertEquals(titles("Short 2", "Short 1"), chapTitles(shorter));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    /** The host's part: fires the scheduled alarm, then runs the service the receiver started. */
    private void runAlarm() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        AppStart.settle();
        // The receiver must have started SampleSchedulingService and holds a wake lock while it
        // runs. The lock is checked as held before the service runs and as released after it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SampleSchedulingService.class.getName(), started.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AppStart.runService(started);
        // handling back at false shows the run has ended.
        assertFalse(SampleSchedulingService.handling);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** A chapter page of the blogtruyen kind, newest first, served from this machine. */
    private String site(String name, String... chapters) {
        // Each chapter becomes a list-wrap paragraph with a title anchor and a publishedDate span,
        // and index 0 is the newest. For example, site("beta", "Beta 2", "Beta 1") links Beta 2 to
        // /beta/0 and Beta 1 to /beta/1.
        StringBuilder page = new StringBuilder("<html><body><div class=\"list-wrap\">");
        for (int i = 0; i < chapters.length; i++) {
            page.append("<p id=\"c").append(i).append("\"><span class=\"title\"><a title=\"")
                    .append(chapters[i]).append("\" href=\"/").append(name).append('/').append(i)
                    .append("\">").append(chapters[i]).append("</a></span><span class=\"publishedDate\">")
                    .append("01/0").append(i + 1).append("/2026</span></p>");
        }
        // The address returned by server.put becomes the manga's link in saveManga, so the check
        // fetches this page.
        return server.put("/blogtruyen.com/" + name, page.append("</div></body></html>").toString());
    }

    private Manga saveManga(String title, String link, boolean favorite) throws Exception {
        // The cover image path points at the local server as well, so no request leaves the
        // machine.
        Manga manga = new Manga(new JSONObject().put("id", "0").put("name", title).put("language", "en")
                .put("link", link).put("img path", server.url("/cover.png")).put("top", "0"));
        ArrayList<Manga> rows = new ArrayList<>();
        rows.add(manga);
        MangaStore store = new MangaStore(app);
        store.saveMangas(rows);
        // The favorite flag is set and written with a separate update after the insert.
        manga.setFavorite(favorite);
        store.updateManga(manga);
        return manga;
    }

    /** Stores chapters oldest first, as the check itself saves them. */
    private void saveChaps(Manga manga, String... oldestFirst) {
        ArrayList<Chap> chaps = new ArrayList<>();
        for (String title : oldestFirst) {
            // Chapter id 0 and a fixed link. Only the title, manga id and link type are read back
            // by chapTitles.
            chaps.add(new Chap(0, manga.getId(), manga.getLinkType(), title, "http://blogtruyen.com/x", false, ""));
        }
        new SqlChapterStore(app).saveChaps(chaps);
    }

    private List<String> chapTitles(Manga manga) {
        List<String> titles = new ArrayList<>();
        // Looked up by both manga id and link type, the same pair that saveChaps stored.
        for (Chap chap : new SqlChapterStore(app).getChaps(manga.getId(), manga.getLinkType())) {
            titles.add(chap.getTitleChap());
        }
        return titles;
    }

    private static List<String> titles(String... titles) {
        return java.util.Arrays.asList(titles);
    }
}
