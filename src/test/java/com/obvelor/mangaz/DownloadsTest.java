/*
 * Covers chapter downloads and the downloaded tab end to end. setUp points the app's config and
 * catalogue URLs at a fresh local server. serveSeven publishes a config with downloads on and a
 * catalogue whose manga Seven has two chapters, and openSeven taps Seven in the library to reach
 * its chapter list. Downloads are checked through Robolectric's DownloadManager shadow and the
 * app's stores, and every confirm dialog goes through answer. Tests of the downloaded tab skip the
 * network: downloaded stores a chapter and writes its page files itself.
 */
package com.obvelor.mangaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvelor.mangaz.Utils.Constants;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.core.CoreActivityV2;
import com.obvelor.mangaz.control.activity.core.loader.ImageDiskCache;
import com.obvelor.mangaz.control.activity.download.DownloadedChapActivity;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.control.activity.main.MainHomeActivity;
import com.obvelor.mangaz.control.manager.ImageDownloader;
import com.obvelor.mangaz.model.db.ImageStore;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.db.SqlChapterStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Image;
import com.obvelor.mangaz.model.object.Manga;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /** Pages live on a closed loopback port: a page that is shown came from its offline file. */
    private static final String NO_HOST = "http://127.0.0.1:9";
    /**
     * A new server for each test, closed in tearDown.
     */
    private LocalServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        // These Constants fields are static and reassigned before every test, so the app reads its
        // config and catalogue from this test's server.
        Constants.appConfigJsonUrl = server.url("/config.json");
        Constants.mangaDataJsonUrl = server.url("/data.json");
    }

    @After
    public void tearDown() {
        server.close();
    }

    // The config file's switch reaches the chapter list.
    @Test
    public void configSwitchShowsTheDownloadBoxes() throws Exception {
        serveSeven();
        ChapActivity screen = openSeven(AppStart.startApp());

        // The box is shown because the served config sets "download enable" to true.
        assertEquals(View.VISIBLE, row(screen, "Chap 1").findViewById(R.id.download_btn).getVisibility());
    }

    // A checked box downloads the chapter, and the tab shows it when the user comes back.
    @Test
    public void checkingABoxQueuesEachPageOnceAndStoresItsOfflinePath() throws Exception {
        serveSeven();
        // Built with a controller rather than AppStart.startApp, so the test can later pause,
        // stop, restart and resume the home screen to reload the downloaded tab.
        ActivityController<MainHomeActivity> home =
                Robolectric.buildActivity(MainHomeActivity.class).setup();
        AppStart.settle();
        ChapActivity screen = openSeven(home.get());
        Chap chap = chapter(screen, "Chap 1");

        // One click on the unchecked box must mark the chapter downloaded, store its two pages and
        // make one DownloadManager request per page.
        row(screen, "Chap 1").findViewById(R.id.download_btn).performClick();
        AppStart.settle();

        assertEquals(1, new SqlChapterStore(app).listDownloadedChaps().size());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        List<Image> pages = new ImageStore(app).getImages(chap.getId());
        assertEquals(2, pages.size());
        assertEquals(2, downloads.getRequestCount());
        File dir = app.getExternalFilesDir("Download");
        for (int i = 0; i < pages.size(); i++) {
            Image page = pages.get(i);
            DownloadManager.Request request = downloads.getRequest(i);
            assertEquals(page.getLink(), shadowOf(request).getUri().toString());
            // The offline path is built from the external Download folder, then the manga id, the
            // chapter id and the page id with .jpg. The request's destination must be that same
            // file.
            String path = dir + "/" + chap.getIdManga() + "/" + chap.getId() + "/" + page.getId() + ".jpg";
            assertEquals(path, page.getOffLink());
            assertEquals(path, shadowOf(request).getDestination().getPath());
        }
        assertTrue(AppStart.screenTexts(screen.getWindow().getDecorView())
                .contains(app.getString(R.string.downloading_chapter) + ": Chap 1"));

        // Unchecked, kept, checked again: the pages already have their offline paths.
        row(screen, "Chap 1").findViewById(R.id.download_btn).performClick();
        // Answering negative keeps the files. The request count staying at two after checking
        // again shows that pages which already have an offline path are not queued a second time.
        answer(dialog(), DialogInterface.BUTTON_NEGATIVE);
        row(screen, "Chap 1").findViewById(R.id.download_btn).performClick();
        AppStart.settle();
        assertEquals(2, downloads.getRequestCount());

        screen.finish();
        // Leaving and coming back to the home screen reloads the downloaded tab, which then lists
        // Seven.
        home.pause().stop().restart().resume();
        AppStart.settle();
        assertEquals("Seven", downloadedTitles(home.get()).get(0));
    }

    // Unchecking or a long press asks, then removes the chapter's files, caches and rows.
    @Test
    public void deletingAChaptersCacheAsksThenRemovesFilesCachesAndRows() throws Exception {
        serveSeven();
        ChapActivity screen = openSeven(AppStart.startApp());
        Chap chap = chapter(screen, "Chap 1");
        row(screen, "Chap 1").findViewById(R.id.download_btn).performClick();
        AppStart.settle();
        List<Image> pages = new ImageStore(app).getImages(chap.getId());
        ImageLoader loader = ImageLoader.getInstance();
        for (Image page : pages) {
            writePng(page.getOffLink());
            loader.getMemoryCache().put(page.getLink() + "_100x100", Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565));
            loader.getDiskCache().save(page.getLink(), new ByteArrayInputStream(LocalServer.png(8, 8)), null);
            new ImageDiskCache(app).put(page.getLink(), response(page.getLink()));
        }

        row(screen, "Chap 1").findViewById(R.id.download_btn).performClick();
        AlertDialog ask = dialog();
        assertEquals(app.getString(R.string.delete_cache), shadowOf(ask).getMessage().toString());
        answer(ask, DialogInterface.BUTTON_POSITIVE);
        AppStart.settle();

        for (Image page : pages) {
            assertFalse(new File(page.getOffLink()).exists());
            assertFalse(loader.getMemoryCache().keys().contains(page.getLink() + "_100x100"));
            assertNull(loader.getDiskCache().get(page.getLink()));
            assertFalse(new ImageDiskCache(app).contains(page.getLink()));
        }
        assertEquals(0, new ImageStore(app).getImages(chap.getId()).size());
        assertEquals(0, new SqlChapterStore(app).listDownloadedChaps().size());
        assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());

        // A long press on a chapter with no pages stored: nothing to delete.
        row(screen, "Chap 1").findViewById(R.id.item_row).performLongClick();
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.no_cache), ShadowToast.getTextOfLatestToast());

        // Downloaded again, then deleted while the disk cache cannot open (a file stands where
        // its folder goes): the rest is still removed.
        row(screen, "Chap 1").findViewById(R.id.download_btn).performClick();
        AppStart.settle();
        File cache = new File(app.getExternalCacheDir(), "image_disk_cache");
        // The files are deleted first because File.delete fails on a folder that is not empty; the
        // && makes the assertion fail if either step fails.
        for (File file : cache.listFiles()) {
            file.delete();
        }
        assertTrue(cache.delete() && cache.createNewFile());
        row(screen, "Chap 1").findViewById(R.id.download_btn).performClick();
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new ImageStore(app).getImages(chap.getId()).size());
        assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
    }

    // Each manga with a downloaded chapter once; a long press and the menu delete.
    @Test
    public void downloadedTabListsEachMangaOnceAndDeletesAfterAsking() throws Exception {
        // Three mangas are saved but only two have downloaded chapters, One with two of them, so
        // the tab must list two cards with each title once.
        Manga one = saveManga("One");
        Manga two = saveManga("Two");
        saveManga("Three");
        Chap first = downloaded(one, "One 1", true);
        downloaded(one, "One 2", true);
        downloaded(two, "Two 1", true);
        Activity main = AppStart.startApp();

        List<String> titles = downloadedTitles(main);
        assertEquals(2, titles.size());
        assertTrue(titles.contains("One") && titles.contains("Two"));

        cardOf(main, "One").performLongClick();
        AlertDialog ask = dialog();
        assertEquals(app.getString(R.string.delete_manga), shadowOf(ask).getMessage().toString());
        answer(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, downloadedTitles(main).size());
        // Download folders are named by manga id, so deleting One removes its folder and leaves
        // Two's.
        assertFalse(new File(app.getExternalFilesDir("Download"), "" + one.getId()).exists());
        assertTrue(new File(app.getExternalFilesDir("Download"), "" + two.getId()).exists());
        // Its pages lose their rows too, or a new download of the chapter would queue nothing.
        assertEquals(0, new ImageStore(app).getImages(first.getId()).size());

        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // Delete all, from the toolbar menu, must empty the grid, the downloaded rows and the
        // Download folder, and show the empty view.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_delete_all, 0));
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, downloadedTitles(main).size());
        assertEquals(0, new SqlChapterStore(app).listDownloadedChaps().size());
        assertEquals(0, app.getExternalFilesDir("Download").list().length);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_downloaded_view).getVisibility());
    }

    // A downloaded manga's chapters; read from the files, deleted one by one or all.
    @Test
    public void downloadedChaptersOpenOfflineAndFollowEachDelete() throws Exception {
        Manga one = saveManga("One");
        downloaded(one, "One 1", true);
        downloaded(one, "One 2", false);
        Chap third = downloaded(one, "One 3", true);
        Activity main = AppStart.startApp();
        downloadedTitles(main);
        cardOf(main, "One").performClick();
        DownloadedChapActivity chapters = AppStart.startActivity(shadowOf(main).getNextStartedActivity());
        ListView list = chapters.findViewById(R.id.list_chap_downloaded);
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(list.getChildAt(0), 0, 0);
        AppStart.settle();
        Intent read = shadowOf(chapters).getNextStartedActivity();
        assertEquals(third.getId(), read.getLongExtra("ChapId", -1));
        CoreActivityV2 reader = AppStart.startActivity(read);
        ViewPager pager = reader.findViewById(R.id.core_pager);
        // Every page holder has its retry and progress views gone, because each page loads from
        // its file while its link points at the closed port.
        assertTrue(pager.getChildCount() > 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertEquals(View.GONE, pager.getChildAt(i).findViewById(R.id.page_retry).getVisibility());
            assertEquals(View.GONE, pager.getChildAt(i).findViewById(R.id.page_progress).getVisibility());
        }

        // The long click is invoked through the list's listener. Deleting row 0 leaves one row and
        // removes One 3's page rows.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, new ImageStore(app).getImages(third.getId()).size());

        assertTrue(shadowOf(chapters).clickMenuItem(R.id.action_delete_all));
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        // Deleting all chapters removes One's folder as well.
        assertFalse(new File(app.getExternalFilesDir("Download"), "" + one.getId()).exists());
    }

    /** The config turns downloads on and brings Seven, whose Chap 1 has two pages. */
    private void serveSeven() throws Exception {
        // The chapter pages are bare img tags, so Chap 1 has two pages and Chap 2 one. c1 and c2
        // are absolute addresses used as hrefs.
        String c1 = server.put("/mangak.info/seven/1", "<img src='/seven/1/a.jpg'><p><img src='/seven/1/b.jpg'>");
        String c2 = server.put("/mangak.info/seven/2", "<img src='/seven/2/a.jpg'>");
        String link = server.put("/mangak.info/seven", "<div class='chapter-list'>"
                + "<div class='row'><span><a title='Chap 2' href='" + c2 + "'>2</a></span><span>02/01/2017</span></div>"
                + "<div class='row'><span><a title='Chap 1' href='" + c1 + "'>1</a></span><span>01/01/2017</span></div>"
                + "</div>");
        server.put("/config.json", "{\"download enable\": true, \"DataVersion\": 1}");
        // Both catalogue entries get id 1 from mangaJson and share Seven's link.
        server.put("/data.json", "{\"data\": [" + mangaJson("Seven", link) + "," + mangaJson("Eight", link) + "]}");
    }

    /** A tap on Seven in the library; the service it starts brings the chapters. */
    private ChapActivity openSeven(Activity main) {
        // The tap goes to re_cv inside the library row whose person_name shows Seven.
        child(main.findViewById(R.id.rv_lib), R.id.person_name, "Seven").findViewById(R.id.re_cv).performClick();
        ChapActivity screen = AppStart.startActivity(shadowOf(main).getNextStartedActivity());
        // The service started with the chapter screen is run by hand, so its chapters are stored
        // before any row is read. The pager then moves to page 1 before rows are read from
        // rv_listchap.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        AppStart.runService(service);
        ((ViewPager) screen.findViewById(R.id.chap_pager)).setCurrentItem(1);
        AppStart.settle();
        return screen;
    }

    private static View row(ChapActivity screen, String title) {
        return child(screen.findViewById(R.id.rv_listchap), R.id.tvChap, title);
    }

    /** The row of a list whose text view {@code textId} shows {@code title}. */
    private static View child(ViewGroup list, int textId, String title) {
        // getChildCount counts only the children laid out, so a row off screen is reported as not
        // listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not listed");
    }

    private Chap chapter(ChapActivity screen, String title) {
        // Searches the stored chapters of the manga id the screen was started with, using link
        // type 0.
        for (Chap chap : new SqlChapterStore(app).getChaps(screen.getIntent().getLongExtra(Utils.mangaIdKey, -1), 0)) {
            if (chap.getTitleChap().equals(title)) {
                return chap;
            }
        }
        throw new AssertionError(title + " not stored");
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog's buttons post their click to the main looper. */
    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> downloadedTitles(Activity main) {
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(4);
        AppStart.settle();
        RecyclerView grid = main.findViewById(R.id.rv_downloaded);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title_manga)).getText().toString());
        }
        return titles;
    }

    private static View cardOf(Activity main, String title) {
        return child(main.findViewById(R.id.rv_downloaded), R.id.title_manga, title);
    }

    private Manga saveManga(String title) throws Exception {
        // The link names a path on the server, but these tests put no page there.
        Manga manga = new Manga(mangaJson(title, server.url("/mangak.info/" + title)));
        new MangaStore(app).saveMangas(new ArrayList<>(Collections.singletonList(manga)));
        return manga;
    }

    private static JSONObject mangaJson(String title, String link) throws Exception {
        // Every manga gets id 1 in its JSON, and both backup links and the image path are empty.
        return new JSONObject().put("id", "1").put("name", title).put("language", "en").put("link", link)
                .put("link du phong 1", "").put("link du phong 2", "").put("img path", "").put("top", "0");
    }

    /** A chapter with two pages; when downloaded, the downloader has queued them and the files are there. */
    private Chap downloaded(Manga manga, String title, boolean isDownloaded) throws Exception {
        // The chapter link is on the local server but is never served, and its pages point at
        // NO_HOST.
        Chap chap = new Chap(0, manga.getId(), manga.getLinkType(), title, server.url("/mangak.info/" + title),
                false, "01/01/2017");
        new SqlChapterStore(app).saveChaps(new ArrayList<>(Collections.singletonList(chap)));
        if (isDownloaded) {
            // Only chapters passed true are marked downloaded and get page rows and files; the
            // rest are stored as plain chapters.
            new SqlChapterStore(app).updateChapColumn(chap, "downloaded", 1);
            ArrayList<Image> pages = new ArrayList<>();
            for (int i = 1; i <= 2; i++) {
                pages.add(new Image(0, manga.getId(), chap.getId(), NO_HOST + "/" + title + "/" + i + ".png"));
            }
            new ImageStore(app).saveImages(pages);
            // After ImageDownloader.setImages, each page's offline path is read so that writePng
            // can put a PNG there.
            new ImageDownloader(app).setImages(pages);
            for (Image page : pages) {
                writePng(page.getOffLink());
            }
        }
        return chap;
    }

    private static void writePng(String path) throws Exception {
        // The manga and chapter folders are created first, since FileOutputStream does not create
        // missing parents.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(LocalServer.png(8, 8));
        }
    }

    private static Response response(String link) throws Exception {
        // A 200 response whose body is an 8 by 8 PNG, used to store an ImageDiskCache entry under
        // the page's link.
        return new Response.Builder().request(new Request.Builder().url(link).build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(null, LocalServer.png(8, 8))).build();
    }
}
