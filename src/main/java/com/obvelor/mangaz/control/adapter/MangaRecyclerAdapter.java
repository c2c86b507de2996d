/*
 * Feeds a three-column grid of manga cards from the local store, in a list mode chosen by
 * loadByMode or searchManga. In mode 0 with the default sort, rows arrive in pages of 30:
 * loadMoreFromDb fills the first page, and the scroll listener from attachRecyclerView calls
 * loadMoreListener near the end, which reads the next page on a worker thread and splices it in on
 * the UI thread. A trailing null entry is a loading footer that getItemViewType maps to a
 * full-width progress row. Cards open the chapter screen, sync favorites and, in the recent list,
 * offer removal.
 */
package com.obvelor.mangaz.control.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.control.firebase.FirebaseUtil;
import com.obvelor.mangaz.control.manga.MangaCallback;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.object.Manga;
import com.obvelor.mangaz.model.object.index.IndexedFlag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MangaRecyclerAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private final ImageLoader            imageLoader         = ImageLoader.getInstance();
    private String tag = "RvAdapter";
    private int mode = 0;                // 0 = adapter show  list
                                        // 1 = adapter show favorite
                                        // 2 = adapter show recently
                                        // 3 = adapter show search item

    private int newItemCount;
    /**
     * Rows per page; loadMoreFromDb also compares the list size against it to decide whether the
     * first page was full.
     */
    private final int pageSize = 30;
    /**
     * Start index of the page being fetched. The worker's UI step reads it again for the insert
     * notification, which stays correct because isLoading keeps another fetch from changing it in
     * the meantime.
     */
    private int loadOffset;
    private Context             context;
    private ArrayList<Manga>    mangas;
    /**
     * Replaced by a new store on every load and search; the paging worker reads whichever store is
     * current when it runs.
     */
    private MangaStore          database;
    /**
     * Set by the scroll listener when a fetch starts and cleared once its page is added, so only
     * one page fetch runs at a time.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a fetch returns nothing, after a short first page and by a filter; reset by
     * loadByMode.
     */
    private boolean hasMoreItems = true;
    /**
     * Read by loadByMode for the sort setting.
     */
    private SharedPreferences prefs;
    /**
     * Both view types are compile-time constants, so they can serve as case labels in
     * onCreateViewHolder and in the span lookup.
     */
    private final int itemViewType = 0;
    private final int loadingViewType = 1;
    private VisibilityListener visibilityListener;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private SwipeRefreshLayout  swipeRefreshLayout;
    public void setSwipeRefreshLayout(SwipeRefreshLayout mswipeRefreshLayout){
        this.swipeRefreshLayout = mswipeRefreshLayout;
    }
    /**
     * Runs on the UI thread from onScrolled, and only the store read happens off it. The posted
     * step casts context to Activity, so the adapter must be built with an Activity.
     */
    private MangaCallback loadMoreListener = new MangaCallback() {
        @Override
        public void onLoadMore() {
            Log.d(tag, "onLoadMore: ");
            // Skip a trailing null footer so the offset counts only real rows. For example, 30
            // rows plus the footer gives size 31 and offset 30. The list is read here, on the UI
            // thread that changes it.
            if (mangas.size() >= 1 && mangas.get(mangas.size() - 1) == null) {
                loadOffset = mangas.size() - 1;
            } else {
                loadOffset = mangas.size();
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Queried on the worker thread; the list itself is not touched until the step
                    // posted back to the UI thread.
                    final List<Manga> page = database.getMangasPage(loadOffset, pageSize);
                    final int size = page.size();
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared once the page is in the list, so another scroll can start
                            // the next fetch from the new end.
                            isLoading = false;
                            // For a non-empty page, the old footer goes, the page is appended, and
                            // a new footer is added at the end. For example, 30 rows plus footer
                            // becomes 61 entries, and notifyItemRangeInserted gets offset 30 and
                            // count 31 (the page plus the footer).
                            if (size > 0) {
                                // The old footer is removed before the page is appended, so the
                                // new footer ends up after the new rows and not between them.
                                if (mangas.size() >= 1 && mangas.get(mangas.size() - 1) == null) {
                                    mangas.remove(mangas.size() - 1);
                                    notifyItemRemoved(mangas.size());
                                }
                                mangas.addAll(page);
                                mangas.add(null);
                                notifyItemRangeInserted(loadOffset, size+1);
                            } else {
                                // An empty page ends paging: the footer is dropped and no further
                                // fetch starts until loadByMode resets hasMoreItems.
                                if (mangas.size() >= 1 && mangas.get(mangas.size() - 1) == null) {
                                    mangas.remove(mangas.size() - 1);
                                    notifyItemRemoved(mangas.size());
                                }

                                hasMoreItems = false;
                            }
                        }
                    });
                }
            });
            thread.start();
        }
    };


    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_book_verti)
            .showImageForEmptyUri(R.drawable.ic_book)
            .showImageOnFail(R.drawable.ic_book_verti)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();
    /**
     * Holds the full-width progress row shown for the null footer entry.
     */
    class LoadingViewHolder  extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }
    /**
     * Clicks look up the row through getLayoutPosition at click time, so each handler acts on the
     * manga shown there at that moment.
     */
    public class MangaViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        CardView cardView;
        RelativeLayout containerLayout;
        ImageView coverView;
        TextView titleView, authorView;
        ImageView newBadge;

        CheckBox favoriteCheck;
        public MangaViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cv);
            containerLayout = itemView.findViewById(R.id.re_cv);
            titleView = itemView.findViewById(R.id.person_name);
            authorView = itemView.findViewById(R.id.person_age);
            coverView = itemView.findViewById(R.id.person_photo);
            newBadge = itemView.findViewById(R.id.new_ic);
            favoriteCheck = itemView.findViewById(R.id.btn_favorite);
            favoriteCheck.setOnClickListener(this);
            containerLayout.setOnClickListener(this);
            containerLayout.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int position = getLayoutPosition();
            if (v.getId() == R.id.re_cv) {
                Log.d("MANGA_LOG", "RecyclerView position = " + position);
                Intent intent = new Intent(context, ChapActivity.class);
                intent.putExtra(Utils.mangaKey, mangas.get(position));
                intent.putExtra(Utils.mangaIdKey, mangas.get(position).getId());
                context.startActivity(intent);
            } else if (v.getId() == R.id.btn_favorite){
                // The box has already toggled when the click arrives, so its new state decides the
                // action. The local store is written first, and Firebase only when a user is
                // signed in.
                if (favoriteCheck.isChecked()) {
                    mangas.get(position).setFavorite(true);
                    database.updateManga(mangas.get(position));
                    // Upload favorite to firebase
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        Map<String, Object> firebaseItem = new HashMap<>();
                        // Keyed by the manga id as a string, e.g. id 42 sets child "42" to true.
                        firebaseItem.put(mangas.get(position).getId() + "", true);
                        FirebaseUtil.getFavoriteRef().updateChildren(firebaseItem, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                            }
                        });
                    }
                    Log.d("MANGA_LOG", tag + " favorite = true");
                } else {
                    mangas.get(position).setFavorite(false);
                    database.updateManga(mangas.get(position)); // Remove item from firebase database
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        Map<String, Object> firebaseItem = new HashMap<>();
                        // A null value passed to updateChildren deletes that child from the
                        // Firebase node.
                        firebaseItem.put(mangas.get(position).getId() + "", null);
                        FirebaseUtil.getFavoriteRef().updateChildren(firebaseItem, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                            }
                        });
                    }
                    Log.d("MANGA_LOG", tag + " favorite = false");
                }
                // Posted in either branch with the current mode; it does not wait for the Firebase
                // write to complete.
                org.greenrobot.eventbus.EventBus.getDefault().post(new IndexedFlag(mode, true));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            final int position = getLayoutPosition();
            // Only the recent list (mode 2) offers removal, but the long press is consumed in
            // every mode.
            if (v.getId() == R.id.re_cv && mode == 2) // Recent list
                showDeleteDialog(position);
            return true;
        }
        private void showDeleteDialog(final int position) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.delete_recent_manga)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The manga stays in the store with its recent flag cleared, then the
                            // recent list is rebuilt from the store with a new-item count of 0,
                            // which also clears the new badges.
                            mangas.get(position).setRecent(false);
                            database.updateManga(mangas.get(position));
                            loadByMode(2, 0);
                            dialog.dismiss();
                            Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * The first load runs before setSwipeRefreshLayout can be called, so its step that stops the
     * refresh indicator does nothing.
     */
    public MangaRecyclerAdapter(Context c, int mode,
                                VisibilityListener listener) {
        this.visibilityListener = listener;
        this.context = c;
        prefs = context.getSharedPreferences(Utils.appPreferenceName,
                                            Context.MODE_PRIVATE);
        this.mangas = new ArrayList<>();
        this.mode = mode;
        loadByMode(this.mode, 0);
    }

    // mode != 3
    public void loadByMode(int mode, int newItemCount) {
        mangas.clear();
        this.mode = mode;
        hasMoreItems = true;
        this.newItemCount = newItemCount;
        database = new MangaStore(context);
        int sortMode = prefs.getInt(Utils.sortTypeKey, 1);
        switch (mode) {
            case 0:
                if (sortMode == 1) {
                    loadMoreFromDb();
                } else {
                    this.mangas = database.listMangasByTitle();
                }
                Log.d("MANGA_LOG", "mListChapDb size = " + mangas.size());
                if (visibilityListener != null) {
                    if (mangas.size() > 0) {
                        visibilityListener.setEmptyVisibility(View.GONE);
                    } else {
                        visibilityListener.setEmptyVisibility(View.VISIBLE);
                    }
                }
                break;
            case 1:
                this.mangas = database.listFavoriteMangas();
                Log.d("MANGA_LOG", "mListChapDb size = " + mangas.size());

                if (visibilityListener != null) {
                    if (mangas.size() > 0) {
                        visibilityListener.setEmptyVisibility(View.GONE);
                    } else {
                        visibilityListener.setEmptyVisibility(View.VISIBLE);
                    }
                }
                break;
            case 2:
                this.mangas = database.listRecentMangas();
                Log.d("MANGA_LOG", "mListChapDb size = " + mangas.size());

                if (visibilityListener != null) {
                    if (mangas.size() > 0) {
                        visibilityListener.setEmptyVisibility(View.GONE);
                    } else {
                        visibilityListener.setEmptyVisibility(View.VISIBLE);
                    }
                }
                break;
        }
        // Sent after the branches, which may have swapped in a new list object, so the grid
        // rebinds against the current list.
        this.notifyDataSetChanged();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The view must already have a GridLayoutManager, or the cast fails. The footer takes 3 spans,
     * a full row of three columns, while each card takes one.
     */
    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        this.gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (getItemViewType(position)) {
                    case itemViewType:
                        return 1;
                    case loadingViewType:
                        return 3;
                    default:
                        return -1;
                }
            }
        });
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int total, last;
                // The total includes the footer entry; e.g. 31 entries with the last visible at
                // position 25 gives 31 <= 31 and starts a fetch.
                total = gridLayoutManager.getItemCount();
                last = gridLayoutManager.findLastVisibleItemPosition();

                Log.d(tag, "onScrolled: total = " + total);
                Log.d(tag, "onScrolled: last = " + last);
                Log.d(tag, "onScrolled: isLoading  = " + isLoading);
                Log.d(tag, "onScrolled: loadmore = " + hasMoreItems);
                Log.d(tag, "onScrolled: mMode = " + mode);


                // Start loading when the end is within two rows of three items
                if (!isLoading && total <= last + 2 * 3
                        && hasMoreItems && mode == 0) {
                    // Set before the worker starts; the worker's UI step clears it once its page
                    // has been added.
                    isLoading = true;
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                }
            }

        });
    }
    /**
     * Appends a page at the current end, which is offset 0 after the clear in loadByMode. A full
     * list, e.g. 30 rows, gets a null footer so paging can continue; a short one such as 12 rows
     * means the store has no more, so hasMoreItems is cleared and no footer is added. Returns the
     * number of rows read.
     */
    private int loadMoreFromDb() {
        loadOffset = mangas.size();
        List<Manga> page = database.getMangasPage(loadOffset, pageSize);
        mangas.addAll(page);

        if (mangas.size() >= pageSize && mangas.get(mangas.size() - 1) != null) {
            mangas.add(null);
        } else {
            hasMoreItems = false;
        }
        return page.size();
    }
    /*
     * Search item mode
     * Type: 0 - listAll, 1 - favorite
     */
    public void searchManga(String key, int type) {
        mode = 3;
        newItemCount = 0;
        database = new MangaStore(context);
        mangas = database.searchMangasByTitle(key, type);
        if (type == 0){
            if (mangas.size() > 0) {
                visibilityListener.setEmptyViewVisibility(View.GONE);
            } else {
                visibilityListener.setEmptyViewVisibility(View.VISIBLE);
            }
        } else if (type == 1){
            if (database.listFavoriteMangas().size() > 0){
                if (mangas.size() > 0) {
                    visibilityListener.setEmptyViewVisibility(View.GONE);
                } else {
                    visibilityListener.setEmptyViewVisibility(View.VISIBLE);
                }
            } else {
                visibilityListener.setEmptyViewVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case itemViewType:
                View v = LayoutInflater.from(
                        parent.getContext())
                        .inflate(R.layout.grid_cover_row, parent,
                                false);
                holder = new MangaViewHolder(v);
                break;
            case loadingViewType:
                View view = LayoutInflater.from(
                        parent.getContext())
                        .inflate(R.layout.layout_loading_item, parent,
                                false);
                holder = new LoadingViewHolder(view);

                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MangaViewHolder) {
            final MangaViewHolder mangaHolder = (MangaViewHolder) holder;
            // set info for the manga
            mangaHolder.titleView.setText(mangas.get(position).getTitle());
            mangaHolder.authorView.setText(context
                    .getString(R.string.author)
                    + mangas.get(position).getAuthor());
            mangaHolder.favoriteCheck.setChecked(mangas.get(position)
                    .isFavorite());

            // Show new ic when user add new manga
            if (position < newItemCount) {
                mangaHolder.newBadge.setVisibility(View.VISIBLE);
            } else {
                mangaHolder.newBadge.setVisibility(View.GONE);
            }

            // Covers load through Glide with the book drawable as placeholder and a cross-fade
            // when the image arrives.
            Glide.with(context)
                    .load(mangas.get(position).getImgPath())
                    .placeholder(R.drawable.ic_book_verti)
                    .crossFade()
                    .into(mangaHolder.coverView);
        }
    }
    @Override
    public int getItemCount() {
        // Includes the footer entry when one is present.
        return mangas.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A position past the end is clamped to the last index, so it reports the type of the last
        // entry, such as the footer.
        int lastIndex = mangas.size()-1;
        if (position > mangas.size() - 1) {
            position = lastIndex;
        }
        return (mangas.get(position) == null) ? loadingViewType : itemViewType;
    }

    /**
     * Replaces the list with the manga of the given type, without changing mode and without a
     * change notification.
     */
    public void loadByType(String key, int with) {
        newItemCount = 0;
        database = new MangaStore(context);
        mangas = database.searchMangasByType(key);
        // The filtered list is whole: no page of the unfiltered list is appended to it
        hasMoreItems = false;
    }

    /**
     * loadByMode calls setEmptyVisibility and searchManga calls setEmptyViewVisibility, so a host
     * can drive one empty view for the lists and another for search.
     */
    public interface VisibilityListener {
        void setEmptyVisibility(int visibility);
        void setEmptyViewVisibility(int visibility);
    }

}
