/*
 * Builds the manga screen from the intent. It picks the Manga to show and hands it, together with
 * the app bar and the new-chapter count, to MangaPagerAdapter, then links the pager to the tabs.
 * The public methods forward to the toolbar or the adapter, so they need onCreate to have set both
 * first.
 */
package com.obvelor.mangaz.control.activity.list;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.adapter.MangaPagerAdapter;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.object.Manga;

/**
 * The manga screen: a toolbar holding the link spinner and the favorite box over the blurred
 * cover, and the info, chapter and comment tabs. The tabs reach the toolbar views by id.
 */
public class ChapActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private MangaPagerAdapter pagerAdapter;
    private Manga manga;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chap);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar ran on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The stored row is preferred, so favorite and link type are current; the Manga extra is
        // the fallback when the id is missing or not found.
        manga = (Manga) getIntent().getSerializableExtra(Utils.mangaKey);
        // -1 marks a missing id. If the Manga extra is missing as well, manga is still null when
        // it is handed to the adapter.
        long mangaId = getIntent().getLongExtra(Utils.mangaIdKey, -1);
        if (mangaId != -1) {
            Manga stored = new MangaStore(this).getManga(mangaId);
            if (stored != null) {
                manga = stored;
            }
        }
        // The notification's count of new chapters; the chapter list marks that many as new.
        int newChapNumber = getIntent().getIntExtra(Utils.newChapNumberKey, 0);

        AppBarLayout appBar = findViewById(R.id.chap_appbar);
        ViewPager viewPager = findViewById(R.id.chap_pager);
        pagerAdapter = new MangaPagerAdapter(getSupportFragmentManager(), this, manga, appBar,
                newChapNumber);
        // All three tabs stay alive, so the chapter list can start reading from the info tab.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabs = findViewById(R.id.chap_tabs);
        tabs.setupWithViewPager(viewPager);
    }

    public void setSubtitle(String subtitle) {
        toolbar.setSubtitle(subtitle);
    }

    /**
     * Shows the chapter count on the info tab.
     */
    public void setChapCount(int chapCount) {
        pagerAdapter.setChapCount(chapCount);
    }

    /**
     * Opens the chapter to read: the last one read, or the first one.
     */
    public void startReading() {
        pagerAdapter.startReading();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes, returning to whichever screen started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
