/*
 * Shows one manga's chapter list and opens or downloads chapters from it. Chapters come from the
 * database through an inner adapter, while a background service, a chapter update task and a
 * per-chapter image task fetch data and report back through a message handler, a broadcast
 * receiver and two callback methods. The last chapter read is kept in per-manga shared preferences
 * as a count from the bottom of the list; scrolling, row colours and the read button all work from
 * that count. A link spinner switches the manga between up to three sources, and a favourite
 * checkbox writes to the database and, when signed in, to Firebase.
 */
package com.obvelor.mangaz.control.chaplist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.core.CoreActivityV2;
import com.obvelor.mangaz.control.activity.core.loader.ImageDiskCache;
import com.obvelor.mangaz.control.activity.list.ChapActivity;
import com.obvelor.mangaz.control.activity.list.ChapImageTask;
import com.obvelor.mangaz.control.activity.list.ImageListCallback;
import com.obvelor.mangaz.control.manager.ImageDownloader;
import com.obvelor.mangaz.control.downloadservice.SampleSchedulingService;
import com.obvelor.mangaz.control.firebase.FirebaseUtil;
import com.obvelor.mangaz.model.db.ImageStore;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.db.SqlChapterStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Image;
import com.obvelor.mangaz.model.object.Manga;
import com.obvelor.mangaz.view.item.AdBannerView;
import com.obvelor.mangaz.view.item.AdManager;
import com.obvelor.mangaz.view.recyclefastscroll.RecyclerFastScroller;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A single shared instance is handed out by getInstance, and init passes in the context, manga,
 * app bar and new-chapter count before the view is built. The fragment acts as its own listener
 * for both chapter lists and image lists.
 */
public class ChapListFragment extends Fragment implements ImageListCallback,
        ChapListCallback {

    private final String tag = "LISTCHAPFRAGMENT";
    /**
     * Filled only from saved state; onSaveInstanceState writes it back together with savedTitles.
     */
    ArrayList<String> savedUrls = new ArrayList<>();
    ArrayList<String> savedTitles = new ArrayList<>();
    ProgressDialog loadingDialog;
    ProgressDialog downloadDialog;
    private String prefName;
    private SharedPreferences prefs;
    private Context context;
    private TextView offlineText;
    private ImageDownloader downloadManager;
    private RelativeLayout offlineView;
    private Button refreshButton;
    /**
     * Number of rows, counted from the top of the list, that show the new icon. A user pick in the
     * link spinner resets it to 0.
     */
    private int newChapCount;
    // link of the manga
    String mangaUrl = "http://blogtruyen.com/truyen/one-piece";
    /**
     * Link of the chapter last opened from a row tap or from startReading.
     */
    String selectedChapUrl = "";
    // list url images each chap
    private ArrayList<String> imageUrls = new ArrayList<>();
    private ArrayList<Chap> chapList;
    private ArrayList<Chap> chapCache;
    private ArrayList<Image> images;
    private Manga manga;
    private RecyclerView recyclerView;
    private RecyclerFastScroller fastScroller;
    private SwipeRefreshLayout swipeRefresh;
    // keys
    private final String mangaKey = "onSavemManga";
    private String layoutStateKey = "listInstance";
    private String urlsKey = "listURL";
    private String titlesKey = "listTitle";
    private String loadingKey = "isLoading";

    /**
     * The chapter that later steps act on: the image task, the read flag, the downloaded flag and
     * the delete-cache dialog all use it. It is set by a row tap, a checkbox tap, a long press or
     * startReading.
     */
    private Chap currentChap;
    /**
     * Adapter position of the chapter being opened. It is passed to the reader as IndexSelected.
     */
    private int selectedIndex;
    /**
     * Count from the bottom of the list, equal to item count minus the tapped position, or -1 when
     * nothing has been stored. For example, in a list of 50, tapping row 45 stores 5.
     */
    private int lastReadIndex;

    /**
     * Set to true just before the spinner is filled, so the selection event raised by that setup
     * does not trigger a reload. The first onItemSelected call sets it back to false.
     */
    private boolean ignoreSpinnerEvent;

    private ChapAdapter chapAdapter;
    /**
     * Layout manager state read from the saved bundle and applied to the recycler view on restore.
     */
    private Parcelable listState;
    private SqlChapterStore chapDao;
    private Spinner linkSpinner;
    /**
     * Maps a link type (0, 1 or 2) to its position in the spinner. Only links that appear in the
     * spinner have an entry.
     */
    private HashMap<Integer, Integer> linkIndexMap;
    private ImageListCallback chapListener;
    private AppBarLayout appBarLayout;
    private Handler messageHandler;
    private ImageStore imageDao;
    private MangaStore mangaDao;
    /**
     * Restored from saved state and set back to false once an image list arrives.
     */
    boolean isLoading = false;
    private CheckBox favoriteCheckBox;
    private AdBannerView bannerView;
    /**
     * True when the download service was busy at setup and still has to be started for this manga.
     * The receiver starts it once it hears the stop code, then clears the flag.
     */
    private boolean pendingDownload = false;

    /**
     * Called by the image task with the chapter's image list. An empty list means nothing could be
     * loaded, so only a toast is shown. Otherwise the reader opens with the image URLs, the
     * chapter and manga ids, the link type and the selected position.
     */
    @Override
    public void onImagesLoaded(ArrayList<Image> imagesInResult) {
        isLoading = false;
        images = imagesInResult;
        if (images.size() == 0) {
            Toast.makeText(context, context.
                    getString(R.string.check_connection_and_click),
                    Toast.LENGTH_LONG).show();
        } else {
            // The chapter is marked read only after at least one image came back. The flag is
            // written to the database right away so row colours match on the next reload.
            currentChap.setReaded(true);
            chapDao.updateChapColumn(currentChap, "readed", currentChap
                    .getReadedValue());
            // update db readed
            Intent intent = new Intent(context, CoreActivityV2.class);
            // The reader receives plain link strings, in the same order as the image list.
            imageUrls = extractUrls(images);
            intent.putExtra("ChapId", currentChap.getId());
            intent.putExtra("URLs", imageUrls);
            intent.putExtra("IdManga", manga.getId());
            intent.putExtra("LinkTypeManga", manga.getLinkType());
            intent.putExtra("IndexSelected", selectedIndex);

            // The pending transition has to be set right after startActivity so the slide
            // animation applies to this launch.
            startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.right_in,
                    R.anim.left_out);
        }
        // dismiss downloadDialog
        if (downloadDialog != null && downloadDialog.isShowing()) {
            // This runs on both outcomes, so the download dialog closes whether or not the images
            // arrived.
            downloadDialog.dismiss();
        }
    }


    /**
     * Swaps in another manga and its new-chapter count on a live fragment. The subtitle, the
     * preference file and the last-read value change to match it. If the adapter already exists,
     * the list is reloaded from the database and scrolled.
     */
    public void bindManga(Manga mng, int newChapCount) {
        manga = mng;
        this.newChapCount = newChapCount;
        ((ChapActivity) getActivity()).setSubtitle(manga.getTitle());
        // Slashes are dropped from the title to form the preference file name. For example, a
        // title of "A/B" becomes the prefix followed by "AB".
        prefName = Utils.preferencePrefix + manga.getTitle().replace("/", "");
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        lastReadIndex = prefs.getInt(Utils.preferenceName, -1);

        if (chapAdapter != null) {
            chapAdapter.loadChapsFromDb();
            chapAdapter.notifyDataSetChanged();
            // The scroll target sits two rows above the last-read row. With 50 rows and 5 stored,
            // the target is 43. With nothing stored (-1), it is 49, the bottom row.
            recyclerView.scrollToPosition(chapAdapter.getItemCount()
                    - lastReadIndex - 2);
        }
    }

    /**
     * This is a lazily created shared instance using double-checked locking, kept until it is
     * destroyed. init should be called before the view is created so that context and manga are
     * set.
     */
    public static ChapListFragment getInstance() {
        // The first check skips the lock once an instance exists. The second check, inside the
        // lock, stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (ChapListFragment.class) {
                if (instance == null) {
                    instance = new ChapListFragment();
                }
            }
        }
        return instance;
    }

    /**
     * Cleared in onDestroy, but only while it still points at the fragment being destroyed.
     */
    private static ChapListFragment instance = null;

    /**
     * Stores what setupViews needs before the view exists. onAttach later replaces the context
     * with the attaching activity.
     */
    public void init(Context mContext, Manga mng, AppBarLayout bar, int newChapCount) {
        Log.d("JDOE", "LISTCHAPFRAGMENT init()");
        this.context = mContext;
        this.manga = mng;
        this.appBarLayout = bar;
        this.newChapCount = newChapCount;
    }

    private View rootView = null;

    /**
     * Callback from ChapUpdateTask. The rows are reread from the database, so the result list is
     * used only to decide how an empty fetch is reported.
     */
    @Override
    public void onChaptersLoaded(ArrayList<Chap> chapsInResult) {

        if (getActivity() != null) {
            // The database is the source of truth for rows, since the update task is given the DAO
            // and the result itself is not put into the adapter.
            chapAdapter.loadChapsFromDb();
            chapAdapter.notifyDataSetChanged();
            ((ChapActivity) getActivity()).setChapCount(chapList.size());

	        /* check loading dialog */
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            Log.d("john.doe", "length : " + savedTitles.size());

            // An empty fetch with rows already on screen only shows a toast. With no rows at all,
            // the offline panel and its refresh button are shown instead.
            if (chapsInResult.size() == 0) {
                if (chapList.size() > 0) {
                    Toast.makeText(context, R.string.check_connection_and_click,
                            Toast.LENGTH_SHORT).show();
                } else {
                    offlineView.setVisibility(View.VISIBLE);
                }
            } else {
                offlineView.setVisibility(View.GONE);
                // The scroll to the last-read chapter happens only when a value is stored, and
                // uses the same offset as bindManga.
                if (lastReadIndex != -1) {
                    recyclerView.scrollToPosition(chapAdapter.getItemCount()
                            - lastReadIndex - 2);
                }
            }

            // A swipe refresh disables the spinner, so it is enabled again here once the refresh
            // indicator is cleared.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
                linkSpinner.setEnabled(true);
            }
        }
    }

    /**
     * Falls back to the hosting activity when no context has been given yet. It then builds the
     * list, the controls and the offline panel, which starts hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("JDOE", "LISTCHAPFRAGMENT onCreateView()");

        if (context == null) {
            Log.d("JDOE", "LISTCHAPFRAGMENT mContext = null");
            context = getActivity();

            if (context != null) {
                Log.d("JDOE", "LISTCHAPFRAGMENT mContext het null");
            }
        }

        rootView = inflater.inflate(R.layout.list_chap_fragment, container,
                false);
        setupViews(rootView, savedInstanceState);

        offlineView = rootView.findViewById(R.id.offline_view);
        bindOfflineViews(offlineView);
        offlineView.setVisibility(View.GONE);
        return rootView;
    }

    /**
     * The offline text is selected so a marquee-style label can scroll. The refresh button hides
     * the panel and fetches chapters again.
     */
    private void bindOfflineViews(View offlineContainer) {
        offlineText = offlineContainer.findViewById(R.id.tvOffline);
        offlineText.setSelected(true);
        refreshButton = offlineContainer.findViewById(R.id.btRefresh);
        refreshButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadChaps();
                offlineView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Read from the app preferences in setupViews. It decides whether each row shows its download
     * checkbox.
     */
    private boolean showDownloadButtons = false;

    /**
     * Builds the data stores and lists, loads the manga and its preferences, and wires the list,
     * swipe refresh, favourite box, service handler and link spinner. The steps run in order
     * because later ones read manga, prefs and lastReadIndex set by earlier ones.
     */
    private void setupViews(View container, Bundle savedInstanceState) {
        // Released in onPause.
        downloadManager = new ImageDownloader(context);

        chapListener = this;

        chapList = new ArrayList<>();
        chapCache = new ArrayList<>();
        images = new ArrayList<>();

        chapDao = new SqlChapterStore(context);
        imageDao = new ImageStore(context);
        mangaDao = new MangaStore(context);

        // The manga is read again by id, so its favourite, recent, link type and links match what
        // is stored.
        if (manga == null) {
            Log.d("JDOE", "LISTCHAPFRAGMENT mManga == null");
        } else {
            long id = manga.getId();
            manga = mangaDao.getManga(id);
            mangaUrl = manga.getLink();
            Log.d(Utils.mangaUrlKey, mangaUrl);
        }


        // On recreation, the manga id saved in onSaveInstanceState takes priority over the manga
        // passed to init.
        if (savedInstanceState != null) {
            // Restore the saved title and url lists
            savedTitles = savedInstanceState.getStringArrayList(titlesKey);
            savedUrls = savedInstanceState.getStringArrayList(urlsKey);

            // Check if the app is in the loading state
            isLoading = savedInstanceState.getBoolean(loadingKey);

            // Restore the current Manga
            long idManga = savedInstanceState.getLong(mangaKey);
            manga = mangaDao.getManga(idManga);
            mangaUrl = manga.getLink();
            Log.d(Utils.mangaUrlKey, mangaUrl);
        }

        ((ChapActivity) getActivity()).setSubtitle(manga.getTitle());
        // The preference file name is built the same way as in bindManga, so both read the same
        // last-read value.
        String title = manga.getTitle().replace("/", "");
        Log.d(tag, "title: " + title);
        prefName = Utils.preferencePrefix + title;
        Log.d(tag, "mSharePreName: " + prefName);
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        lastReadIndex = prefs.getInt(Utils.preferenceName, -1);

        SharedPreferences sharedPrefs = context.getSharedPreferences(Utils.appPreferenceName, Context.MODE_PRIVATE);
        // This is the app-wide preference file, separate from the per-manga file opened above.
        showDownloadButtons = sharedPrefs.getBoolean(Utils.downloadEnableKey, false);

        recyclerView = container.findViewById(R.id.rv_listchap);
        fastScroller = container.findViewById(R.id.rv_fast_scroll);
        // The fast scroller is attached before the adapter is set in setupRecycler.
        fastScroller.attachRecyclerView(recyclerView);
        setupRecycler(recyclerView);

        swipeRefresh = container.findViewById(R.id.swipeContainer);
        // The spinner stays disabled until onChaptersLoaded clears the refresh state, so the link
        // type cannot change while the fetch is running.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                linkSpinner.setEnabled(false);
                reloadChaps();
            }
        });
        swipeRefresh
                .setColorSchemeResources(android.R.color.holo_blue_bright,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light,
                        android.R.color.holo_red_light);

        // The checkbox and the spinner live in the activity's layout, not in this fragment's view.
        favoriteCheckBox = getActivity().findViewById(R.id.btn_favorite);
        favoriteCheckBox.setChecked(manga.isFavorite());
        favoriteCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checkbox state has already flipped when the click arrives, so checked means
                // the user just marked the manga as favourite.
                if (favoriteCheckBox.isChecked()) {
                    manga.setFavorite(true);
                    mangaDao.updateManga(manga);
                    //update to firebase
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        // The child key is the manga id. Writing true adds it under the favourites
                        // reference; the completion listener only logs.
                        Map<String, Object> favoriteMangaMap = new HashMap<String, Object>();
                        favoriteMangaMap.put("" + manga.getId(), true);
                        FirebaseUtil.getFavoriteRef().updateChildren(favoriteMangaMap, new com.google.firebase.database.DatabaseReference.CompletionListener() {

                            @Override
                            public void onComplete(com.google.firebase.database.DatabaseError databaseError, com.google.firebase.database.DatabaseReference databaseReference) {
                                Log.d(tag, "onComplete: update " + manga.getId());
                            }
                        });
                    }

                } else {
                    manga.setFavorite(false);
                    mangaDao.updateManga(manga);
                    //update to firebase
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        Map<String, Object> favoriteMangaMap = new HashMap<String, Object>();
                        // In Firebase, a null value in updateChildren removes that child, so this
                        // drops the manga from the remote favourites.
                        favoriteMangaMap.put("" + manga.getId(), null);
                        FirebaseUtil.getFavoriteRef().updateChildren(favoriteMangaMap, new com.google.firebase.database.DatabaseReference.CompletionListener() {

                            @Override
                            public void onComplete(com.google.firebase.database.DatabaseError databaseError, com.google.firebase.database.DatabaseReference databaseReference) {
                                Log.d(tag, "onComplete: update " + manga.getId());
                            }
                        });
                    }
                }
            }
        });

        // Created on the main thread, so messages from the service are handled on that thread's
        // looper.
        messageHandler = new DownloadHandler();
        // only when the state is restored
        if (savedInstanceState != null) {
            // On restore, no service fetch is started; the scroll position from the last save is
            // applied instead.
            listState = savedInstanceState.getParcelable(layoutStateKey);
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else if (chapList.size() == 0) {
            // A fresh start with an empty list shows the loading dialog and asks the service for
            // this manga's chapters.
            showLoading(true);
            // download in background
            pendingDownload = true;
            // If the service is already busy, it is told to stop and the start is deferred.
            // downloadReceiver starts it when the stop broadcast arrives, using pendingDownload.
            if (SampleSchedulingService.handling) {
                SampleSchedulingService.enabled = false;
            } else {
                // The Messenger lets the service post progress codes back to DownloadHandler.
                Intent serviceIntent = new Intent(context,
                        SampleSchedulingService.class);
                serviceIntent.putExtra("MESSENGER",
                        new Messenger(messageHandler));
                serviceIntent.putExtra("MANGA_ID", manga.getId());
                context.startService(serviceIntent);
                pendingDownload = false;
            }
        }

        // Must be set before setupLinkSpinner, because filling the spinner fires a selection event
        // that should not reload the list.
        ignoreSpinnerEvent = true;
        linkSpinner = getActivity().findViewById(R.id.spinner_nav);
        setupLinkSpinner();
    }

    /**
     * Moves the shared banner view from any previous parent into this fragment's banner container.
     * A view can have only one parent, so it is detached first.
     */
    public void showBanner() {
        bannerView = AdManager.getInstance(context).getBannerView();
        if (bannerView.getParent() != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }
        if (rootView != null) {
            ((LinearLayout) rootView.findViewById(R.id.banner_container)).addView(bannerView);
        }
    }

    /**
     * Opens the last-read chapter, or the bottom one when nothing usable is stored. The manga is
     * marked recent before its images are loaded.
     */
    public void startReading() {
        // Nothing happens before setupViews has created the list.
        if (chapList == null) {
            return;
        } else if (chapList.size() <= 0) {
            Toast.makeText(context, "No chapters", Toast.LENGTH_SHORT).show();
        } else {
            int index;
            // A value of -1 (nothing stored), 0 or one beyond the list's length (a link with
            // fewer chapters) opens the item at size - 1, the bottom of the list. Otherwise the
            // stored value is turned back into a position, e.g. 50 chapters and 5 stored gives
            // index 45.
            if (lastReadIndex <= 0 || lastReadIndex > chapList.size()) {
                index = chapList.size() - 1;
            } else {
                index = chapList.size() - lastReadIndex;
            }

            selectedChapUrl = chapList.get(index).getLink();
            currentChap = chapList.get(index);
            selectedIndex = index;

            // Marking the manga recent is written only when the flag changes.
            if (!manga.isRecent()) {
                manga.setRecent(true);
                mangaDao.updateManga(manga);
            }
            downloadCurrent();
        }
    }

    /**
     * Refreshes from the network without a dialog. The task's callback, onChaptersLoaded, updates
     * the list.
     */
    private void reloadChaps() {
        new ChapUpdateTask(manga, null, chapDao, true, this).execute();
    }

    /**
     * The adapter loads its rows in its constructor, so the initial scroll already sees the stored
     * chapters.
     */
    private void setupRecycler(RecyclerView recycler) {
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        chapAdapter = new ChapAdapter(context);
        recycler.setAdapter(chapAdapter);
        // scroll to the last read chapter
        recyclerView.scrollToPosition(chapAdapter.getItemCount()
                - lastReadIndex - 2);
    }

    /**
     * Binds chapter rows from the fragment's chapList field and reloads that field from the
     * database on request. Clicks on a row or its checkbox change fragment state directly.
     */
    private class ChapAdapter extends RecyclerView.Adapter<ChapAdapter.ChapViewHolder> {

        Context context;

        /**
         * The field is replaced only when the store returns a list, so a null result leaves the
         * previous rows in place. Callers must call notifyDataSetChanged afterwards.
         */
        public void loadChapsFromDb() {
            Log.d("JDOE", "Link type: " + manga.getLinkType());
            ArrayList<Chap> list = chapDao.getChaps(manga.getId(), manga.getLinkType());
            if (list != null) {
                chapList = list;
            }
            Log.d("JDOE", "mListChapDb size = " + chapList.size());
        }

        /**
         * The passed context is kept in the adapter's own field. Row colours use the fragment's
         * context by naming it explicitly.
         */
        public ChapAdapter(Context context) {
            this.context = context;
            loadChapsFromDb();
        }

        @Override
        public ChapViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return inflateHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(ChapViewHolder viewHolder, int i) {
            bindHolder(viewHolder, i);
        }

        public ChapViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chap, parent, false);
            return new ChapViewHolder(root);
        }

        /**
         * Fills a row from chapList at position i: title, publish time, download state and
         * visibility, the new icon and the title colour.
         */
        public void bindHolder(ChapViewHolder holder, int i) {
            holder.title.setText(chapList.get(i).getTitleChap());
            holder.time.setText(chapList.get(i).getTimePublished());
            holder.downloadBox.setChecked(chapList.get(i).isDownloaded());
            // A recycled row may come back with either visibility, so both branches set it.
            if (!showDownloadButtons) {
                holder.downloadBox.setVisibility(View.GONE);
            } else {
                holder.downloadBox.setVisibility(View.VISIBLE);
            }

            // show the new icon on the first newChapCount chapters
            if (i < newChapCount) {
                holder.newIcon.setVisibility(View.VISIBLE);
            } else {
                holder.newIcon.setVisibility(View.GONE);
            }

            // check read
            if (lastReadIndex != -1) {
                // This is the same position as in startReading, size - lastReadIndex. That row is
                // red, other read rows are dark orange and unread rows use the primary color.
                // Until a last-read value exists (not -1), rows keep the title's own colors.
                if (i == chapList.size() - lastReadIndex) {
                    holder.title.setTextColor(Color.RED);
                } else if (chapList.get(i).isReaded()) {
                    holder.title.setTextColor(ContextCompat.getColor(ChapListFragment.this.context, R.color.darkorange));
                } else {
                    holder.title.setTextColor(ContextCompat.getColor(ChapListFragment.this.context, R.color.primary));
                }
            } else {
                holder.title.setTextColor(holder.titleColors);
            }
        }

        /**
         * Always follows chapList, which may be replaced by loadChapsFromDb.
         */
        @Override
        public int getItemCount() {
            return chapList.size();
        }

        /**
         * Handles taps on the whole row, the download checkbox, and long presses on the row.
         */
        public class ChapViewHolder extends RecyclerView.ViewHolder implements OnClickListener, OnLongClickListener {
            TextView title;
            TextView time;
            LinearLayout itemRow;
            ImageView newIcon;
            CheckBox downloadBox;
            // The title's colors from the layout, given back to a reused row.
            ColorStateList titleColors;

            public ChapViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.tvChap);
                // Read before any colour is set on this title, so these are the layout's colours.
                titleColors = title.getTextColors();
                time = view.findViewById(R.id.tvTime);
                itemRow = view.findViewById(R.id.item_row);
                newIcon = view.findViewById(R.id.new_ic);
                downloadBox = view.findViewById(R.id.download_btn);

                itemRow.setOnClickListener(this);
                itemRow.setOnLongClickListener(this);
                downloadBox.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The layout position is read at click time so it matches the row as currently
                // shown.
                int pos = getLayoutPosition();
                switch (v.getId()) {
                    case R.id.item_row:
                        // save the last chapter read (index of list)
                        lastReadIndex = chapAdapter.getItemCount()
                                - pos;
                        // commit writes synchronously, so the value is stored before the reader
                        // opens.
                        Editor editor = prefs.edit();
                        editor.putInt(Utils.preferenceName, lastReadIndex);
                        editor.commit();

                        selectedChapUrl = chapList.get(pos)
                                .getLink();

                        currentChap = chapList.get(pos);
                        selectedIndex = pos;

                        if (!manga.isRecent()) {
                            manga.setRecent(true);
                            mangaDao.updateManga(manga);
                        }

                        downloadCurrent();
                        break;
                    case R.id.download_btn:
                        currentChap = chapList.get(pos);
                        // The checkbox has already toggled. Checked starts a download of the
                        // chapter's images; unchecked asks whether to delete its cached images.
                        if (downloadBox.isChecked()) { // download
                            currentChap.setDownloaded(true);
                            chapDao.updateChapColumn(currentChap, "downloaded", currentChap.getDownloadedValue());
                            // On API 11 and later, the task runs on the thread pool so it is not
                            // queued behind other AsyncTasks on the serial executor.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                ChapImageTask task = new ChapImageTask(currentChap, null, imageDao, downloadManager, ((ViewGroup) rootView));
                                task.setContext(ChapListFragment.this.context);
                                task.setNotifyOnSuccess(true);
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                // On older versions a download dialog is built, but the task is
                                // still given null as its dialog.
                                createDownloadDialog();
                                ChapImageTask task = new ChapImageTask(currentChap, null, imageDao, downloadManager, ((ViewGroup) rootView));
                                task.setContext(ChapListFragment.this.context);
                                task.setNotifyOnSuccess(true);
                                task.execute();
                            }
                        } else { // delete cache
                            // If deletion is confirmed, the chapter is marked not downloaded.
                            showDeleteCacheDialog();
                        }
                        break;
                }
            }

            @Override
            public boolean onLongClick(View v) {
                int pos = getLayoutPosition();
                int id = v.getId();
                switch (id) {
                    case R.id.item_row:
                        currentChap = chapList.get(pos);
                        showDeleteCacheDialog();
                        break;
                    default:
                        break;
                }
                // Returning true consumes the long press, so no click fires after it.
                return true;
            }
        }
    }

    /**
     * Receives progress codes from SampleSchedulingService through the Messenger passed in its
     * start intent.
     */
    private class DownloadHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Code 1 only logs. Code 2 hides the loading dialog and reloads the rows.
            switch (msg.arg1) {
                case 1: // start download
                    Log.d("JDOE", "MainActivity msg.arg1 = 1");
                    break;
                case 2: // end of download
                    Log.d("JDOE", "MainActivity msg.arg1 = 2");
                    showLoading(false);

                    chapAdapter.loadChapsFromDb();
                    chapAdapter.notifyDataSetChanged();
                    // The activity may already be gone when the service finishes, so the count is
                    // set only while one is attached.
                    if (getActivity() != null) {
                        ((ChapActivity) getActivity()).setChapCount(chapList.size());
                    }
                    // After the service finishes with no chapters stored, the offline panel offers
                    // a manual refresh.
                    if (chapList.size() == 0) {
                        Toast.makeText(ChapListFragment.this.context, R.string.check_connection_and_click, Toast.LENGTH_SHORT).show();

                        if (offlineView != null) {
                            offlineView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Shows or hides the chapter-loading dialog. A dialog is built and shown only while
     * loadingDialog is null. Later calls with true leave the existing instance as it is, and false
     * only dismisses a dialog that is showing.
     */
    private void showLoading(boolean show) {

        if (show) {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(context);
                loadingDialog
                        .setTitle(R.string.downloading_chapter);
                loadingDialog.setMessage("Loading...");
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();
            }
        } else {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }
    }

    /**
     * Loads the images of currentChap with a fresh download dialog. The task reports back through
     * onImagesLoaded, which opens the reader and closes the dialog.
     */
    private void downloadCurrent() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            createDownloadDialog();
            // ver11 up
            ChapImageTask task = new ChapImageTask(currentChap, downloadDialog, imageDao);
            task.setListener(ChapListFragment.this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            createDownloadDialog();
            ChapImageTask task = new ChapImageTask(currentChap, downloadDialog, imageDao);
            task.setListener(ChapListFragment.this);
            task.execute();
        }
    }

    /**
     * Each call replaces downloadDialog with a new, unshown dialog. It is indeterminate because
     * the number of images is not known in advance.
     */
    private void createDownloadDialog() {
        downloadDialog = new ProgressDialog(context);
        downloadDialog
                .setTitle(R.string.download_image);
        downloadDialog.setMessage("Loading...");
        downloadDialog.setIndeterminate(true);
        downloadDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Asks before deleting currentChap's cached images. On confirm, its image rows are read, its
     * downloaded flag is cleared, and each image is removed from the image loader caches, from
     * disk and from the database.
     */
    private void showDeleteCacheDialog() {
        AlertDialog.Builder alertCacheDialog = new AlertDialog.Builder(context);
        alertCacheDialog
                .setMessage(R.string.delete_cache)
                .setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // The image list is replaced by the stored rows of this chapter,
                                // so deletion covers what was saved, not what was last opened.
                                images.clear();
                                images = imageDao.getImages(currentChap.getId());
                                // update chap downloaded
                                currentChap.setDownloaded(false);
                                // The flag is cleared even when no images are stored, so the
                                // checkbox state and the database agree.
                                chapDao.updateChapColumn(currentChap, "downloaded", currentChap.getDownloadedValue());
                                // delete
                                if (images.size() == 0) {
                                    Toast.makeText(context,R.string.no_cache,Toast.LENGTH_SHORT).show();
                                } else {
                                    imageUrls = extractUrls(images);
                                    for (String url : imageUrls) {
                                        com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
                                        com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(url, ImageLoader.getInstance().getDiskCache());
                                    }

                                    // A second disk cache, separate from the image loader's own
                                    // caches, also holds copies keyed by link.
                                    ImageDiskCache cache = new ImageDiskCache(context);
                                    int i = 0;
                                    for (Image image : images) {
                                        com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(image.getLink(), ImageLoader.getInstance().getMemoryCache());
                                        com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(image.getLink(), ImageLoader.getInstance().getDiskCache());
                                        // An offline copy is keyed as a file URL in the loader
                                        // caches, so it is removed under that key and its file is
                                        // deleted.
                                        if (image.getOffLink() != null) {
                                            com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache("file://" + image.getOffLink(), ImageLoader.getInstance().getMemoryCache());
                                            com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache("file://" + image.getOffLink(), ImageLoader.getInstance().getDiskCache());
                                            File urlFile = new File(image.getOffLink());
                                            urlFile.delete();
                                        }

                                        File imgFile = cache.getFile(image.getLink());
                                        String fileName = imgFile.getAbsolutePath();
                                        // Only the base name goes to cache.remove. For example, a
                                        // path ending in "/cache/abc" gives "abc". A path with no
                                        // slash is passed unchanged.
                                        i = fileName.lastIndexOf("/");
                                        if (i != -1 ) {
                                            fileName = fileName.substring(i + 1, fileName.length());
                                        }
                                        cache.remove(fileName);
                                    }
                                    // Rows are deleted only after the caches and files are
                                    // cleared, because the loop needs each row's links.
                                    imageDao.deleteImagesOfChap(currentChap
                                            .getId());
                                    Toast.makeText(context,R.string.deleted,Toast.LENGTH_SHORT).show();
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.skip,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }
                        });
        alertCacheDialog.create().show();
    }

    /**
     * Fills the link spinner with the manga's available links and selects the current link type.
     * With no link, the spinner is hidden; with exactly one, it is wired but also hidden.
     */
    private void setupLinkSpinner() {
        linkIndexMap = new HashMap<Integer, Integer>();

        ArrayList<CharSequence> list = buildLinkOptions();
        if (list.size() <= 0) {
            linkSpinner.setVisibility(View.GONE);
        } else {
            ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(context, R.layout.spinner_drop_title, list);
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_list);
            linkSpinner.setAdapter(spinnerAdapter);
            // The current link type is turned into a spinner position through linkIndexMap.
            linkSpinner.setSelection(linkIndexMap.get(manga.getLinkType()));
            // Every selection, including the one raised during setup, writes the matching link
            // type to the manga.
            linkSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {
                    Log.d("JDOE", "Spinner onItemSelected : " + pos);
                    Resources res = ChapListFragment.this.context.getResources();
                    String selected = parent.getItemAtPosition(pos).toString();

                    // The selected label is matched against the three link labels in this order,
                    // so the link type follows whichever label it contains first.
                    if (selected.contains(res.getString(R.string.link_chinh))) {
                        manga.setLinkType(0);
                        mangaDao.updateManga(manga);
                    } else if (selected.contains(res
                            .getString(R.string.link_duphong_1))) {
                        manga.setLinkType(1);
                        mangaDao.updateManga(manga);
                    } else if (selected.contains(res
                            .getString(R.string.link_duphong_2))) {
                        manga.setLinkType(2);
                        mangaDao.updateManga(manga);
                    }

                    // Only real user selections reload from the database and reset newChapCount to
                    // 0, which hides the new icons. If the chosen link has no stored chapters yet,
                    // they are fetched from the network.
                    if (!ignoreSpinnerEvent) {
                        newChapCount = 0;
                        // check database
                        chapAdapter.loadChapsFromDb();
                        chapAdapter.notifyDataSetChanged();
                        ((ChapActivity) getActivity()).setChapCount(chapList.size());
                        if (chapList.size() == 0) {
                            fetchChaps(true);
                        }
                    } else {
                        ignoreSpinnerEvent = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // With one option there is nothing to switch, so the spinner is hidden after it is
            // wired.
            if (list.size() == 1) {
                linkSpinner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always builds a new loading dialog and hands it to ChapUpdateTask together with showDialog.
     * The task calls onChaptersLoaded when it finishes.
     */
    private void fetchChaps(boolean showDialog) {
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setTitle(R.string.downloading_chapter);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCanceledOnTouchOutside(false);
        new ChapUpdateTask(manga, loadingDialog, chapDao, showDialog, this).execute();
    }

    /**
     * Lists the manga's links, keeping only those longer than ten characters, in the order main,
     * backup 1, backup 2. Each kept link type is recorded in linkIndexMap against its list
     * position. For example, if only both backups qualify, the map is {1→0, 2→1}.
     */
    private ArrayList<CharSequence> buildLinkOptions() {
        ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
        int i = 0;
        Resources res = context.getResources();
        if (manga.getLink().length() > 10) {
            titles.add(res.getString(R.string.link_chinh));
            linkIndexMap.put(0, i++);
        }
        if (manga.getLinkDp1().length() > 10) {
            titles.add(res.getString(R.string.link_duphong_1));
            linkIndexMap.put(1, i++);
        }
        if (manga.getLinkDp2().length() > 10) {
            titles.add(res.getString(R.string.link_duphong_2));
            linkIndexMap.put(2, i++);
        }
        return titles;
    }

    /**
     * Keeps the images' order, so position n in the result is image n's link.
     */
    private ArrayList<String> extractUrls(ArrayList<Image> images) {
        ArrayList<String> urls = new ArrayList<String>();
        for (int i = 0; i < images.size(); i++) {
            urls.add(images.get(i).getLink());
        }
        return urls;
    }

    /**
     * Listens for broadcasts with the action "Broadcast Service". The result code is read from the
     * extra "Service callback". Only code 3, the stop signal, acts, and only when a service start
     * was deferred in setupViews.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context contxt, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                int resultCode = bundle.getInt("Service callback");
                switch (resultCode) {
                    case 1:
                        Log.d("JDOE", "Receiver MainActivity STARTDOWNLOAD");
                        break;
                    case 2:
                        Log.d("JDOE", "Receiver MainActivity DOWNLOADING");
                        break;
                    case 3:
                        Log.d("JDOE", "Receiver MainActivity STOPDOWNLOAD");
                        // The service is re-enabled and started for this manga with this
                        // fragment's Messenger, and the flag is cleared so it starts only once.
                        if (pendingDownload) {
                            SampleSchedulingService.enabled = true;
                            Intent serviceIntent = new Intent(context, SampleSchedulingService.class);
                            serviceIntent.putExtra("MESSENGER", new Messenger(messageHandler));
                            serviceIntent.putExtra("MANGA_ID", manga.getId());
                            context.startService(serviceIntent);
                            pendingDownload = false;
                        }
                        break;
                }
            }
        }
    };

    /**
     * Undoes onResume's registration, since a receiver must not stay registered past the pause.
     * The image downloader is released at the same time.
     */
    @Override
    public void onPause() {
        Log.d("JDOE", "LISTCHAPFRAGMENT onPause()");
        context.unregisterReceiver(downloadReceiver);
        downloadManager.release();
        super.onPause();
    }

    /**
     * Shows the banner, registers the service receiver, clears the last image lists, and rereads
     * the last-read value so row colours and the scroll target follow what was stored.
     */
    @Override
    public void onResume() {
        super.onResume();
        showBanner();
        Log.d("JDOE", "LISTCHAPFRAGMENT onResume()");

        // The context may still be unset if the fragment resumes before anything assigned it.
        if (context == null) {
            context = getActivity();
        }
        context.registerReceiver(downloadReceiver, new IntentFilter(
                "Broadcast Service"));

        // clear urls & images
        imageUrls.clear();
        images.clear();

        // get last read index
        lastReadIndex = prefs.getInt(Utils.preferenceName, -1);
        // Rows are reloaded from the database so read and downloaded flags written by other
        // screens appear.
        chapAdapter.loadChapsFromDb();
        chapAdapter.notifyDataSetChanged();
    }

    /**
     * Saves the list state, the loading flag and the current manga.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the manga id is saved. setupViews reads the manga again from the database on
        // restore.
        super.onSaveInstanceState(outState);
        Log.d("JDOE", "LISTCHAPFRAGMENT onSaveInstanceState()");
        outState.putParcelable(layoutStateKey, recyclerView.getLayoutManager().onSaveInstanceState());
        outState.putBoolean(loadingKey, isLoading);
        // The titles list is saved under the same check as the urls list.
        if (savedUrls != null) {
            outState.putStringArrayList(titlesKey, savedTitles);
            outState.putStringArrayList(urlsKey, savedUrls);
        }
        // Save current Manga
        outState.putLong(mangaKey, manga.getId());
    }

    /**
     * The attaching context replaces any context given earlier through init.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Log.d("JDOE", "LISTCHAPFRAGMENT onAttach()");
        context = activity;
    }

    @Override
    public void onDestroy() {
        Log.d("JDOE", "LISTCHAPFRAGMENT onDestroy()");
        // Open dialogs are dismissed and dropped so no dialog window outlives the activity.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
        if (downloadDialog != null) {
            if (downloadDialog.isShowing()) {
                downloadDialog.dismiss();
            }
            downloadDialog = null;
        }
        // The next screen gets a new fragment, so this one no longer holds the old activity.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

}
