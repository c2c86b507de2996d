/*
 * Drives the main screen against a per-test LocalServer serving the config and data files. Each
 * test seeds the MangaStore, serves files, and calls start, which waits for the update check's
 * AsyncTasks. It then acts through the screen's tabs, menu, search and pull to refresh. titles
 * reads adapters' mangas lists by reflection, badged and cell read the cells on screen, and pull
 * fires the library's refresh listener and waits for the feed check, so server.requests shows what
 * the app fetched.
 */
package com.obvelor.mangaz;

import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obvelor.mangaz.Utils.Constants;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.control.activity.main.MainHomeActivity;
import com.obvelor.mangaz.control.fragment.FavoriteFragment;
import com.obvelor.mangaz.control.fragment.LibraryFragment;
import com.obvelor.mangaz.control.fragment.RecentFragment;
import com.obvelor.mangaz.control.fragment.TopFragment;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.object.Manga;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.obvelor.mangaz.AppStart.settle;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server. Both addresses are set after the app's start has pointed
        // them at a closed port, and paths left unserved answer 404.
        server = new LocalServer();
        Constants.appConfigJsonUrl = server.url("/manga_config.json");
        Constants.mangaDataJsonUrl = server.url("/data_official.json");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void feedUpdateStoresNewMangaBadgesThemAndFillsTop() throws Exception {
        // Two entries are already stored, so three of the five served are new.
        save(entries(2, "en"));
        // Config version 1 with English top ids 4 and 2; the Vietnamese top id is unused while
        // English is chosen.
        server.put("/manga_config.json", config(1, "1", "4,2"));
        server.put("/data_official.json", data(entries(5, "en")));

        MainHomeActivity screen = start();

        assertEquals(5, new MangaStore(screen).countMangas());
        // The toast counts the rows added: 5 served minus 2 stored gives 3.
        assertEquals("Updated 3 new comics", ShadowToast.getTextOfLatestToast());
        RecyclerView library = list(screen, LibraryFragment.class, R.id.rv_lib);
        assertEquals(5, library.getAdapter().getItemCount());
        // Only the three new rows carry the badge, in the default newest-first order.
        assertEquals(Arrays.asList("Manga 5", "Manga 4", "Manga 3"), badged(library));
        // Top keeps the config's order, 4 before 2, not the library's order.
        assertEquals(Arrays.asList("Manga 4", "Manga 2"), top(screen));

        // The same version again: the config is read, the data file is not, nothing is added
        int toasts = ShadowToast.shownToastCount();
        int asked = server.requests.get();
        pull(screen);
        assertEquals(asked + 1, server.requests.get());
        assertEquals(5, new MangaStore(screen).countMangas());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void shortFeedOnEmptyStoreTellsOfMaintenanceAndNoAnswerIsServerUnavailable() throws Exception {
        // Nothing is served yet, so both files answer 404 and the start reports the server as
        // unreachable.
        MainHomeActivity screen = start();
        assertEquals("Cannot reach the server. Please check your connection.", ShadowToast.getTextOfLatestToast());

        // A data file of one entry (zero or one) on the empty store
        server.put("/manga_config.json", config(1, "1", "1"));
        server.put("/data_official.json", data(entries(1, "en")));
        pull(screen);
        // The single entry is still stored, but a feed this short brings the maintenance message
        // instead of an update count.
        assertEquals(1, new MangaStore(screen).countMangas());
        assertEquals("Server is being maintained. Please try again after 15 minutes",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void libraryPagesByThirtySortsByTitleAndRefreshesFromTheFeed() throws Exception {
        save(entries(35, "en"));
        MainHomeActivity screen = start();
        RecyclerView library = list(screen, LibraryFragment.class, R.id.rv_lib);
        // The first page holds 30 mangas plus one footer item, 31 in all, with the footer at
        // position 30 as view type 1. The newest, Manga 35, comes first.
        assertEquals(31, library.getAdapter().getItemCount());
        assertEquals(1, library.getAdapter().getItemViewType(30)); // the loading footer
        assertEquals("Manga 35", titles(library.getAdapter()).get(0));

        // Scrolled on while the next page is read but not yet shown: that page comes once
        library.scrollBy(0, 100000);
        // The sleep leaves the next page's read running off the main thread, and the small scroll
        // back fires the scroll listener again before settle delivers the page.
        Thread.sleep(500);
        library.scrollBy(0, -10);
        settle();
        // 35 is 30 plus 5; had the page been added twice, the count would be 40.
        scrollToEnd(library);
        assertEquals(35, library.getAdapter().getItemCount()); // and no footer

        // The sort item toggles. The first click sorts A to Z by text, so Manga 10 and 11 come
        // before Manga 2; the second click returns to newest first.
        shadowOf(screen).clickMenuItem(R.id.action_sort);
        settle();
        assertEquals("A to Z", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Manga 1", "Manga 10", "Manga 11"), titles(library.getAdapter()).subList(0, 3));
        shadowOf(screen).clickMenuItem(R.id.action_sort);
        settle();
        assertEquals("Manga 35", titles(library.getAdapter()).get(0));

        // Back at the top a pull asks the feed again: a newer version's manga come in first, badged
        library.scrollToPosition(0);
        // 36 entries with the last one renamed, served with data version 2 so the pull reads the
        // data file again.
        List<JSONObject> feed = entries(36, "en");
        feed.get(35).put("name", "Fresh One");
        server.put("/manga_config.json", config(2, "1", "1"));
        server.put("/data_official.json", data(feed));
        pull(screen);
        // Only the one new row is badged, and it leads the list.
        assertEquals(Arrays.asList("Fresh One"), badged(library));
        assertEquals("Fresh One", titles(library.getAdapter()).get(0));
        // The spinner that pull turned on is turned off once the update is done.
        assertFalse(((SwipeRefreshLayout) fragment(screen, LibraryFragment.class).getView()
                .findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    @Test
    public void searchIgnoresAccentsShowsEmptyViewAndFilterByType() throws Exception {
        List<JSONObject> rows = entries(34, "en");
        // Id 35 has an accented title and type Romance, so the Action filter below leaves it out.
        rows.add(entry(35, "Truy\u1ec7n \u0110\u1eb9p", "en", "Romance"));
        save(rows);
        MainHomeActivity screen = start();
        RecyclerView library = list(screen, LibraryFragment.class, R.id.rv_lib);
        View empty = screen.findViewById(R.id.tv_main_empty);

        // The query has no accents or capitals, yet it finds the accented title, so matching folds
        // both, including Đ to d.
        search(screen, "truyen dep");
        assertEquals(Arrays.asList("Truy\u1ec7n \u0110\u1eb9p"), titles(library.getAdapter()));
        search(screen, "nothing like it");
        assertEquals(0, library.getAdapter().getItemCount());
        // A query with no match empties the list and shows the main empty view.
        assertEquals(View.VISIBLE, empty.getVisibility());
        search(screen, "");
        // Clearing the query restores the first page of thirty and hides the empty view with GONE.
        assertEquals(30, titles(library.getAdapter()).size());
        assertEquals(View.GONE, empty.getVisibility());

        shadowOf(screen).clickMenuItem(R.id.action_filter);
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, types.getCount()); // All, Action, Comedy, Romance
        assertEquals("Action", types.getItemAtPosition(1));
        // Position 1 picks Action, which every even id from 2 to 34 carries and no other row does.
        shadowOf(types).performItemClick(1);
        settle();
        // Scrolled through, the filtered list stays filtered
        scrollToEnd(library);
        // 17 is the number of even ids up to 34, listed newest first from Manga 34 down to Manga
        // 2.
        assertEquals(17, titles(library.getAdapter()).size());
        assertEquals("Manga 34", titles(library.getAdapter()).get(0));
        assertEquals("Manga 2", titles(library.getAdapter()).get(16));

        shadowOf(screen).clickMenuItem(R.id.action_filter);
        // Position 0 is All, which brings back all 35 rows.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        settle();
        assertEquals(35, titles(library.getAdapter()).size());
    }

    @Test
    public void favouriteCheckboxStoresItListsItSearchesItAndReloadsTheOtherTabs() throws Exception {
        save(entries(3, "en"));
        MainHomeActivity screen = start();
        RecyclerView library = list(screen, LibraryFragment.class, R.id.rv_lib);
        RecyclerView favorites = list(screen, FavoriteFragment.class, R.id.rv_favorite);

        // Ticking in the Library writes the flag to the store and adds the row to the Favourites
        // tab at once.
        cell(library, "Manga 2").findViewById(R.id.btn_favorite).performClick();
        settle();
        assertTrue(new MangaStore(screen).getManga(2).isFavorite());
        assertEquals(Arrays.asList("Manga 2"), titles(favorites.getAdapter()));

        ((ViewPager) screen.findViewById(R.id.main_pager)).setCurrentItem(1);
        settle();
        // With the Favourites tab, page 1, current, search filters that tab. Manga 3 is not a
        // favourite, so nothing matches, and the second query shows matching ignores case.
        search(screen, "manga 3");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_main_empty).getVisibility());
        search(screen, "MANGA 2");
        assertEquals(Arrays.asList("Manga 2"), titles(favorites.getAdapter()));

        // Unticked on the Favourites tab: the store and the Library follow
        cell(favorites, "Manga 2").findViewById(R.id.btn_favorite).performClick();
        settle();
        assertFalse(new MangaStore(screen).getManga(2).isFavorite());
        // The Library's checkbox for the same row is cleared too, so a change on one tab reloads
        // the other.
        assertFalse(((CompoundButton) cell(library, "Manga 2").findViewById(R.id.btn_favorite)).isChecked());
    }

    @Test
    public void mangaOpenedForReadingIsListedOnRecentAndALongPressRemovesIt() throws Exception {
        save(entries(3, "en"));
        MainHomeActivity screen = start();
        RecyclerView recent = list(screen, RecentFragment.class, R.id.rv_recent);

        // Opened from the Library; the manga screen marks it read as its chapter list does
        cell(list(screen, LibraryFragment.class, R.id.rv_lib), "Manga 3").findViewById(R.id.re_cv).performClick();
        // The tap starts ChapActivity with the manga id under mangaIdKey; that screen is not run
        // here.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChapActivity.class.getName(), opened.getComponent().getClassName());
        Manga read = new MangaStore(screen).getManga(opened.getLongExtra(Utils.mangaIdKey, -1));
        read.setRecent(true);
        new MangaStore(screen).updateManga(read);
        // Pause, stop, restart, start and resume replay a return from the manga screen, after
        // which the Recent tab shows the row marked in the store.
        Instrumentation back = InstrumentationRegistry.getInstrumentation();
        back.callActivityOnPause(screen);
        back.callActivityOnStop(screen);
        back.callActivityOnRestart(screen);
        back.callActivityOnStart(screen);
        back.callActivityOnResume(screen);
        settle();
        assertEquals(Arrays.asList("Manga 3"), titles(recent.getAdapter()));

        ((ViewPager) screen.findViewById(R.id.main_pager)).setCurrentItem(2);
        settle();
        // A long press on a Recent cell asks for confirmation. The positive button clears the
        // recent flag in the store, empties the tab and shows the Deleted toast.
        cell(recent, "Manga 3").findViewById(R.id.re_cv).performLongClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, recent.getAdapter().getItemCount());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new MangaStore(screen).getManga(3).isRecent());
    }

    @Test
    public void topPagerShowsTheConfigIdsWithIndicatorAndATapOpensTheMangaScreen() throws Exception {
        save(entries(4, "en"));
        // Version 0 config with English top ids 3, 99 and 1; no manga 99 is stored.
        server.put("/manga_config.json", config(0, "2", "3,99,1"));
        MainHomeActivity screen = start();
        ((ViewPager) screen.findViewById(R.id.main_pager)).setCurrentItem(3);
        // Page 3 of the main pager is the Top tab.
        settle();

        // Id 99 has no row and is skipped, which leaves 3 and 1 in config order.
        assertEquals(Arrays.asList("Manga 3", "Manga 1"), top(screen));
        View top = fragment(screen, TopFragment.class).getView();
        View indicator = top.findViewById(R.id.indicator);
        // The page indicator must be both shown and laid out with a height.
        assertTrue(indicator.isShown() && indicator.getHeight() > 0);
        ((ViewPager) top.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.imgThumbnail).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChapActivity.class.getName(), opened.getComponent().getClassName());
        // The first page's thumbnail opens the manga screen for id 3, the first top id that
        // exists.
        assertEquals(3, opened.getLongExtra(Utils.mangaIdKey, -1));
    }

    @Test
    public void englishUntilVietnameseIsChosenThenListsAndTopFollowTheChoice() throws Exception {
        List<JSONObject> rows = entries(3, "en");
        rows.add(entry(4, "Truyen A", "vi", "Action"));
        rows.add(entry(5, "Truyen B", "vi", "Action"));
        save(rows);
        // English rows 1 to 3 and Vietnamese rows 4 and 5; the config's Vietnamese top id is 4 and
        // its English one is 1.
        server.put("/manga_config.json", config(0, "4", "1"));
        MainHomeActivity screen = start();
        SharedPreferences prefs = screen.getSharedPreferences(Utils.appPreferenceName, Context.MODE_PRIVATE);
        // No choice was stored before, yet the start saves index 2. That is English, which sits at
        // dialog position 1, so the stored index is the position plus one.
        assertEquals(2, prefs.getInt(Utils.languagePrefIndexKey, -1));
        RecyclerView library = list(screen, LibraryFragment.class, R.id.rv_lib);
        // English rows only, newest first.
        assertEquals(Arrays.asList("Manga 3", "Manga 2", "Manga 1"), titles(library.getAdapter()));
        assertEquals(Arrays.asList("Manga 1"), top(screen));

        shadowOf(screen).clickMenuItem(R.id.action_language);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("English", choose.getListView().getItemAtPosition(1));
        shadowOf(choose.getListView()).performItemClick(0);
        settle();
        // Choosing position 0 stores index 1 and switches both the library and Top to the
        // Vietnamese rows, with Top now using id 4.
        assertEquals(1, prefs.getInt(Utils.languagePrefIndexKey, -1));
        assertEquals(Arrays.asList("Truyen B", "Truyen A"), titles(library.getAdapter()));
        assertEquals(Arrays.asList("Truyen A"), top(screen));
        rows.add(entry(6, "Truyen C", "vi", "Action"));
        server.put("/manga_config.json", config(1, "4", "1"));
        server.put("/data_official.json", data(rows));
        // A sixth Vietnamese row is served with a newer data version; the pull adds it, and the
        // toast counts one.
        pull(screen);
        assertEquals("Updated 1 new comics", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Truyen C"), badged(library));

        // The next start keeps the choice
        MainHomeActivity again = start();
        // start builds a new main screen in the same app, which reads the saved index again.
        assertEquals(Arrays.asList("Truyen C", "Truyen B", "Truyen A"), titles(list(again, LibraryFragment.class, R.id.rv_lib).getAdapter()));
        assertEquals(Arrays.asList("Truyen A"), top(again));
    }

    // ---- helpers ----

    /** The titles an adapter holds, in order (the loading footer left out). */
    private static List<String> titles(Object adapter) throws Exception {
        // Reads the adapter's private mangas field by reflection, so it works for any adapter that
        // keeps its rows under that name, pager adapters included. Null slots, such as the loading
        // footer, are skipped.
        Field field = adapter.getClass().getDeclaredField("mangas");
        field.setAccessible(true);
        List<String> titles = new ArrayList<>();
        for (Object manga : (List<?>) field.get(adapter)) {
            if (manga != null) {
                titles.add(((Manga) manga).getTitle());
            }
        }
        return titles;
    }

    /** The titles of the cells on screen that show the "new" badge. */
    private static List<String> badged(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Looks only at cells laid out as children, so rows scrolled away are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.new_ic).getVisibility() == View.VISIBLE) {
                titles.add(((TextView) list.getChildAt(i).findViewById(R.id.person_name)).getText().toString());
            }
        }
        return titles;
    }

    private static List<String> top(MainHomeActivity screen) throws Exception {
        // The Top tab's pager adapter also keeps its rows in a mangas field.
        return titles(((ViewPager) fragment(screen, TopFragment.class).getView().findViewById(R.id.pager)).getAdapter());
    }

    /** A user's pull down on the library: the spinner shows and the layout calls its listener. */
    private static void pull(MainHomeActivity screen) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) fragment(screen, LibraryFragment.class)
                .getView().findViewById(R.id.swipeRefreshLayout);
        // Turning refreshing on first matches a real pull, and lets a test check that the update
        // turns it off again.
        layout.setRefreshing(true);
        // mListener is SwipeRefreshLayout's private field holding the listener the fragment
        // registered; calling it directly skips the touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle(); // the layout's one-second delay
        // Then waits for the feed check's AsyncTasks, since the refresh starts them.
        settleTasks();
    }

    /** The cell on screen that shows this title. */
    private static View cell(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.person_name);
            // Cells without a person_name view are passed over.
            if (name != null && name.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no cell " + title);
    }

    private static void scrollToEnd(RecyclerView list) {
        // A scroll far past any list length reaches the end, and settle lets a page load triggered
        // by that scroll reach the adapter.
        list.scrollBy(0, 100000);
        settle();
    }

    private static void search(MainHomeActivity screen, String query) {
        Toolbar toolbar = screen.findViewById(R.id.main_toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        // The search view exists only once its menu item is expanded. setQuery with submit set to
        // false filters on the text change alone.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
        settle();
    }

    private static MainHomeActivity start() {
        MainHomeActivity screen = (MainHomeActivity) AppStart.startApp();
        // The update check launched by the app's start runs as AsyncTasks and is waited for before
        // the screen is returned.
        settleTasks();
        return screen;
    }

    /** Settles until the app's AsyncTasks (the update check) are done, however slow the machine. */
    private static void settleTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // At most 50 settle rounds while any pool thread is busy, so a stuck task ends the wait
        // instead of hanging the run.
        for (int i = 0; i < 50 && pool.getActiveCount() > 0; i++) {
            settle();
        }
        // One more settle delivers what the last task posted to the main thread, such as its
        // onPostExecute.
        settle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(MainHomeActivity screen, Class<T> type) {
        // Returns the first fragment of the type among those the manager holds, and throws if
        // there is none.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(MainHomeActivity screen, Class<? extends Fragment> type, int id) {
        return (RecyclerView) fragment(screen, type).getView().findViewById(id);
    }

    private static List<JSONObject> entries(int count, String language) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // Ids run from 1 to count. Even ids are Action and odd ones are Romance,Comedy, so
            // entries(34, ...) has 17 Action rows and the types Action, Comedy and Romance.
            list.add(entry(i, "Manga " + i, language, i % 2 == 0 ? "Action" : "Romance,Comedy"));
        }
        return list;
    }

    private static JSONObject entry(int id, String name, String language, String type) throws Exception {
        // Carries every key a feed entry has, with id and top as strings. Links point at a closed
        // port, so nothing is fetched from them.
        return new JSONObject().put("id", String.valueOf(id)).put("name", name)
                .put("language", language).put("link", "http://127.0.0.1:9/blogtruyen.com/m" + id)
                .put("link du phong 1", "").put("link du phong 2", "").put("img path", "")
                .put("top", "0").put("notice", "").put("author", "A" + id).put("type", type);
    }

    private static void save(List<JSONObject> list) {
        ArrayList<Manga> mangas = new ArrayList<>();
        for (JSONObject o : list) {
            mangas.add(new Manga(o));
        }
        // Saved through the application context before start, so the rows exist when the screen
        // first loads.
        new MangaStore(RuntimeEnvironment.getApplication()).saveMangas(mangas);
    }

    private static String data(List<JSONObject> list) throws Exception {
        // Wraps the entries as the data array of the feed file.
        return new JSONObject().put("data", new JSONArray(list)).toString();
    }

    private static String config(int version, String topVn, String topEn) throws Exception {
        // The keys come from Utils, the same ones the app reads. The top lists are comma-separated
        // id strings, such as "3,99,1".
        return new JSONObject().put(Utils.dataVersionKey, version).put(Utils.topVnKey, topVn)
                .put(Utils.topEnKey, topEn).toString();
    }
}
