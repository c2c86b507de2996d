/*
 * Hosts the home tabs in a ViewPager. It stores the default language before the lists load, starts
 * AppConfig's update check and schedules the alarm from SampleAlarmReceiver. The menu's search,
 * sort, filter and language actions, and AppConfig's onUpdateFinished callback, all reach the tab
 * fragments through references captured in HomePagerAdapter.instantiateItem. Each call is skipped
 * unless isCreated finds the fragment's view. Sort and language choices are written to shared
 * preferences first, and reloadLists then asks the library, favorite and recent lists to refresh.
 */
package com.obvelor.mangaz.control.activity.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.downloadservice.SampleAlarmReceiver;
import com.obvelor.mangaz.control.fragment.DownloadedFragment;
import com.obvelor.mangaz.control.fragment.FavoriteFragment;
import com.obvelor.mangaz.control.fragment.InfoFragment;
import com.obvelor.mangaz.control.fragment.LibraryFragment;
import com.obvelor.mangaz.control.fragment.RecentFragment;
import com.obvelor.mangaz.control.fragment.TopFragment;
import com.obvelor.mangaz.control.manager.AppConfig;
import com.obvelor.mangaz.control.manager.UpdateListener;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.object.Manga;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Main screen: the library, favorite, recent, top, downloaded and info lists in tabs, with search,
 * sort, type filter and language in the toolbar menu. Runs AppConfig's update check at start.
 */
public class MainHomeActivity extends AppCompatActivity implements UpdateListener {

    // Tab positions, in the order the pager shows them
    private static final int TAB_LIBRARY = 0;
    private static final int TAB_FAVORITE = 1;
    private static final int TAB_RECENT = 2;
    private static final int TAB_TOP = 3;
    /**
     * The info tab, the sixth title, has no constant; getItem's default case builds it.
     */
    private static final int TAB_DOWNLOADED = 4;
    /**
     * The array's length is the tab count, and both getCount and the offscreen limit derive from
     * it. A new title therefore adds a tab that getItem must also handle.
     */
    private final int[] tabTitles = {R.string.tab_library, R.string.tab_favorite, R.string.tab_recent,
            R.string.tab_top, R.string.tab_downloaded, R.string.info};
    /**
     * The type keyword MangaStore.searchMangasByType reads as "every type".
     */
    private final String allTypes = "All";

    /**
     * App-wide preferences that hold the language code, the sort type and the top list ids used
     * here.
     */
    private SharedPreferences preferences;
    private ViewPager pager;
    private TextView emptyView;
    // Set in instantiateItem, so they are the instances the pager really shows
    private LibraryFragment libraryFragment;
    private FavoriteFragment favoriteFragment;
    private RecentFragment recentFragment;
    private TopFragment topFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(Utils.appPreferenceName, Context.MODE_PRIVATE);
        // English until the user picks a language. Stored before the lists read it.
        if (!preferences.contains(Utils.languagePrefIndexKey)) {
            preferences.edit().putInt(Utils.languagePrefIndexKey, Utils.LanguageType.EN.getCode()).apply();
        }
        setContentView(R.layout.activity_main_home);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        emptyView = findViewById(R.id.tv_main_empty);

        pager = findViewById(R.id.main_pager);
        // Every tab stays alive, so the menu actions always reach a created list.
        pager.setOffscreenPageLimit(tabTitles.length - 1);
        pager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A search's empty notice belongs to the tab it was made on, so it is hidden on
                // every tab change.
                setEmptyViewVisibility(View.GONE);
            }
        });
        TabLayout tabs = findViewById(R.id.main_tabs);
        tabs.setupWithViewPager(pager);

        AppConfig appConfig = AppConfig.getInstance(this);
        // The listener is set before the check starts, so onUpdateFinished reaches this activity.
        appConfig.setListener(this);
        appConfig.checkForUpdates();
        // The favorites' check for new chapters, every two hours (rescheduling replaces it)
        new SampleAlarmReceiver().scheduleAlarm(this);
    }

    /**
     * Back from the manga screen, which marks a manga read and sets its favorite box without an
     * event: the recent and favorite lists read the store again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (isCreated(favoriteFragment)) {
            favoriteFragment.refreshFavorites("");
        }
        if (isCreated(recentFragment)) {
            recentFragment.refreshRecent("", 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The search box is the menu item's action view. Its listener sends both submitted and
        // typed text to search.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                // Returning false lets SearchView run its default submit handling; the search has
                // already run on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                // Returning true marks the text change as handled.
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort:
                toggleSort();
                return true;
            case R.id.action_filter:
                showFilterDialog();
                return true;
            case R.id.action_language:
                showLanguageDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Searches the list of the current tab. An empty query shows that whole list again.
     */
    private void search(String query) {
        // Only the library and favorite tabs search; on other tabs the query is ignored.
        int position = pager.getCurrentItem();
        if (position == TAB_LIBRARY && isCreated(libraryFragment)) {
            if (query.isEmpty()) {
                // The 0 means no row gets the new badge, in the same slot where onUpdateFinished
                // passes its count.
                libraryFragment.refreshLibrary("", 0);
                // Only an empty query hides the notice here.
                setEmptyViewVisibility(View.GONE);
            } else {
                libraryFragment.searchLibrary(query);
            }
        } else if (position == TAB_FAVORITE && isCreated(favoriteFragment)) {
            if (query.isEmpty()) {
                favoriteFragment.refreshFavorites("");
                setEmptyViewVisibility(View.GONE);
            } else {
                favoriteFragment.searchFavorites(query);
            }
        }
    }

    /**
     * Switches the library between newest first (1, MangaRecyclerAdapter's default) and by title
     * (0).
     */
    private void toggleSort() {
        // A missing preference counts as 1, so the first toggle stores 0; after that, 1 becomes 0
        // and 0 becomes 1.
        int sortType = preferences.getInt(Utils.sortTypeKey, 1) == 1 ? 0 : 1;
        preferences.edit().putInt(Utils.sortTypeKey, sortType).apply();
        // The new value is stored first, and the lists are reloaded afterwards.
        reloadLists();
        Toast.makeText(this, sortType == 1 ? R.string.sort_newest : R.string.sort_title,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Offers "All" and every type stored for the current language; the choice filters the
     * library. A manga's type may list several, separated by commas.
     */
    private void showFilterDialog() {
        TreeSet<String> typeSet = new TreeSet<>();
        // With the "All" keyword the store returns every manga, whatever its type.
        for (Manga manga : new MangaStore(this).searchMangasByType(allTypes)) {
            if (manga.getType() == null) {
                continue;
            }
            // A type of "Action, Comedy" on one manga and "Comedy" on another adds Action and
            // Comedy once each, in sorted order because of the TreeSet.
            for (String type : manga.getType().split(",")) {
                if (!type.trim().isEmpty()) {
                    typeSet.add(type.trim());
                }
            }
        }
        final ArrayList<String> types = new ArrayList<>(typeSet);
        // The localized label goes to index 0, so which 0 maps to allTypes and any other which
        // picks types.get(which) directly.
        types.add(0, getString(R.string.filter_all));
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_filter)
                .setItems(types.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Switches to the library first, because the filter only applies there.
                        pager.setCurrentItem(TAB_LIBRARY);
                        if (isCreated(libraryFragment)) {
                            libraryFragment.filterLibrary(which == 0 ? allTypes : types.get(which));
                        }
                    }
                })
                .show();
    }

    /**
     * Stores the chosen LanguageType code, then reloads the lists and the top list for it.
     */
    private void showLanguageDialog() {
        // Positions match names: 0 is VI and 1 is EN.
        final Utils.LanguageType[] languages = {Utils.LanguageType.VI, Utils.LanguageType.EN};
        String[] names = {getString(R.string.language_vi), getString(R.string.language_en)};
        // A stored code other than VI's, or none at all, selects English.
        int current = preferences.getInt(Utils.languagePrefIndexKey, Utils.LanguageType.EN.getCode())
                == Utils.LanguageType.VI.getCode() ? 0 : 1;
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_language)
                .setSingleChoiceItems(names, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply updates the in-memory preferences at once, so any read after this
                        // line sees the new code.
                        preferences.edit().putInt(Utils.languagePrefIndexKey, languages[which].getCode()).apply();
                        dialog.dismiss();
                        reloadLists();
                        // The same top list ids and defaults TopFragment reads
                        if (isCreated(topFragment)) {
                            topFragment.refreshTop(languages[which] == Utils.LanguageType.VI
                                    ? preferences.getString(Utils.topVnKey, "1,2")
                                    : preferences.getString(Utils.topEnKey, "3"));
                        }
                    }
                })
                .show();
    }

    /**
     * Hides the notice and refreshes the three lists whose views exist; the top and downloaded
     * tabs are left alone.
     */
    private void reloadLists() {
        setEmptyViewVisibility(View.GONE);
        if (isCreated(libraryFragment)) {
            libraryFragment.refreshLibrary("", 0);
        }
        if (isCreated(favoriteFragment)) {
            favoriteFragment.refreshFavorites("");
        }
        if (isCreated(recentFragment)) {
            recentFragment.refreshRecent("", 0);
        }
    }

    /**
     * The fragments' calls need their views (and adapters) to exist.
     */
    private boolean isCreated(Fragment fragment) {
        // getView is null before onCreateView and after onDestroyView, so fragments not created
        // yet or already torn down are skipped.
        return fragment != null && fragment.getView() != null;
    }

    /**
     * Shows or hides the main screen's "nothing found" text, for a search in the library or
     * favorites.
     */
    public void setEmptyViewVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    /**
     * Called by LibraryFragment after a pull-to-refresh: asks the server for new manga too.
     */
    public void onLibraryRefreshed() {
        setEmptyViewVisibility(View.GONE);
        // The result comes back through onUpdateFinished.
        AppConfig.getInstance(this).checkForUpdates();
    }

    @Override
    public void onUpdateFinished(boolean newData, String listLanguage, boolean serverAvailable, int newManga) {
        // Without the server, no list is refreshed.
        if (!serverAvailable) {
            Toast.makeText(this, R.string.server_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        // AppConfig has toasted the count already. The first newManga rows get the "new" badge.
        if (newData && isCreated(libraryFragment)) {
            libraryFragment.refreshLibrary("", newManga);
        }
        if (isCreated(topFragment)) {
            // listLanguage goes to refreshTop exactly as AppConfig reports it.
            topFragment.refreshTop(listLanguage);
        }
    }

    private class HomePagerAdapter extends FragmentPagerAdapter {

        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when its FragmentManager has no fragment for
            // the position.
            switch (position) {
                case TAB_LIBRARY:
                    return new LibraryFragment();
                case TAB_FAVORITE:
                    return new FavoriteFragment();
                case TAB_RECENT:
                    return new RecentFragment();
                case TAB_TOP:
                    return new TopFragment();
                case TAB_DOWNLOADED:
                    return new DownloadedFragment();
                default: // the last tab
                    return new InfoFragment();
            }
        }

        /**
         * After a restart the pager hands back the restored fragments rather than getItem's, so
         * the references are taken here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super looks the fragment up in the FragmentManager and calls getItem only when it is
            // absent.
            Object fragment = super.instantiateItem(container, position);
            switch (position) {
                case TAB_LIBRARY:
                    libraryFragment = (LibraryFragment) fragment;
                    break;
                case TAB_FAVORITE:
                    favoriteFragment = (FavoriteFragment) fragment;
                    break;
                case TAB_RECENT:
                    recentFragment = (RecentFragment) fragment;
                    break;
                case TAB_TOP:
                    topFragment = (TopFragment) fragment;
                    // The downloaded and info tabs keep no reference, so no menu action reaches
                    // them.
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position indexes tabTitles in the same order as the tab constants.
            return getString(tabTitles[position]);
        }
    }
}
