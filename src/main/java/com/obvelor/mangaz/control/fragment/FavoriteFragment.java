/*
 * Shows the favorites list (adapter list 1) in a three-column staggered grid with a fast scroller.
 * onCreateView builds the grid and a MangaRecyclerAdapter bound to list 1, with this fragment as
 * its VisibilityListener. refreshFavorites and searchFavorites then drive that same adapter. From
 * onStart to onStop the fragment is registered on the default EventBus, where an IndexedFlag
 * reload can arrive. Empty-state callbacks either toggle the fragment's own guide view or are
 * forwarded to the hosting MainHomeActivity.
 */
package com.obvelor.mangaz.control.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.control.activity.main.MainHomeActivity;
import com.obvelor.mangaz.control.adapter.MangaRecyclerAdapter;
import com.obvelor.mangaz.model.object.index.IndexedFlag;
import com.obvelor.mangaz.view.recyclefastscroll.RecyclerFastScroller;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoriteFragment extends Fragment implements MangaRecyclerAdapter.VisibilityListener {

    /**
     * Set in onAttach, or taken from getActivity in onCreateView if still null.
     * setEmptyViewVisibility casts it to MainHomeActivity, so that callback needs the host to be
     * that activity.
     */
    private Context context;
    private final String tag = "FAVORITE_FRAGMENT";
    private MangaRecyclerAdapter adapter;
    private LinearLayout guideView;
    private TextView noFavoriteText;
    private RecyclerFastScroller fastScroller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("THUC", "FAVORITE_FRAGMENT onCreateView");
        View rootView = inflater.inflate(R.layout.favorite_fragment, container, false);

        guideView = rootView.findViewById(R.id.guide_view);
        noFavoriteText = rootView.findViewById(R.id.tv_no_favor);
        // The guide view starts hidden, and only setEmptyVisibility changes it after this.
        guideView.setVisibility(View.GONE);

        RecyclerView rv = rootView.findViewById(R.id.rv_favorite);
        rv.setHasFixedSize(true);
        int numberColumn = 3;

        rv.setLayoutManager(new StaggeredGridLayoutManager(numberColumn, StaggeredGridLayoutManager.VERTICAL));
        if (context == null) {
            context = getActivity();
        }
        // The 1 selects the favorites list. It has to agree with the 1 used in refreshFavorites,
        // in searchFavorites and in the event filter below.
        adapter = new MangaRecyclerAdapter(context, 1, this);
        rv.setAdapter(adapter);
        fastScroller = rootView.findViewById(R.id.rv_fast_scroll);
        // Binds the fast scroller to the grid built above, after the adapter has been set on it.
        fastScroller.attachRecyclerView(rv);

        return rootView;
    }

    /**
     * The query is unused. This always reloads list 1, with no row marked as new.
     */
    public void refreshFavorites(String query) {
        Log.d("THUC", tag + " refresh");
        // The 0 passed as the second argument is the number of rows to mark as new.
        adapter.loadByMode(1, 0);
    }

    /**
     * Filters list 1 by the query through the adapter and then redraws all rows. Unlike
     * refreshFavorites, it calls notifyDataSetChanged here itself.
     */
    public void searchFavorites(String query) {
        adapter.searchManga(query, 1);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void setEmptyVisibility(int visibility) {
        guideView.setVisibility(visibility);
    }

    /**
     * Forwards to the host activity instead of changing a view in this fragment.
     */
    @Override
    public void setEmptyViewVisibility(int visibility) {
        ((MainHomeActivity) context).setEmptyViewVisibility(visibility);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits event delivery to the period
        // when the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    // Reload when a list other than the favorites has changed
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IndexedFlag event) {
        // Events for index 1 are skipped because they concern this list itself. With
        // ThreadMode.MAIN the handler runs on the main thread, which the list's views require.
        if (event.flag && event.index != 1) {
            refreshFavorites("");
        }
    }
}
