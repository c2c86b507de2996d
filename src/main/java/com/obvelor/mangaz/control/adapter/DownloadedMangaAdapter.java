/*
 * Shows the mangas that have at least one downloaded chapter in a RecyclerView. loadMangas turns
 * the downloaded chapters into a list of distinct manga ids, looks up each Manga, and reports the
 * new count to the DataCountListener. A tap opens DownloadedChapActivity for that manga. A long
 * press, or promptDeleteAll, opens a confirm dialog that deletes the files under the app's
 * external downloads folder, marks the affected chapters as not downloaded, removes their image
 * records, then reloads the list and refreshes it. The constructor already calls the listener, so
 * the listener must be ready to receive a count at that point.
 */
package com.obvelor.mangaz.control.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;
import com.obvelor.mangaz.control.activity.download.DownloadedChapActivity;
import com.obvelor.mangaz.model.db.ImageStore;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.db.SqlChapterStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadedMangaAdapter extends RecyclerView.Adapter<DownloadedMangaAdapter.MangaViewHolder> {
    private Context context;
    private DataCountListener listener;
    private SqlChapterStore chapterStore;
    private MangaStore mangaStore;
    private ImageStore imageStore;
    private String logTag = "DownloaedAdapter";
    private ArrayList<Manga> mangas;
    /**
     * Only loadMangas sets this, and only ever to 0. Taps open a manga only while it is 0.
     */
    private int viewMode;
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shows ic_book while loading, for an empty URI and on failure. Unlike the app-wide defaults,
     * it takes EXIF orientation into account.
     */
    private final DisplayImageOptions displayOptions;

    public DownloadedMangaAdapter(Context context, DataCountListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        mangaStore = new MangaStore(this.context);
        chapterStore = new SqlChapterStore(this.context);
        imageStore = new ImageStore(this.context);
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_book)
                .showImageForEmptyUri(R.drawable.ic_book)
                .showImageOnFail(R.drawable.ic_book)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        mangas = new ArrayList<>();
        // Fills the list and calls listener.onCountChanged while the constructor is still running.
        loadMangas(0);
    }

    /**
     * Only viewMode 0 rebuilds the list. Any other value clears the list and returns without
     * calling the listener or changing this.viewMode.
     */
    public void loadMangas(int viewMode) {
        mangas.clear();
        Map<Long, String> mangaIds;
        if (viewMode == 0) {
            this.viewMode = 0;
            // The map removes duplicate manga ids. For example, downloaded chapters of mangas 7, 7
            // and 9 give the keys {7, 9}, which become two rows. HashMap iteration order is not
            // defined, so the row order does not follow the chapter order.
            mangaIds = new HashMap<>();
            List<Chap> chaps = chapterStore.listDownloadedChaps();
            for (Chap chap : chaps) {
                long idManga = chap.getIdManga();
                if (mangaIds.get(idManga) == null) {
                    mangaIds.put(idManga, idManga + "");
                }
            }
            Iterator<Map.Entry<Long, String>> iterator = mangaIds.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, String> entry = iterator.next();
                long mangaId = entry.getKey();
                Log.d(logTag, "mangaId: " + mangaId);
                Manga manga = mangaStore.getManga(mangaId);
                mangas.add(manga);
                // Empties the temporary map while iterating; the map is local, so this has no
                // effect outside the method.
                iterator.remove();
            }
            listener.onCountChanged(mangas.size());
        }
    }

    public void promptDeleteAll () {
        showDeleteAllDialog();
    }

    /**
     * Recurses depth-first, so every child is deleted before its directory. File.delete only
     * removes directories that are already empty.
     */
    public void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }

        fileOrDirectory.delete();
    }

    private void showDeleteAllDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.delete_all_chap)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the whole downloads folder, including every manga's subfolder,
                        // before the database is updated.
                        String outDir = String.valueOf(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
                        File dir = new File(outDir);
                        deleteRecursively(dir);
                        // The downloaded chapters are listed again here so that each one has its
                        // downloaded column reset and its stored images removed. After that, the
                        // reload below finds no mangas and reports a count of 0.
                        List<Chap> chaps = chapterStore.listDownloadedChaps();
                        for (Chap chap : chaps) {
                            chap.setDownloaded(false);
                            chapterStore.updateChapColumn(chap, "downloaded", chap.getDownloadedValue());
                            imageStore.deleteImagesOfChap(chap.getId());
                        }
                        loadMangas(0);
                        // loadMangas only rebuilds the backing list, so the RecyclerView is
                        // refreshed separately here.
                        notifyDataSetChanged();
                        dialog.dismiss();
                        Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public MangaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.downloaded_fragment_row, parent, false);
        return new MangaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MangaViewHolder holder, int position) {
        // Both title and cover come from the Manga at this position. The cover goes through the
        // shared ImageLoader with this adapter's options and no loading listener.
        holder.title.setText(mangas.get(position).getTitle());
        imageLoader.displayImage(mangas.get(position).getImgPath(), holder.cover, displayOptions, null);
    }

    @Override
    public int getItemCount() {
        return mangas.size();
    }

    public interface DataCountListener {
        void onCountChanged(int itemCount);
    }

    public class MangaViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private CardView cardView;
        private ImageView cover;
        private TextView title;

        public MangaViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cv_download);
            cover = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.title_manga);

            // Listener
            cardView.setOnClickListener(this);
            cardView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reads the position when the click happens, so it matches the row currently shown.
            int position = getLayoutPosition();

            switch (v.getId()) {
                case R.id.cv_download:
                    // Handle mode of RecyclerView (when view manga)
                    if (viewMode == 0) {
                        Log.d("THUC", "RecyclerView position = " + position);
                        Intent intent = new Intent(context, DownloadedChapActivity.class);
                        // Passes the whole Manga object as an extra, so Manga must be Serializable
                        // or Parcelable for this putExtra call.
                        intent.putExtra(Utils.mangaKey, mangas.get(position));
                        context.startActivity(intent);
                    }
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getLayoutPosition();
            switch (v.getId()) {
                case R.id.cv_download:
                    showDeleteMangaDialog(position);
                    break;
            }

            // Returning true marks the long press as handled, so no normal click is also
            // delivered.
            return true;
        }

        /**
         * The position is taken when the dialog opens and is only used to read the list when the
         * user confirms.
         */
        private void showDeleteMangaDialog(final int position) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.delete_manga)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Manga manga = mangas.get(position);
                            // A manga's files live in the downloads folder plus a separator plus
                            // its id. This is a subfolder of the folder that promptDeleteAll
                            // removes as a whole.
                            String outDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                                    + File.separator + manga.getId();
                            File dir = new File(outDir);
                            deleteRecursively(dir);
                            // Only this manga's downloaded chapters with its link type are reset
                            // and have their images removed.
                            List<Chap> chaps = chapterStore.listDownloadedChapsByManga(manga.getId(), manga.getLinkType());
                            for (Chap chap : chaps) {
                                chap.setDownloaded(false);
                                chapterStore.updateChapColumn(chap, "downloaded", chap.getDownloadedValue());
                                imageStore.deleteImagesOfChap(chap.getId());
                            }
                            loadMangas(0);
                            notifyDataSetChanged();
                            dialog.dismiss();
                            Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            // Create the AlertDialog object and show it
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
