/*
 * Feeds a three-tab pager with the manga's info, chapter list and comments. getItem gets each tab
 * through its fragment class's static getInstance, sets it up with the context, manga and related
 * values, and marks it retained. setChapCount, updateFragments and startReading forward to those
 * same getInstance results, so they reach the fragments that getItem configured only if
 * getInstance returns the same objects.
 */
package com.obvelor.mangaz.control.adapter;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.control.chaplist.ChapListFragment;
import com.obvelor.mangaz.control.chaplist.CommentsFragment;
import com.obvelor.mangaz.control.chaplist.InfoMangaFragment;
import com.obvelor.mangaz.model.object.Manga;

public class MangaPagerAdapter extends FragmentPagerAdapter {

    /**
     * Matches the three branches in getItem. A position outside 0 to 2 would get null from
     * getItem.
     */
    final int tabCount = 3;
    private Manga manga;
    private Context context;
    private AppBarLayout appBar;
    private int newChapCount;

    public MangaPagerAdapter(FragmentManager fm, Context context, Manga manga, AppBarLayout appBar, int newChapCount) {
        super(fm);

        this.context = context;
        this.manga = manga;
        this.appBar = appBar;
        this.newChapCount = newChapCount;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment tab = null;

        // FragmentPagerAdapter calls getItem only when its FragmentManager has no fragment for
        // that position yet, so this setup runs once per position.
        if (position == 0) {
            InfoMangaFragment frag = InfoMangaFragment.getInstance();
            tab = frag;

            frag.setup(context, manga);

            tab.setRetainInstance(true);

        } else if (position == 1) {
            ChapListFragment frag = ChapListFragment.getInstance();
            tab = frag;

            frag.init(context, manga, appBar, newChapCount);
            frag.setRetainInstance(true);

        } else if (position == 2) {
            CommentsFragment frag = CommentsFragment.getInstance();
            tab = frag;

            frag.setup(context, manga);

            tab.setRetainInstance(true);
        }

        return tab;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        String title = "";

        // Any position other than 0 or 1 gets the comments title.
        if (position == 0)
            title = context.getString(R.string.info);
        else if (position == 1)
            title = context.getString(R.string.chapter);
        else
            title = context.getString(R.string.comments);

        return title;
    }

    public void setChapCount(int chapCount) {
        // Only the info tab receives the chapter count.
        InfoMangaFragment.getInstance().setChapCount(chapCount);
    }

    /**
     * Passes the manga to the chapter list, info and comments fragments.
     */
    public void updateFragments(Manga manga, int newChapCount) {
        // Reaches the tabs through getInstance(), as getItem does. this.newChapCount is not
        // updated here, so a later getItem call still passes the constructor's value.
        ChapListFragment.getInstance().bindManga(manga, newChapCount);
        InfoMangaFragment.getInstance().setManga(manga);
        CommentsFragment.getInstance().setManga(manga);
    }

    public void startReading() {
        // Delegates to the chapter list tab, whose getInstance result is the one getItem set up
        // with init.
        ChapListFragment.getInstance().startReading();
    }
}
