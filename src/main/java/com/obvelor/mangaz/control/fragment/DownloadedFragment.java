/*
 * Shows downloaded manga in a three-column vertical staggered grid, with an empty-state view that
 * follows the item count the adapter reports. onCreateView builds the grid and a
 * DownloadedMangaAdapter that calls back into onCountChanged, so the adapter and empty view exist
 * before onResume reloads the list. The delete-all menu item passes control to the adapter's own
 * prompt. Every return to the foreground reloads the grid through reloadDownloads.
 */
package com.obvelor.mangaz.control.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.control.adapter.DownloadedMangaAdapter;

public class DownloadedFragment extends Fragment implements DownloadedMangaAdapter.DataCountListener {

    /**
     * Set in onAttach; onCreateView falls back to getActivity only when this is still null.
     */
    private Context mContext;
    private DownloadedMangaAdapter mAdapter;
    /**
     * Made INVISIBLE rather than GONE when items exist, so it still takes up its layout space.
     */
    private RelativeLayout mEmptyView;
    private final String tag = "DOWNLOADED_FRAGMENT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("THUC", "DOWNLOADED_FRAGMENT onCreateView");
        if (mContext == null) {
            mContext = getActivity();
        }
        View rootView = inflater.inflate(R.layout.downloaded_fragment, container, false);
        mEmptyView = rootView.findViewById(R.id.no_downloaded_view);
        RecyclerView rv = rootView.findViewById(R.id.rv_downloaded);
        // Tells the RecyclerView that changes in the adapter's items do not change the
        // RecyclerView's own size.
        rv.setHasFixedSize(true);
        int numberColumn = 3;
        rv.setLayoutManager(new StaggeredGridLayoutManager(numberColumn, StaggeredGridLayoutManager.VERTICAL));

        // The fragment passes itself as the adapter's DataCountListener, which is where
        // onCountChanged gets its counts.
        mAdapter = new DownloadedMangaAdapter(mContext, this);
        rv.setAdapter(mAdapter);

        // Without this, onCreateOptionsMenu is never called and the delete-all item never appears.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Chapters downloaded or deleted on another screen show when the main screen returns.
        reloadDownloads("", 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_download, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Only the delete-all item is handled here, and it returns true to consume the click. Any
        // other item goes to the superclass, and its answer is returned.
        switch (item.getItemId()) {
            case R.id.action_delete_all:
                mAdapter.promptDeleteAll();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCountChanged(int count) {
        // A count of 3 hides the empty view. A count of 0, or a negative count, shows it.
        if (count > 0) {
            mEmptyView.setVisibility(View.INVISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the adapter with loadMangas(0) and then redraws every row. onResume calls this, so
     * mAdapter must already be set by onCreateView.
     */
    public void reloadDownloads(String query, int mSortMode) {
        mAdapter.loadMangas(0);
        mAdapter.notifyDataSetChanged();
    }
}
