/*
 * Shows the library (adapter list 0) in a three-column grid with pull-to-refresh, custom item
 * animation timings and a fast scroller. onCreateView wires a SwipeRefreshLayout. A pull schedules
 * a delayed reload through refreshLibrary, then notifies the host MainHomeActivity through
 * onLibraryRefreshed when the host is one. The MangaRecyclerAdapter is handed both the refresh
 * layout and the RecyclerView. Search, type filtering and refresh all act on that one adapter.
 * From onStart to onStop the fragment listens on the default EventBus for IndexedFlag changes.
 */
package com.obvelor.mangaz.control.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.control.activity.main.MainHomeActivity;
import com.obvelor.mangaz.control.adapter.MangaRecyclerAdapter;
import com.obvelor.mangaz.model.object.index.IndexedFlag;
import com.obvelor.mangaz.view.recyclefastscroll.RecyclerFastScroller;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LibraryFragment extends Fragment implements MangaRecyclerAdapter.VisibilityListener {

    private final String tag = "LIBRARY_FRAGMENT";
    private Context context;
    /**
     * Set in onAttach only when the host is a MainHomeActivity, and otherwise left null. The
     * refresh runnable checks for null before calling it.
     */
    private MainHomeActivity mainActivity;
    private View rootView;
    private MangaRecyclerAdapter adapter;
    private GridLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerFastScroller fastScroller;
    private TextView emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("THUC", "LIBRARY_FRAGMENT onCreateView");
        rootView = inflater.inflate(R.layout.lib_fragment, container, false);
        emptyText = rootView.findViewById(R.id.tv_no_lib);
        // Hidden until the adapter calls setEmptyVisibility.
        emptyText.setVisibility(View.GONE);
        RecyclerView rv = rootView.findViewById(R.id.rv_lib);
        rv.setHasFixedSize(true);
        int numberColumn = 3;

        layoutManager = new GridLayoutManager(context, numberColumn);
        rv.setLayoutManager(layoutManager);
        if (context == null) {
            context = getActivity();
        }

        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reload the library a second after the pull gesture
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The Handler is built in onRefresh, so the runnable runs on the thread
                        // that delivered the pull. The reload is requested before the host is
                        // notified.
                        refreshLibrary("", 0);
                        if (mainActivity != null) {
                            mainActivity.onLibraryRefreshed();
                        }
                    }
                }, 1000L);
            }
        });
        // Starts with the spinner hidden. The same layout is passed to the adapter further down.
        refreshLayout.setRefreshing(false);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        // Adds run for 500 ms, while moves, changes and removals run for 200 ms, so new rows
        // appear more slowly than other updates.
        animator.setMoveDuration(200L);
        animator.setAddDuration(500L);
        animator.setChangeDuration(200L);
        animator.setRemoveDuration(200L);
        rv.setItemAnimator(animator);

        // The 0 selects the library list. It has to agree with refreshLibrary, searchLibrary,
        // filterLibrary and the event filter below.
        adapter = new MangaRecyclerAdapter(context, 0, this);
        adapter.setSwipeRefreshLayout(refreshLayout);
        rv.setAdapter(adapter);
        // Besides being set on the RecyclerView, the adapter is also given a reference to it.
        adapter.attachRecyclerView(rv);
        fastScroller = rootView.findViewById(R.id.rv_fast_scroll);
        fastScroller.attachRecyclerView(rv);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast comes before the instanceof check, so the host context must be an Activity.
        Activity activity = (Activity) context;
        if (activity instanceof MainHomeActivity) {
            mainActivity = (MainHomeActivity) activity;
        }
    }

    /**
     * The query is unused. Reloads list 0, and its first newItemCount rows get the new badge.
     */
    public void refreshLibrary(String query, int newItemCount) {
        Log.d("THUC", tag + " refresh");
        // Unlike the event-driven reload, a caller can pass a nonzero count here. For example, 3
        // marks the first three rows as new.
        adapter.loadByMode(0, newItemCount);
    }

    /**
     * Filters list 0 by the query and then redraws every row.
     */
    public void searchLibrary(String query) {
        adapter.searchManga(query, 0);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setEmptyVisibility(int visibility) {
        emptyText.setVisibility(visibility);
    }

    /**
     * Forwarded to the host activity. The cast needs the host to be a MainHomeActivity.
     */
    @Override
    public void setEmptyViewVisibility(int visibility) {
        ((MainHomeActivity) context).setEmptyViewVisibility(visibility);
    }

    /**
     * Passes the text to the adapter's loadByType for list 0, then redraws every row.
     */
    public void filterLibrary(String query) {
        adapter.loadByType(query, 0);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only from onStart to onStop, so a stopped fragment receives no
        // events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    // Reload when a list other than the library has changed
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IndexedFlag event) {
        // Events for index 0 are skipped because they concern this list itself. With
        // ThreadMode.MAIN the reload runs on the main thread, which the list's views require.
        if (event.flag && event.index != 0) {
            refreshLibrary("", 0);
        }
    }
}
