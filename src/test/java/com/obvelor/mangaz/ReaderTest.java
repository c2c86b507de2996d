/*
 * Robolectric tests that walk the app from the launcher through a manga's chapter list into the
 * page reader, against a LocalServer that serves chapter HTML and images and counts requests in
 * site.requests. setUp saves one manga whose link points at the server and encodes a 4 x 6 red
 * PNG. Each test then saves chapters with saveChaps, serves their pages with chapPage or site.put,
 * and taps through mangaScreen, tapChapter and readChapter. Loading is asynchronous, so reader
 * pages are polled with AppStart.waitFor and judged by showsImage or failed. tearDown closes the
 * server after every test.
 */
package com.obvelor.mangaz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.core.CoreActivityV2;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.model.db.ImageStore;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.db.SqlChapterStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Image;
import com.obvelor.mangaz.model.object.Manga;
import com.obvelor.mangaz.view.HackyViewPager;
import com.obvelor.mangaz.view.item.AdManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A chapter's page list (ChapImageTask) and the page reader (CoreActivityV2). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ReaderTest {
    /**
     * Local HTTP server for chapter pages and images; opened in setUp and closed in tearDown.
     */
    private LocalServer site;
    /**
     * PNG bytes of the 4 x 6 all-red bitmap; showsImage recognizes a served page by that size and
     * colour.
     */
    private byte[] png;
    /**
     * The one manga every test reads; its id keys the saved chapters and images.
     */
    private Manga manga;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        site = new LocalServer();
        // Filled red so showsImage can tell the served image apart by its size and a single pixel.
        Bitmap bitmap = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // As on a device, bytes that are no image decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        // The name has a slash; lastRead expects the reader's preference key for it as OneTwo.
        JSONObject json = new JSONObject().put("id", "1").put("name", "One/Two").put("language", "en")
                .put("link", site.url("/blogtruyen.com/one")).put("link du phong 1", "")
                .put("link du phong 2", "").put("img path", "").put("top", "0").put("notice", "")
                .put("author", "").put("type", "Action");
        manga = new Manga(json);
        // Saved before any activity starts, so the library screen has this manga's card to click.
        new MangaStore(app).saveMangas(new ArrayList<>(Arrays.asList(manga)));
    }

    @After
    public void tearDown() {
        site.close();
    }

    /** Chapters oldest first, as a site lists them when saved; the list shows them newest first. */
    private List<Chap> saveChaps(String... links) {
        ArrayList<Chap> chaps = new ArrayList<>();
        for (int i = 0; i < links.length; i++) {
            // Ids start at 0 and dates run 01/01/2017, 02/01/2017 and so on; links (c1, c2) give
            // Chap 1 and Chap 2, and the list then shows Chap 2 at position 0.
            chaps.add(new Chap(0, manga.getId(), 0, "Chap " + (i + 1), links[i], false, "0" + (i + 1) + "/01/2017"));
        }
        // The tests later read getId() from these same Chap objects and compare it with what the
        // app stores and sends.
        new SqlChapterStore(app).saveChaps(chaps);
        return chaps;
    }

    private String chapPage(String path, String... imgs) {
        // One img per src, in order, empty srcs included, so tests can check which ones the page
        // list keeps.
        StringBuilder html = new StringBuilder("<html><body><h1>Chap</h1>");
        for (String img : imgs) {
            html.append("<p><img src='").append(img).append("'></p>");
        }
        // The result becomes a chapter link in saveChaps, so it is the URL the page is served at.
        return site.put(path, html + "</body></html>");
    }

    /** From the launcher: the manga's card in the library opens its screen. */
    private static ChapActivity mangaScreen() {
        // Clicking the re_cv card only records an intent, which startActivity then launches.
        Activity main = AppStart.startApp();
        main.findViewById(R.id.re_cv).performClick();
        return AppStart.startActivity(shadowOf(main).getNextStartedActivity());
    }

    private static ChapActivity tapChapter(ChapActivity screen, int pos) {
        // pos is the layout position in the newest-first list: with two chapters, 0 is Chap 2 and
        // 1 is Chap 1.
        RecyclerView list = screen.findViewById(R.id.rv_listchap);
        list.findViewHolderForLayoutPosition(pos).itemView.findViewById(R.id.item_row).performClick();
        // The tap shows a dialog while the chapter's page list loads; once it closes, the list has
        // been fetched and stored or the load has ended without one.
        AppStart.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private static CoreActivityV2 readChapter(ChapActivity screen, int pos) {
        tapChapter(screen, pos);
        // Launches the intent the tap recorded; in the empty-list test no intent is recorded at
        // all.
        return AppStart.startActivity(shadowOf(screen).getNextStartedActivity());
    }

    private static List<View> pages(CoreActivityV2 reader) {
        ViewGroup pager = reader.findViewById(R.id.core_pager);
        List<View> pages = new ArrayList<>();
        // Only the pager's attached child views, so items the pager has not created are not
        // checked.
        for (int i = 0; i < pager.getChildCount(); pages.add(pager.getChildAt(i++))) {
        }
        return pages;
    }

    private static boolean all(CoreActivityV2 reader, Predicate<View> test) {
        // An empty pager counts as false, since allMatch passes at once on no pages and would end
        // waitFor before any page exists.
        return !pages(reader).isEmpty() && pages(reader).stream().allMatch(test);
    }

    /** The served 4 x 6 red PNG is on the page, and nothing else is. */
    private static boolean showsImage(View page) {
        Object drawable = ((ImageView) page.findViewById(R.id.page_image)).getDrawable();
        // Anything but a BitmapDrawable, including no drawable, counts as not showing the image.
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        // Pixel (1, 1) lies inside the 4 x 6 image; progress and retry must both be gone as well.
        return bitmap != null && bitmap.getWidth() == 4 && bitmap.getHeight() == 6 && bitmap.getPixel(1, 1) == Color.RED
                && page.findViewById(R.id.page_progress).getVisibility() == View.GONE
                && page.findViewById(R.id.page_retry).getVisibility() == View.GONE;
    }

    /** The page shows this status with its retry button. */
    private static Predicate<View> failed(String status) {
        // The status must be visible with exactly this text, and the retry button visible too.
        return page -> page.findViewById(R.id.page_status).getVisibility() == View.VISIBLE
                && status.equals(((TextView) page.findViewById(R.id.page_status)).getText().toString())
                && page.findViewById(R.id.page_retry).getVisibility() == View.VISIBLE;
    }

    @Test
    public void chapterTapReadsItsPageStoresTheImagesAndOpensTheReader() {
        // Three srcs: absolute, empty, and relative to /blogtruyen.com/c1.
        String c1 = chapPage("/blogtruyen.com/c1", "/img/1.png", "", "img/2.png");
        List<Chap> chaps = saveChaps(c1, chapPage("/blogtruyen.com/c2", "/img/3.png"));

        ChapActivity screen = mangaScreen();
        // Position 1 in the newest-first list is Chap 1, whose page is c1.
        screen.<RecyclerView>findViewById(R.id.rv_listchap).findViewHolderForLayoutPosition(1)
                .itemView.findViewById(R.id.item_row).performClick();
        // The loading dialog is up right after the tap.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        AppStart.waitFor(() -> !dialog.isShowing());

        // Expected: the empty src dropped and img/2.png resolved against /blogtruyen.com/c1 to
        // /blogtruyen.com/img/2.png.
        List<String> urls = Arrays.asList(site.url("/img/1.png"), site.url("/blogtruyen.com/img/2.png"));
        List<String> stored = new ArrayList<>();
        // Stored under Chap 1's id, in page order.
        new ImageStore(app).getImages(chaps.get(0).getId()).forEach(image -> stored.add(image.getLink()));
        assertEquals(urls, stored);
        Intent reader = shadowOf(screen).getNextStartedActivity();
        assertEquals(CoreActivityV2.class.getName(), reader.getComponent().getClassName());
        // The intent carries the chapter id, the same URL list, the manga id, link type 0 and the
        // tapped list position.
        assertEquals(chaps.get(0).getId(), reader.getLongExtra("ChapId", -1));
        assertEquals(urls, reader.getStringArrayListExtra("URLs"));
        assertEquals(manga.getId(), reader.getLongExtra("IdManga", -1));
        assertEquals(0, reader.getIntExtra("LinkTypeManga", -1));
        assertEquals(1, reader.getIntExtra("IndexSelected", -1));
    }

    @Test
    public void storedImagesSkipThePageAndOfflineFilesNeedNoNetwork() throws Exception {
        // The chapter page is never served, so the reader can only succeed from the stored image.
        List<Chap> chaps = saveChaps(site.url("/blogtruyen.com/unserved"));
        File file = new File(app.getFilesDir(), "page1.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png);
        }
        // The link is not served either: only the local file can give the page.
        Image image = new Image(0, manga.getId(), chaps.get(0).getId(), site.url("/img/unserved.png"),
                file.getAbsolutePath());
        new ImageStore(app).saveImages(new ArrayList<>(Arrays.asList(image)));
        new ImageStore(app).updateImage(image);   // as the downloader records the offline file

        CoreActivityV2 reader = readChapter(mangaScreen(), 0);
        AppStart.waitFor(() -> all(reader, ReaderTest::showsImage));
        // Zero requests: neither the chapter page nor the image link was fetched.
        assertEquals(0, site.requests.get());
    }

    @Test
    public void emptyPageListGivesTheConnectionToastAndNoReader() {
        // Nothing is served at this link, so the tap yields no page list.
        saveChaps(site.url("/blogtruyen.com/unserved"));
        ChapActivity screen = tapChapter(mangaScreen(), 0);
        assertEquals(app.getString(R.string.check_connection_and_click), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void readerBringsPagesFromTheNetworkThenFromTheDiskCache() {
        saveChaps(chapPage("/blogtruyen.com/c1", "/img/1.png", "/img/2.png"));
        site.put("/img/1.png", png);
        site.put("/img/2.png", png);
        ChapActivity screen = mangaScreen();
        CoreActivityV2 reader = readChapter(screen, 0);
        HackyViewPager pager = reader.findViewById(R.id.core_pager);
        // Two image URLs give two pager items.
        assertEquals(2, pager.getAdapter().getCount());
        AppStart.waitFor(() -> all(reader, ReaderTest::showsImage));
        // Three requests: the chapter page and the two images.
        assertEquals(3, site.requests.get());

        // Opened again, the stored list and the disk cache need no network.
        CoreActivityV2 again = readChapter(screen, 0);
        AppStart.waitFor(() -> all(again, ReaderTest::showsImage));
        assertEquals(3, site.requests.get());
    }

    @Test
    public void failedPagesShowSoAndTryAgain() {
        saveChaps(chapPage("/blogtruyen.com/c1", "/img/1.png", "/img/2.png"));
        site.put("/img/1.png", "not an image");   // downloads, but will not display
        CoreActivityV2 reader = readChapter(mangaScreen(), 0);     // /img/2.png answers 404
        // Both pages end on page_failed with retry showing, the bad PNG and the 404 alike.
        AppStart.waitFor(() -> all(reader, failed(app.getString(R.string.page_failed))));

        // Valid images are served first, then retry is tapped on every attached page.
        site.put("/img/1.png", png);
        site.put("/img/2.png", png);
        for (View page : pages(reader)) {
            page.findViewById(R.id.page_retry).performClick();
        }
        AppStart.waitFor(() -> all(reader, ReaderTest::showsImage));
    }

    @Test
    public void noConnectionGivesTheNoConnectionStatus() {
        saveChaps(chapPage("/blogtruyen.com/c1", "/img/1.png"));
        site.put("/img/1.png", png);
        // The active network is removed only after the tap, so only the reader runs without one.
        ChapActivity screen = tapChapter(mangaScreen(), 0);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CoreActivityV2 reader = AppStart.startActivity(shadowOf(screen).getNextStartedActivity());
        // Every page shows the no-connection status rather than the generic failure.
        AppStart.waitFor(() -> all(reader, failed(app.getString(R.string.page_no_connection))));
    }

    /** Touches at the given fractions of the width, 10 ms apart: two equal ones are a tap. */
    private static void touch(View view, float... xs) {
        // All events share this down time; event i is stamped 10 * i ms later.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // First DOWN, last UP, the rest MOVE; (0.9, 0.9) is DOWN then UP at 90% of the width
            // 10 ms apart, a tap, while a single value sends only DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 10 * i, action,
                    view.getWidth() * xs[i], view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            // Returns the event to MotionEvent's pool once dispatched.
            event.recycle();
        }
        AppStart.settle();
    }

    /**
     * Five points from 90% to 10% of the width over 40 ms: a right-to-left drag, which pages
     * forward.
     */
    private static final float[] SWIPE_TO_NEXT = {0.9f, 0.7f, 0.5f, 0.3f, 0.1f};

    private int lastRead() {
        // The reader's last-read value for this manga, or -1 when none has been written.
        return app.getSharedPreferences(Utils.preferencePrefix + "OneTwo", 0).getInt(Utils.preferenceName, -1);
    }

    @Test
    public void tapsAndSwipesStepPagesAndPassingTheEndsOpensTheNeighbourChapters() {
        // The query strings keep each page URL distinct while one PNG is served.
        site.put("/img/1.png", png);
        List<Chap> chaps = saveChaps(chapPage("/blogtruyen.com/c1", "/img/1.png", "/img/1.png?b"),
                chapPage("/blogtruyen.com/c2", "/img/1.png?c"));
        CoreActivityV2 reader = readChapter(mangaScreen(), 1);
        HackyViewPager pager = reader.findViewById(R.id.core_pager);
        // The stored value is the chapter count minus the list position: 2 - 1 = 1 for Chap 1, and
        // 2 - 0 = 2 for Chap 2.
        assertEquals(2 - 1, lastRead());
        // A tap near the right edge steps forward, near the left edge back, and in the middle not
        // at all.
        touch(pager, 0.9f, 0.9f);
        assertEquals(1, pager.getCurrentItem());
        touch(pager, 0.1f, 0.1f);
        assertEquals(0, pager.getCurrentItem());
        touch(pager, 0.5f, 0.5f);
        assertEquals(0, pager.getCurrentItem());
        touch(pager, SWIPE_TO_NEXT);
        assertEquals(1, pager.getCurrentItem());

        // Past the last page: the next chapter (Chap 2, above it in the list) opens.
        touch(pager, SWIPE_TO_NEXT);
        // The neighbour chapter opens asynchronously, so this polls until its intent is recorded.
        AppStart.waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent next = shadowOf(reader).getNextStartedActivity();
        // The reader finishes itself as it hands over to the next chapter.
        assertTrue(reader.isFinishing());
        assertEquals(chaps.get(1).getId(), next.getLongExtra("ChapId", -1));
        // IndexSelected 0 is Chap 2's list position, and its URL list comes from c2.
        assertEquals(0, next.getIntExtra("IndexSelected", -1));
        assertEquals(Arrays.asList(site.url("/img/1.png?c")), next.getStringArrayListExtra("URLs"));
        assertEquals(2 - 0, lastRead());
        // After moving on, the first chapter getChaps returns for this manga is marked read.
        assertTrue(new SqlChapterStore(app).getChaps(manga.getId(), 0).get(0).isReaded());

        CoreActivityV2 second = AppStart.startActivity(next);
        HackyViewPager secondPager = second.findViewById(R.id.core_pager);
        // Chap 2 is the newest chapter: tapping forward on its only page gives the no-next-chapter
        // toast and opens nothing.
        touch(secondPager, 0.9f, 0.9f);
        assertEquals(app.getString(R.string.no_next_chapter), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(second).getNextStartedActivity());

        // Before the first page: the previous chapter (Chap 1) opens.
        touch(secondPager, 0.1f, 0.1f);
        AppStart.waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        Intent previous = shadowOf(second).getNextStartedActivity();
        assertEquals(chaps.get(0).getId(), previous.getLongExtra("ChapId", -1));
        // Back to Chap 1 at list position 1, and lastRead returns to 1.
        assertEquals(1, previous.getIntExtra("IndexSelected", -1));
        assertEquals(2 - 1, lastRead());
    }

    @Test
    public void loadedNativeAdPutsAdPagesAtTheInterval() {
        // An interval of 4 pages, saved before AdManager reads its settings.
        app.getSharedPreferences(Utils.appPreferenceName, 0).edit().putInt(Utils.numPageCoreKey, 4).commit();
        String[] imgs = new String[8];
        for (int i = 0; i < imgs.length; i++) {
            imgs[i] = "/img/1.png?" + i;
        }
        site.put("/img/1.png", png);
        saveChaps(chapPage("/blogtruyen.com/c1", imgs));
        AdManager.instance = null;   // it reads its settings as the app starts
        // Rebuilt while ads cannot load; settle lets the stubs' posted no-fill answers run.
        AdManager.getInstance(app);
        AppStart.settle();
        ChapActivity screen = mangaScreen();
        CoreActivityV2 reader = readChapter(screen, 0);
        // No ad loaded, so the pager holds just the eight pages.
        assertEquals(8, ((HackyViewPager) reader.findViewById(R.id.core_pager)).getAdapter().getCount());

        // The next start of the app finds an ad.
        MobileAds.setTestAdsLoadable(true);
        // Rebuilt with loadable ads; the stub answers through the main looper, so settle runs
        // before the reader opens.
        AdManager.instance = null;
        AdManager.getInstance(app);
        AppStart.settle();
        CoreActivityV2 withAds = readChapter(screen, 0);
        HackyViewPager pager = withAds.findViewById(R.id.core_pager);
        // Eight pages plus two ad pages, one per four pages.
        assertEquals(10, pager.getAdapter().getCount());
        // Moving to item 3 makes the pager attach the items around it, which include an ad page.
        pager.setCurrentItem(3);
        AppStart.settle();
        ViewGroup ad = pager.findViewById(R.id.native_ads_layout);
        assertTrue(ad.getChildAt(0) instanceof NativeExpressAdView);
    }
}
