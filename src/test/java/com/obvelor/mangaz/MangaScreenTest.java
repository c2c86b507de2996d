/*
 * Drives the manga screen end to end under Robolectric against a local HTTP server. Each test
 * stores a manga whose links point at pages registered on that server, opens the screen, runs the
 * service the screen started by hand, and then checks rows, stored chapters, preferences, intents
 * or database writes. The server is shared by every test, so each manga gets its own path, and a
 * test overwrites a path when a later fetch must see a longer list. Background fetches do not
 * finish on their own schedule here, so assertions follow awaitRows, awaitReader or
 * AppStart.settle.
 */
package com.obvelor.mangaz;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.core.CoreActivityV2;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.control.downloadservice.SampleSchedulingService;
import com.obvelor.mangaz.control.firebase.FirebaseUtil;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.db.SqlChapterStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manga screen (ChapActivity with its info, chapter and comment tabs). */
@RunWith(RobolectricTestRunner.class)
public class MangaScreenTest {
    /**
     * Static because the class-level setup and teardown methods and the static helper tuanPage all
     * reach it.
     */
    static LocalServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void firstOpenFromTheLibraryLoadsChaptersThroughTheService() throws Exception {
        // put registers a page and returns its URL, which is used as the manga's main link; the
        // empty third argument leaves no backup link.
        Manga manga = saveManga("One", server.put("/truyentranhtuan.com/one", tuanPage("Chap 2", "Chap 1")), "");
        Activity main = AppStart.startApp();
        RecyclerView library = main.findViewById(R.id.rv_lib);
        // Clicking the first cover only records the started intent; the next line takes that
        // intent and starts the screen itself.
        library.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.re_cv).performClick();
        ChapActivity screen = AppStart.startActivity(shadowOf(main).getNextStartedActivity());

        // With no chapters stored yet, the screen hands the fetch to a service, and its intent
        // must carry the manga id.
        Intent service = runStartedService();
        assertEquals(manga.getId(), service.getLongExtra("MANGA_ID", -1));
        assertEquals(Arrays.asList("Chap 2", "Chap 1"), rowTitles(screen));
        // Chapter links are stored as the server URLs that tuanPage registered: "Chap 2" became
        // the path /site/chap-2.
        assertEquals(server.url("/site/chap-2"), chaps(manga.getId(), 0).get(0).getLink());
        assertEquals("2", text(screen, R.id.chap_number));
    }

    @Test
    public void noChaptersShowsTheOfflineViewWhoseButtonTriesAgain() throws Exception {
        // url is used without put, so the link has no page yet and the first fetch finds no
        // chapters.
        Manga manga = saveManga("Later", server.url("/site/later"), "");
        ChapActivity screen = open(manga).get();
        runStartedService();
        View offline = screen.findViewById(R.id.offline_view);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(app.getString(R.string.check_connection_and_click), ShadowToast.getTextOfLatestToast());

        // Registering the page only now means the refresh button's fetch is the first to find a
        // chapter.
        server.put("/site/later", tuanPage("Chap 1"));
        screen.findViewById(R.id.btRefresh).performClick();
        // The refresh runs in the background; the rows are only checked after the list holds one
        // entry.
        awaitRows(screen, 1);
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(Arrays.asList("Chap 1"), rowTitles(screen));
        assertEquals("1", text(screen, R.id.chap_number));
    }

    @Test
    public void pullToRefreshAddsOnlyTheNewChapters() throws Exception {
        Manga manga = saveManga("Grow", server.put("/site/grow", tuanPage("Chap 2", "Chap 1")), "");
        ChapActivity screen = open(manga).get();
        runStartedService();
        // The list now repeats the two chapters already stored and adds two newer ones.
        server.put("/site/grow", tuanPage("Chap 4", "Chap 3", "Chap 2", "Chap 1"));

        pullDown(screen.findViewById(R.id.swipeContainer));
        awaitRows(screen, 4);
        assertEquals(Arrays.asList("Chap 4", "Chap 3", "Chap 2", "Chap 1"), rowTitles(screen));
        // Four stored, not six: the chapters already stored are not added a second time.
        assertEquals(4, chaps(manga.getId(), 0).size());
        assertEquals("4", text(screen, R.id.chap_number));
        assertTrue(screen.findViewById(R.id.spinner_nav).isEnabled());
    }

    @Test
    public void choosingAnotherLinkStoresItAndShowsThatLinksChapters() throws Exception {
        // A non-empty backup link is what makes the link spinner appear with a second entry.
        Manga manga = saveManga("Two links", server.put("/site/main", tuanPage("Main 1")),
                server.put("/site/backup", tuanPage("Backup 2", "Backup 1")));
        ChapActivity screen = open(manga).get();
        runStartedService();
        Spinner spinner = screen.findViewById(R.id.spinner_nav);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(2, spinner.getCount());
        assertEquals(app.getString(R.string.link_duphong_1), spinner.getItemAtPosition(1).toString());

        // Choosing entry 1 stores link type 1 on the manga and fetches the backup link's chapters.
        spinner.setSelection(1);
        awaitRows(screen, 2);
        assertEquals(1, new MangaStore(app).getManga(manga.getId()).getLinkType());
        assertEquals(Arrays.asList("Backup 2", "Backup 1"), rowTitles(screen));
        assertEquals("2", text(screen, R.id.chap_number));

        // requests counts the server's hits; an unchanged count after switching back shows the
        // main link's chapters came from storage, not from a new fetch.
        int requests = server.requests.get();
        spinner.setSelection(0);
        AppStart.settle();
        assertEquals(Arrays.asList("Main 1"), rowTitles(screen));
        assertEquals(requests, server.requests.get());
    }

    @Test
    public void tappingChaptersMarksThemReadAndColoursTheRows() throws Exception {
        Manga manga = saveManga("Marks", server.put("/site/marks", tuanPage("Chap 3", "Chap 2", "Chap 1")), "");
        ActivityController<ChapActivity> controller = open(manga);
        ChapActivity screen = controller.get();
        runStartedService();

        // Rows run newest first, so row 2 is "Chap 1", whose page holds the single image checked
        // below.
        row(screen, 2).findViewById(R.id.item_row).performClick();
        Intent reader = awaitReader(screen);
        assertEquals(CoreActivityV2.class.getName(), reader.getComponent().getClassName());
        assertEquals(Arrays.asList(server.url("/img/chap-1.png")), reader.getStringArrayListExtra("URLs"));
        // The place is kept under the preference prefix plus the title; the test expects 1 after
        // tapping the third of three rows.
        assertEquals(1, app.getSharedPreferences(Utils.preferencePrefix + "Marks", 0)
                .getInt(Utils.preferenceName, -1));
        assertTrue(new MangaStore(app).getManga(manga.getId()).isRecent());

        // Pausing and resuming lets the screen reload read marks before the next tap.
        controller.pause().resume();
        row(screen, 0).findViewById(R.id.item_row).performClick();
        awaitReader(screen);
        controller.pause().resume();
        AppStart.settle();
        List<Chap> stored = chaps(manga.getId(), 0);
        // Rows 0 and 2 were tapped and row 1 never was.
        assertTrue(stored.get(0).isReaded() && stored.get(2).isReaded() && !stored.get(1).isReaded());
        // The row tapped last shows red, the untapped row primary and the earlier tapped row dark
        // orange.
        assertEquals(0xFFFF0000, titleColour(screen, 0));
        assertEquals(ContextCompat.getColor(app, R.color.primary), titleColour(screen, 1));
        assertEquals(ContextCompat.getColor(app, R.color.darkorange), titleColour(screen, 2));
    }

    @Test
    public void theNotificationsNewChapterCountMarksThatManyChaptersNew() throws Exception {
        Manga manga = saveManga("News", server.put("/site/news", tuanPage("Chap 1")), "");
        // The screen is destroyed so the later service run is not tied to an open screen; its
        // start request is still waiting and is run next, storing one chapter.
        open(manga).pause().stop().destroy();
        runStartedService();
        server.put("/site/news", tuanPage("Chap 3", "Chap 2", "Chap 1"));
        // The second run finds two chapters beyond the stored one and posts a notification whose
        // id is the manga id cast to int.
        AppStart.runService(new Intent(app, SampleSchedulingService.class).putExtra("MANGA_ID", manga.getId()));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is the one that opens the screen here.
        ChapActivity screen = AppStart.startActivity(shadowOf(
                shadowOf(notifications).getNotification((int) manga.getId()).contentIntent).getSavedIntent());
        assertEquals(Arrays.asList("Chap 3", "Chap 2", "Chap 1"), rowTitles(screen));
        // Two new chapters flag the top two rows; row 2 is the chapter stored before.
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.new_ic).getVisibility());
        assertEquals(View.GONE, row(screen, 2).findViewById(R.id.new_ic).getVisibility());
    }

    @Test
    public void infoTabShowsTheMangaResumesReadingAndStoresTheFavourite() throws Exception {
        Manga manga = saveManga("Love/Hate", server.put("/site/love", tuanPage("Chap 3", "Chap 2", "Chap 1")), "");
        // The key drops the slash of the title. The stored value counts from the oldest chapter:
        // with three rows newest first, 2 maps to index 3 - 2 = 1, as the reader intent below
        // checks.
        app.getSharedPreferences(Utils.preferencePrefix + "LoveHate", 0).edit()
                .putInt(Utils.preferenceName, 2).commit();
        ActivityController<ChapActivity> controller = open(manga);
        ChapActivity screen = controller.get();
        runStartedService();
        // These texts come from the JSON fields saveManga writes; "3" matches the three rows.
        assertEquals(Arrays.asList("Love/Hate", "An author", "A notice", "Action", "3", "Resume"), Arrays.asList(
                text(screen, R.id.title), text(screen, R.id.author), text(screen, R.id.tv_noi_dung),
                text(screen, R.id.type), text(screen, R.id.chap_number), text(screen, R.id.btn_read)));

        screen.findViewById(R.id.btn_read).performClick();
        Intent reader = awaitReader(screen);
        assertEquals(1, reader.getIntExtra("IndexSelected", -1));
        // The chapter id is taken from storage at the same index the reader is given.
        assertEquals(chaps(manga.getId(), 0).get(1).getId(), reader.getLongExtra("ChapId", -1));

        // A stored place past the list's end, as a link with fewer chapters leaves: the first chapter
        app.getSharedPreferences(Utils.preferencePrefix + "LoveHate", 0).edit()
                .putInt(Utils.preferenceName, 5).commit();
        // Resuming makes the screen read the stored place again before the next tap.
        controller.pause().resume();
        screen.findViewById(R.id.btn_read).performClick();
        // Index 2 is the last row of three, which is the oldest chapter.
        assertEquals(2, awaitReader(screen).getIntExtra("IndexSelected", -1));

        screen.findViewById(R.id.btn_favorite).performClick();
        assertTrue(new MangaStore(app).getManga(manga.getId()).isFavorite());
    }

    @Test
    public void theReportDialogSendsAReadingReport() throws Exception {
        // A signed-in user is set so the report can carry an account id.
        FirebaseAuth.getInstance().setCurrentUserForTest(new FirebaseUser("u1", "Ann", null, "ann@mail.test"));
        Manga manga = saveManga("Broken", server.put("/site/broken", tuanPage("Chap 1")), "");
        // The stored place 1 is what the report sends as chapReading.
        app.getSharedPreferences(Utils.preferencePrefix + "Broken", 0).edit()
                .putInt(Utils.preferenceName, 1).commit();
        ChapActivity screen = open(manga).get();
        runStartedService();

        screen.findViewById(R.id.btn_report).performClick();
        AppStart.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_request)).setText("Pages missing");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.settle();

        // Reports are stored under generated keys, so the test takes the single value instead of
        // looking one up by key.
        Map<?, ?> reports = (Map<?, ?>) read("reports");
        assertEquals(1, reports.size());
        Map<?, ?> report = (Map<?, ?>) reports.values().iterator().next();
        // The id goes out as a string, while the chapter number comes back from the database as a
        // Long.
        assertEquals(Arrays.asList("" + manga.getId(), "Broken", 1L, "Pages missing"), Arrays.asList(
                report.get("id"), report.get("manga"), report.get("chapReading"), report.get("reportText")));
        assertTrue(report.get("timestamp") instanceof Long);
        assertEquals("u1", ((Map<?, ?>) report.get("account")).get("user_id"));
        assertEquals("Your report is sent", ShadowToast.getTextOfLatestToast());
    }

    // --- helpers ---

    private Manga saveManga(String title, String link, String backup) throws Exception {
        // The field names are the keys the Manga constructor reads; title, link and backup vary
        // per test and the rest stay fixed.
        JSONObject json = new JSONObject().put("id", "1").put("name", title).put("language", "en")
                .put("link", link).put("link du phong 1", backup).put("link du phong 2", "short")
                .put("img path", "").put("top", "0").put("notice", "A notice")
                .put("author", "An author").put("type", "Action");
        ArrayList<Manga> list = new ArrayList<>();
        list.add(new Manga(json));
        new MangaStore(app).saveMangas(list);
        return list.get(0);
    }

    /** Opens the manga screen with the extras a cover gives. */
    private ActivityController<ChapActivity> open(Manga manga) {
        Intent intent = new Intent(app, ChapActivity.class).putExtra(Utils.mangaKey, manga)
                .putExtra(Utils.mangaIdKey, manga.getId());
        // setup takes the activity through create, start and resume before the pending work
        // settles.
        ActivityController<ChapActivity> controller = Robolectric.buildActivity(ChapActivity.class, intent).setup();
        AppStart.settle();
        return controller;
    }

    /** The host's part: runs the service the screen started. */
    private static Intent runStartedService() {
        // getNextStartedService consumes the intent, so every call sees the next start; a null
        // fails the test when the screen started no service.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service started", intent);
        // The service is run once, here, inside the test.
        AppStart.runService(intent);
        return intent;
    }

    private static List<Chap> chaps(long mangaId, int linkType) {
        return new SqlChapterStore(RuntimeEnvironment.getApplication()).getChaps(mangaId, linkType);
    }

    /** Waits for a background task the screen started (a chapter list or page fetch). */
    private static void awaitRows(Activity screen, int count) {
        RecyclerView list = screen.findViewById(R.id.rv_listchap);
        // Waits until the adapter holds exactly count rows, so a partial list does not pass.
        AppStart.waitFor(() -> list.getAdapter().getItemCount() == count);
    }

    private static Intent awaitReader(Activity screen) {
        // peek leaves the intent in place; the following get then removes it, so the next tap's
        // intent reaches the next call.
        AppStart.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.rv_listchap);
        // Only laid-out positions have a view holder, so the row is scrolled into view and the
        // main looper idled before the holder is looked up.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int titleColour(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.tvChap)).getCurrentTextColor();
    }

    private static List<String> rowTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.rv_listchap);
        List<String> titles = new ArrayList<>();
        // Every index goes through row, which scrolls it into view first, so long lists are read
        // in full.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(screen, i).findViewById(R.id.tvChap)).getText().toString());
        }
        return titles;
    }

    /**
     * A finger drawn down the list, as a pull to refresh. The spinner's move into place ends
     * through View.onAnimationEnd, which Robolectric's animation runner never calls: the
     * display's part is done here.
     */
    private static void pullDown(View view) {
        long time = SystemClock.uptimeMillis();
        // The finger goes down at y 10 and moves in steps of 60 from 40 to 1000, seventeen moves
        // in all, then lifts at 1000 after 1100 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 1000; y += 60) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
        AppStart.settle();
        // mCircleView is the view's private field holding that spinner.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(view, "mCircleView"), "onAnimationEnd");
    }

    private static Object read(String path) {
        // A one-element array lets the anonymous listener hand back its value; it stays null if no
        // data arrives before settle returns.
        final Object[] value = new Object[1];
        FirebaseUtil.getBaseRef().child(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        AppStart.settle();
        return value[0];
    }

    /** A chapter list as truyentranhtuan (the default reader) gives it; each chapter a page of one image. */
    private static String tuanPage(String... titles) {
        StringBuilder page = new StringBuilder("<div id='manga-chapter'>");
        for (String title : titles) {
            // "Chap 2" becomes "chap-2", giving the page /site/chap-2 and the image
            // /img/chap-2.png.
            String slug = title.toLowerCase().replace(' ', '-');
            // Each chapter page is registered before the list links to it, so following a row
            // finds a page.
            String chapter = server.put("/site/" + slug, "<img src='/img/" + slug + ".png'>");
            page.append("<span class='chapter-name'><a href='").append(chapter).append("'>").append(title)
                    .append("</a></span><span class='date-name'>03/03/2017</span>");
        }
        // Every chapter gets the same date; no test depends on dates.
        return page.append("</div>").toString();
    }
}
