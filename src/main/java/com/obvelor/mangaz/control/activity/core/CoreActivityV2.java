/*
 * Reads the intent's chapter id, manga id, link type, list index and URL list, and builds one
 * PageItem per URL. AdManager then adds its ad entries, and every image page is queued, in pager
 * order, on a started ChapterLoader. ReaderAdapter builds one view per position and binds it to
 * its Image. The image's status and progress listeners push updates to that view on the main
 * thread, and the listeners are cleared when the view is detached or the activity is destroyed.
 * Going past either end calls openChapter, which runs ChapImageTask for the neighbouring chapter;
 * onImagesLoaded then marks that chapter read and relaunches this activity on it.
 */
package com.obvelor.mangaz.control.activity.core;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.core.listener.IndexPickListener;
import com.obvelor.mangaz.control.activity.core.listener.IndexSelectListener;
import com.obvelor.mangaz.control.activity.core.loader.ChapterLoader;
import com.obvelor.mangaz.control.activity.core.loader.ImageDiskCache;
import com.obvelor.mangaz.control.activity.list.ChapImageTask;
import com.obvelor.mangaz.control.activity.list.ImageListCallback;
import com.obvelor.mangaz.model.db.ImageStore;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.db.SqlChapterStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Image;
import com.obvelor.mangaz.model.object.Manga;
import com.obvelor.mangaz.view.HackyViewPager;
import com.obvelor.mangaz.view.item.AdManager;

import java.util.ArrayList;

/**
 * The page reader. Each image URL of the chapter becomes a page, with native ad pages put in
 * between, and ChapterLoader brings the pages one by one. Past the last page the next chapter
 * opens, before the first the previous one.
 */
public class CoreActivityV2 extends AppCompatActivity implements HackyViewPager.OnSwipeOutListener,
        ImageListCallback {
    private HackyViewPager pager;
    /**
     * Pager content in display order, image pages and ad entries mixed. The adapter indexes it
     * directly, so once ads are in, a pager position is not the image's number within the chapter.
     */
    private ArrayList<PageItem> items;
    private ChapterLoader loader;

    private long chapId;
    private long mangaId;
    private int linkType;
    /**
     * Position of the chapter in the manga's list, which is newest first: the next chapter is at
     * index - 1 and the previous one at index + 1.
     */
    private int chapIndex;

    private SqlChapterStore chapStore;
    /**
     * Loaded on the first openChapter and then kept, so the size used in onImagesLoaded belongs to
     * the same list the index was picked from.
     */
    private ArrayList<Chap> chapters;
    /**
     * The chapter being opened and its index, kept from openChapter until onImagesLoaded uses
     * them.
     */
    private Chap neighbourChap;
    private int neighbourIndex;
    /**
     * True from the task's start until onImagesLoaded, so repeated swipes at the end start only
     * one ChapImageTask.
     */
    private boolean openingChapter = false;
    /**
     * Kept so that onDestroy can dismiss it if the activity closes while the task is running.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_core);

        Intent intent = getIntent();
        // Missing extras fall back to -1 or 0. A missing URL list becomes empty, which gives a
        // reader with no image pages.
        chapId = intent.getLongExtra("ChapId", -1);
        ArrayList<String> urls = intent.getStringArrayListExtra("URLs");
        mangaId = intent.getLongExtra("IdManga", -1);
        linkType = intent.getIntExtra("LinkTypeManga", 0);
        chapIndex = intent.getIntExtra("IndexSelected", 0);
        if (urls == null) {
            urls = new ArrayList<>();
        }
        chapStore = new SqlChapterStore(this);

        items = buildItems(urls);
        AdManager.getInstance(this).insertNativeAds(items);

        // The loader is given the disk cache for downloaded pages and is started before any page
        // is queued.
        loader = new ChapterLoader(this, new ImageDiskCache(this));
        loader.start();
        // Pages are queued in reading order, so the first pages come first.
        for (PageItem item : items) {
            // Ad entries carry no image and are never queued.
            if (item.getViewType() == PageItem.TYPE_PAGE) {
                loader.enqueue(item.getImage());
            }
        }

        pager = findViewById(R.id.core_pager);
        pager.setAdapter(new ReaderAdapter());
        pager.setOnSwipeOutListener(this);
        // Taps and flings reach PageGestures because the detector is fed from the pager's own
        // touch listener.
        final GestureDetector detector = new GestureDetector(this, new PageGestures());
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // The pager still gets every event, so it goes on turning pages by swipes.
                return false;
            }
        });
    }

    /**
     * The stored images of the chapter carry their offline paths, so they are used where they
     * match the URLs; any other URL gets a new image.
     */
    private ArrayList<PageItem> buildItems(ArrayList<String> urls) {
        // Stored images are matched by position, and each index is checked on its own. For
        // example, URLs [a, b, c] against stored links [a, x, c] use stored a, a new image for b,
        // and stored c.
        ArrayList<Image> stored = new ImageStore(this).getImages(chapId);
        ArrayList<PageItem> pages = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            Image image;
            if (i < stored.size() && urls.get(i).equals(stored.get(i).getLink())) {
                image = stored.get(i);
            } else {
                image = new Image(i, mangaId, chapId, urls.get(i));
            }
            pages.add(new PageItem(PageItem.TYPE_PAGE, image));
        }
        return pages;
    }

    /**
     * Builds the view for each position through PageAdapter2's createView hook. In onDetachView it
     * unhooks the image's listeners, so a page that is no longer shown stops updating its views.
     */
    private class ReaderAdapter extends PageAdapter2 {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        protected View createView(ViewGroup container, int position) {
            PageItem item = items.get(position);
            if (item.getViewType() == PageItem.TYPE_AD) {
                // Ad positions get a native ad view from AdManager, since their PageItem has no
                // image to bind.
                return AdManager.getInstance(CoreActivityV2.this)
                        .createNativeAdView(R.layout.item_page_ad, container, CoreActivityV2.this);
            }
            View view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.item_page, container, false);
            // Every created view gets its own holder, and the image's listeners are set to update
            // that view.
            bindPage(new PageHolder(view), item.getImage());
            return view;
        }

        @Override
        protected void onDetachView(ViewGroup container, int index, View view) {
            // Ad entries hold a null image, hence the check.
            Image image = items.get(index).getImage();
            if (image != null) {
                image.clearPageStatusListener();
                image.clearPageDownloadProgressListener();
            }
        }
    }

    /**
     * Looks up the four views of the page layout once, so the listeners can reach them without
     * searching again.
     */
    private class PageHolder {
        ImageView image;
        ProgressBar progress;
        TextView status;
        Button retry;

        PageHolder(View view) {
            image = view.findViewById(R.id.page_image);
            progress = view.findViewById(R.id.page_progress);
            status = view.findViewById(R.id.page_status);
            retry = view.findViewById(R.id.page_retry);
        }
    }

    /**
     * The image reports its status and progress from the loader's thread, so the views are
     * updated on the main thread.
     */
    private void bindPage(final PageHolder holder, final Image image) {
        holder.retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // preload sets the status back to 0, drops the cached file and queues it again.
                loader.preload(image);
            }
        });
        // A status change reruns showStatus for the whole view, while progress only rewrites the
        // percentage text.
        image.setPageStatusListener(new IndexPickListener() {
            @Override
            public void onIndexChanged(int status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStatus(holder, image);
                    }
                });
            }
        });
        image.setPageDownloadProgressListener(new IndexSelectListener() {
            @Override
            public void onIndexChanged(final int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is shown only while the status is 2. A late event, such as 100%
                        // arriving after status 3, does not cover the shown image.
                        if (image.status == 2) {
                            holder.status.setVisibility(View.VISIBLE);
                            holder.status.setText(progress + "%");
                        }
                    }
                });
            }
        });
        // Run once at bind time, so a page that is already loaded or failed shows its state at
        // once instead of waiting for the next event.
        showStatus(holder, image);
    }

    /**
     * Status 3 is loaded (offline file or cached file), 4 failed, 5 no connection; anything
     * else is still loading.
     */
    private void showStatus(PageHolder holder, final Image image) {
        switch (image.status) {
            case 3:
                holder.progress.setVisibility(View.GONE);
                holder.status.setVisibility(View.GONE);
                holder.retry.setVisibility(View.GONE);
                // The loader sets uri for a cached file and leaves it null for an offline one.
                String uri = image.uri != null ? image.uri.toString() : "file://" + image.getOffLink();
                // Universal Image Loader reads the file into the page's ImageView asynchronously,
                // and this runs again on every status-3 rebind.
                ImageLoader.getInstance().displayImage(uri, holder.image, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // A file that cannot be shown counts as a failed page, so it can be tried
                        // again.
                        image.setStatus(4);
                    }
                });
                break;
            case 4:
            case 5:
                holder.progress.setVisibility(View.GONE);
                holder.status.setVisibility(View.VISIBLE);
                // Both failure statuses leave the retry button visible, which sends the page back
                // to the loader.
                holder.status.setText(image.status == 5 ? R.string.page_no_connection : R.string.page_failed);
                holder.retry.setVisibility(View.VISIBLE);
                break;
            // Any other status, including 0 and 2, shows only the spinner; at status 2 the
            // progress listener can still show the percentage.
            default:
                holder.progress.setVisibility(View.VISIBLE);
                holder.status.setVisibility(View.GONE);
                holder.retry.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Tap zones: the left third goes one page back, the right third one page on, the middle is a
     * page tap. A fling outward on the first or last page goes past the end.
     */
    private class PageGestures extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // With a 1080-pixel-wide pager, a tap left of x 360 goes back, a tap right of x 720
            // goes on, and anything from 360 to 720 is a page tap.
            float width = pager.getWidth();
            if (e.getX() < width / 3) {
                pager.onPreviousPage();
            } else if (e.getX() > width * 2 / 3) {
                pager.onNextPage();
            } else {
                pager.onPageTap();
            }
            // Marks the tap as consumed by the detector. The pager still receives the event
            // because onTouch returns false.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Between the ends the pager turns the page itself.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                // The count includes ad entries, so this is the last pager position whatever it
                // holds.
                int last = pager.getAdapter().getCount() - 1;
                if (velocityX < 0 && pager.getCurrentItem() == last) {
                    pager.onNextPage();
                } else if (velocityX > 0 && pager.getCurrentItem() == 0) {
                    pager.onPreviousPage();
                }
            }
            // The return value goes back to the detector, and onTouch ignores it anyway.
            return false;
        }
    }

    @Override
    public void onNextAtEnd() {
        // The list is newest first, so the next chapter sits one index lower. openChapter reports
        // when there is none.
        openChapter(chapIndex - 1);
    }

    @Override
    public void onPreviousAtStart() {
        openChapter(chapIndex + 1);
    }

    /**
     * Loads the images of the chapter at index as the chapter list does, then restarts the reader
     * on it in onImagesLoaded.
     */
    private void openChapter(int index) {
        // Ignores a second request while a ChapImageTask is still running.
        if (openingChapter) {
            return;
        }
        if (chapters == null) {
            chapters = chapStore.getChaps(mangaId, linkType);
        }
        // A negative index means there is no newer chapter; an index at or past the list size
        // means no older one. Both checks come after the list is loaded, because the upper bound
        // needs its size.
        if (index < 0) {
            Toast.makeText(this, R.string.no_next_chapter, Toast.LENGTH_SHORT).show();
            return;
        }
        if (index >= chapters.size()) {
            Toast.makeText(this, R.string.no_previous_chapter, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the task starts, so that onImagesLoaded knows which chapter it received.
        openingChapter = true;
        neighbourIndex = index;
        neighbourChap = chapters.get(index);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle(R.string.download_image);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Runs on the thread pool instead of AsyncTask's serial executor. The task shows and
        // dismisses loadingDialog, then calls onImagesLoaded with the list.
        ChapImageTask task = new ChapImageTask(neighbourChap, loadingDialog, new ImageStore(this));
        task.setContext(this);
        task.setListener(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onImagesLoaded(ArrayList<Image> images) {
        // Cleared first, so after an empty result another swipe can try again.
        openingChapter = false;
        // The activity may have closed while the task ran; nothing more happens in that case.
        if (isFinishing()) {
            return;
        }
        // An empty list is the task's failure result, and the reader stays on the current chapter.
        if (images.size() == 0) {
            Toast.makeText(this, getString(R.string.check_connection_and_click),
                    Toast.LENGTH_LONG).show();
            return;
        }
        neighbourChap.setReaded(true);
        // Saves the read flag to the chapter store as well as on the object.
        chapStore.updateChapColumn(neighbourChap, "readed", neighbourChap.getReadedValue());

        // The last chapter read is kept as the chapter list keeps it: counted from the end of
        // the list, under the manga's title without '/'.
        Manga manga = new MangaStore(this).getManga(mangaId);
        if (manga != null) {
            SharedPreferences prefs = getSharedPreferences(
                    Utils.preferencePrefix + manga.getTitle().replace("/", ""), MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Counted from the end: with 20 chapters, index 0 (the newest) stores 20 and index 19
            // (the oldest) stores 1.
            editor.putInt(Utils.preferenceName, chapters.size() - neighbourIndex);
            // commit writes synchronously, so the value is saved before the new reader starts.
            editor.commit();
        }

        // Only the links go into the intent. The new reader gets the stored images, with their
        // offline paths, from ImageStore by chapter id in buildItems.
        ArrayList<String> urls = new ArrayList<>();
        for (Image image : images) {
            urls.add(image.getLink());
        }
        Intent intent = new Intent(this, CoreActivityV2.class);
        intent.putExtra("ChapId", neighbourChap.getId());
        intent.putExtra("URLs", urls);
        intent.putExtra("IdManga", mangaId);
        intent.putExtra("LinkTypeManga", linkType);
        intent.putExtra("IndexSelected", neighbourIndex);
        // The new instance replaces this one: finish drops the current reader, so Back returns to
        // the screen that opened the first reader.
        startActivity(intent);
        // Must come right after startActivity to apply to this transition.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The loader is cancelled first. Every image's listeners are then removed, so no later
        // event reaches this activity's views.
        loader.cancel();
        for (PageItem item : items) {
            if (item.getImage() != null) {
                item.getImage().clearPageStatusListener();
                item.getImage().clearPageDownloadProgressListener();
            }
        }
        // Dismissed here so the dialog's window does not outlive the activity while a chapter is
        // still loading.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
