/*
 * Lists the chapters of one manga that are marked downloaded, and lets the user open a chapter or
 * delete cached chapters. The manga comes from the launching intent. When the activity is
 * recreated, it is replaced by the record MangaStore returns for the id saved in
 * onSaveInstanceState. A tap marks the chapter read and records its position in the manga's full
 * chapter list. It then runs a ChapImageTask, which calls back onImagesLoaded; that callback opens
 * CoreActivityV2 with the image links. A long press or the delete-all menu item removes cached
 * files, image rows and the downloaded flag, then reloads the list into the adapter. The
 * selectedChap and selectedIndex fields carry the chosen chapter from the tap, through the task,
 * to the callback and dialogs.
 */
package com.obvelor.mangaz.control.activity.download;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.core.CoreActivityV2;
import com.obvelor.mangaz.control.activity.list.ChapImageTask;
import com.obvelor.mangaz.control.activity.list.ImageListCallback;
import com.obvelor.mangaz.model.db.ImageStore;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.db.SqlChapterStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Image;
import com.obvelor.mangaz.model.object.Manga;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements ImageListCallback so that ChapImageTask can return its loaded images through
 * onImagesLoaded.
 */
public class DownloadedChapActivity extends AppCompatActivity implements ImageListCallback {
    private ListView chapterList;
    private Context context;
    /**
     * downloadedChapters backs the adapter and the click handlers. allChapters is the manga's full
     * chapter list and is used only to find the reader index of a tapped chapter.
     */
    private ArrayList<Chap> downloadedChapters, allChapters;
    private SqlChapterStore chapStore;
    private ArrayList<Image> images;
    private ArrayList<String> imageUrls;
    private ImageStore imageStore;
    /**
     * Position of selectedChap in allChapters, sent to the reader as IndexSelected. It keeps its
     * previous value (0 at first) if no id matches.
     */
    private int selectedIndex;
    /**
     * Assigned by a tap or a long press, before the dialog or the task that later reads it is
     * started.
     */
    private Chap selectedChap;
    private ProgressDialog progressDialog;
    private ChapAdapter chapAdapter;
    private Manga manga;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_chap);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageStore = new ImageStore(context);
        chapStore = new SqlChapterStore(context);
        imageUrls = new ArrayList<>();
        images = new ArrayList<>();

        manga = (Manga) getIntent().getExtras().getSerializable(Utils.mangaKey);
        // A saved state takes priority, so after recreation the manga is looked up by id instead
        // of using the serialized extra.
        if (savedInstanceState != null) {
            long id = savedInstanceState.getLong(Utils.mangaKey);
            MangaStore mangaStore = new MangaStore(context);
            manga = mangaStore.getManga(id);
        }
        getSupportActionBar().setTitle(manga.getTitle());

        // Both lists are loaded once here; after deletions only downloadedChapters is fetched
        // again.
        downloadedChapters = chapStore.listDownloadedChapsByManga(manga.getId(), manga.getLinkType());
        allChapters = chapStore.getChaps(manga.getId(), manga.getLinkType());

        chapterList = findViewById(R.id.list_chap_downloaded);
        chapAdapter = new ChapAdapter(downloadedChapters);
        chapterList.setAdapter(chapAdapter);
        chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes downloadedChapters, the same list the adapter currently
                // shows.
                selectedChap = downloadedChapters.get(position);
                // update readed chap
                selectedChap.setReaded(true);
                // The read flag is stored before any images load, so it stays set even if loading
                // yields nothing.
                chapStore.updateChapColumn(selectedChap, "readed", selectedChap.getReadedValue());

                // The two lists come from separate store calls, so entries are matched by id. For
                // example, if the tapped chapter has id 42 and is third in allChapters,
                // selectedIndex becomes 2.
                long selectedChapId = selectedChap.getId();
                for (Chap chap : allChapters) {
                    long chapId = chap.getId();
                    if (selectedChapId == chapId) {
                        selectedIndex = allChapters.indexOf(chap);
                        break;
                    }
                }
                loadChapImages();

            }
        });

        chapterList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press only selects the chapter; nothing is deleted until the dialog is
                // confirmed.
                selectedChap = downloadedChapters.get(position);
                showDeleteChapDialog();
                return true;
            }
        });


    }

    /**
     * Asks for confirmation, then removes one chapter's cache. It clears the downloaded flag,
     * evicts the image links from the image loader's memory and disk caches, deletes the offline
     * files and the chapter's image rows, and finally reloads the downloaded list.
     */
    private void showDeleteChapDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.delete_cache)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        images.clear();
                        // The field is replaced with the store's result; clear() only empties the
                        // previous list object.
                        images = imageStore.getImages(selectedChap.getId());
                        // The flag is cleared before the empty check, so a chapter with no stored
                        // images still drops out of the list after the reload.
                        selectedChap.setDownloaded(false);
                        chapStore.updateChapColumn(selectedChap, "downloaded", selectedChap.getDownloadedValue());
                        if (images.size() == 0) {
                            Toast.makeText(context, R.string.no_cache, Toast.LENGTH_SHORT).show();
                        } else {

                            imageUrls = toUrlList(images);

                            for (String url : imageUrls) {
                                com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance()
                                        .getMemoryCache());
                                com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(url, ImageLoader.getInstance()
                                        .getDiskCache());
                            }

                            for (Image image : images) {

                                com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(image.getLink(), ImageLoader.getInstance()
                                        .getMemoryCache());
                                com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(image.getLink(), ImageLoader.getInstance()
                                        .getDiskCache());
                                if (image.getOffLink() != null) {
                                    com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache("file://" + image.getOffLink(), ImageLoader.getInstance()
                                            .getMemoryCache());
                                    com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache("file://" + image.getOffLink(), ImageLoader.getInstance()
                                            .getDiskCache());
                                    new File(image.getOffLink()).delete();
                                }
                            }
                            // Image rows are removed after the loop, because the loop reads
                            // offline paths from the objects that were loaded.
                            imageStore.deleteImagesOfChap(selectedChap.getId());
                            Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show();

                        }
                        // update downloaded list chapter
                        downloadedChapters = chapStore.listDownloadedChapsByManga(manga.getId(), manga.getLinkType());
                        // The store returns a new list object, so the adapter must receive it
                        // before notifyDataSetChanged; otherwise it would keep showing the old
                        // list.
                        chapAdapter.setChapters(downloadedChapters);
                        chapAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Starts loading selectedChap's images with a new progress dialog, and the result arrives in
     * onImagesLoaded. From Honeycomb on, AsyncTask.execute() runs tasks one at a time, so
     * executeOnExecutor with the thread pool lets this task run beside others. Older versions only
     * have execute().
     */
    private void loadChapImages() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // call in parallel
            prepareProgressDialog();
            ChapImageTask chapImageTask = new ChapImageTask(selectedChap, progressDialog, imageStore);
            chapImageTask.setListener(this);
            chapImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // call in sequential
            prepareProgressDialog();
            ChapImageTask chapImageTask = new ChapImageTask(selectedChap, progressDialog, imageStore);
            chapImageTask.setListener(this);
            chapImageTask.execute();
        }
    }

    private void prepareProgressDialog() {
        // A new dialog is made for each load and handed to ChapImageTask; it is not shown here.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.download_image);
        progressDialog.setMessage("Loading...");
        progressDialog.setIndeterminate(true);
        // A touch outside does not dismiss it, so it stays up until onImagesLoaded closes it.
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onImagesLoaded(ArrayList<Image> images) {
        if (images.size() == 0) {
            Toast.makeText(context, context.getString(R.string.check_connection_and_click),
                    Toast.LENGTH_LONG).show();
        } else {
            // update local data and db
            selectedChap.setReaded(true);
            chapStore.updateChapColumn(selectedChap, "readed", selectedChap.getReadedValue());

            // The reader gets the chapter id, the image links in order, the manga id and link
            // type, and the chapter's position in the full chapter list.
            Intent myIntent = new Intent(context, CoreActivityV2.class);
            imageUrls = toUrlList(images);

            myIntent.putExtra("ChapId", selectedChap.getId());
            myIntent.putExtra("URLs", imageUrls);
            myIntent.putExtra("IdManga", manga.getId());
            myIntent.putExtra("LinkTypeManga", manga.getLinkType());
            myIntent.putExtra("IndexSelected", selectedIndex);
            startActivity(myIntent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        // The dialog is closed on both branches, and only if it is showing.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Maps each image to its getLink() value and keeps the order; empty input gives an empty list.
     */
    private ArrayList<String> toUrlList(ArrayList<Image> images) {
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            urls.add(images.get(i).getLink());
        }
        return urls;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Home closes this screen; delete-all opens its confirmation; anything else goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.action_delete_all:
                showDeleteAllDialog();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Asks for confirmation, then deletes the manga's whole download folder. It also clears the
     * downloaded flag and the image rows of every chapter in the current downloaded list, then
     * reloads that list.
     */
    private void showDeleteAllDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.delete_all_chap)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // delete manga folder cache images
                        String path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                                + File.separator + manga.getId();
                        // The path is the app's external Downloads directory plus the manga id,
                        // for example .../Download/17 for manga 17, so every chapter's files are
                        // removed at once.
                        File folderCache = new File(path);
                        deleteRecursively(folderCache);

                        // Iterates the list as it was before deletion; the fresh, now emptier list
                        // is fetched afterwards.
                        for (Chap chap : downloadedChapters) {
                            chap.setDownloaded(false);
                            chapStore.updateChapColumn(chap, "downloaded", chap.getDownloadedValue());
                            imageStore.deleteImagesOfChap(chap.getId());
                        }
                        Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show();
                        downloadedChapters = chapStore.listDownloadedChapsByManga(manga.getId(), manga.getLinkType());
                        chapAdapter.setChapters(downloadedChapters);
                        chapAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Deletes depth-first, because File.delete() fails on a directory that still has entries. For
     * a path that is not a directory, only the final delete() runs.
     */
    void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved; onCreate uses it to look the manga up again in MangaStore.
        outState.putLong(Utils.mangaKey, manga.getId());
    }

    /**
     * Shows the title and publish time of each chapter in its list. setChapters only swaps the
     * reference, so callers must call notifyDataSetChanged afterwards.
     */
    private class ChapAdapter extends BaseAdapter {
        private ArrayList<Chap> chapters;

        public ChapAdapter(ArrayList<Chap> chapters) {
            this.chapters = chapters;
        }

        public void setChapters(ArrayList<Chap> chapters) {
            this.chapters = chapters;
        }

        @Override
        public int getCount() {
            return chapters.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the Chap; the click handlers read chapters
            // from downloadedChapters by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled: a row is inflated and its ViewHolder stored as the tag only when
            // convertView is null; otherwise the holder is read back from the tag.
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.downloaded_chap_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleView.setText(chapters.get(position).getTitleChap());
            holder.timeView.setText(chapters.get(position).getTimePublished());

            return convertView;
        }
    }

    /**
     * Holds a row's child views so that findViewById runs once per inflated row, not on every
     * bind.
     */
    private class ViewHolder {
        LinearLayout rowLayout;
        TextView titleView;
        TextView timeView;
        ImageView newIcon;

        public ViewHolder(View view) {
            titleView = view.findViewById(R.id.tvChap);
            timeView = view.findViewById(R.id.tvTime);
            rowLayout = view.findViewById(R.id.item_row);
            newIcon = view.findViewById(R.id.new_ic);
        }
    }
}
