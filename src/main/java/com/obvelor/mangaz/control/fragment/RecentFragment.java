/*
 * Shows the recent list (adapter list 2) in a three-column staggered grid with a fast scroller.
 * onCreateView builds the grid and a MangaRecyclerAdapter bound to list 2, with this fragment as
 * its VisibilityListener. refreshRecent reloads that list along with a count of rows to flag as
 * new. setEmptyVisibility toggles the fragment's own empty text. From onStart to onStop the
 * fragment is on the default EventBus, so IndexedFlag changes can reach it.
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
import android.widget.TextView;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.control.adapter.MangaRecyclerAdapter;
import com.obvelor.mangaz.model.object.index.IndexedFlag;
import com.obvelor.mangaz.view.recyclefastscroll.RecyclerFastScroller;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecentFragment extends Fragment implements MangaRecyclerAdapter.VisibilityListener{

    /**
     * Set in onAttach, or taken from getActivity in onCreateView if still null.
     */
    private Context context;
    private final String tag = "RECENT_FRAGMENT";
    private MangaRecyclerAdapter adapter;
    private TextView emptyText;
    private View rootView;
    private RecyclerFastScroller fastScroller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("THUC", "RECENT_FRAGMENT onCreateView");
        rootView = inflater.inflate(R.layout.recent_fragment, container, false);
        emptyText = rootView.findViewById(R.id.tv_no_recent);
        // Hidden until the adapter reports an empty list through setEmptyVisibility.
        emptyText.setVisibility(View.GONE);
        RecyclerView rv = rootView.findViewById(R.id.rv_recent);
        // Tells the RecyclerView that changes in the adapter's items do not change the
        // RecyclerView's own size.
        rv.setHasFixedSize(true);
        int numberColumn = 3;
        rv.setLayoutManager(new StaggeredGridLayoutManager(numberColumn, StaggeredGridLayoutManager.VERTICAL));
        if (context == null) {
            context = getActivity();
        }
        // The 2 selects the recent list. It has to agree with refreshRecent and with the index the
        // event handler skips.
        adapter = new MangaRecyclerAdapter(context,2,this);
        rv.setAdapter(adapter);
        fastScroller = rootView.findViewById(R.id.rv_fast_scroll);
        // Binds the fast scroller to this grid once the adapter is set.
        fastScroller.attachRecyclerView(rv);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * The query is unused. Reloads list 2, and its first newItemCount rows get the new badge.
     */
    public void refreshRecent(String query, int newItemCount) {
        Log.d("THUC", tag + " refresh");
        adapter.loadByMode(2,newItemCount);
    }

    @Override
    public void setEmptyVisibility(int visibility) {
        // Called by the adapter through VisibilityListener.
        emptyText.setVisibility(visibility);
    }

    @Override
    public void setEmptyViewVisibility(int visibility) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so handlers stop once onStop unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    // Reload when a list other than the recent one has changed
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IndexedFlag event) {
        // Events for index 2 are skipped because they concern this list itself. With
        // ThreadMode.MAIN the handler runs on the main thread. Event reloads mark no row as
        // new.
        if (event.flag && event.index != 2) {
            refreshRecent("", 0);
        }
    }
}
