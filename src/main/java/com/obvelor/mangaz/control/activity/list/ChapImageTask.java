/*
 * Gets one chapter's page image list off the main thread. It tries ImageStore by chapter id first;
 * otherwise it fetches the chapter page, takes its img sources and saves them. The caller sets the
 * optional parts before executing: a context for HttpServiceHandler and the toast, a listener for
 * the result, and the notify flag for a download notice. onPreExecute shows the dialog,
 * doInBackground builds the list and feeds the downloader, and onPostExecute dismisses the dialog,
 * shows the notice and calls the listener on the main thread.
 */
package com.obvelor.mangaz.control.activity.list;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.control.manager.HttpServiceHandler;
import com.obvelor.mangaz.control.manager.ImageDownloader;
import com.obvelor.mangaz.model.db.ImageStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Image;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;

/**
 * Gets the page images of one chapter: the ones stored in ImageStore, or else the img elements of
 * the chapter's page, which are stored first. With an ImageDownloader the images are also queued
 * for download. The listener gets an empty list when nothing could be found.
 */
public class ChapImageTask extends AsyncTask<Void, Void, ArrayList<Image>> {
    private final String tag = "ChapImageTask";
    private Chap chap;
    private ProgressDialog dialog;
    private ImageStore imageStore;
    private ImageDownloader downloader;
    private ViewGroup rootView;
    private Context context;
    private ImageListCallback listener;
    /**
     * Off by default, so only a caller that asks for it gets the downloading notice, and only when
     * a downloader is set.
     */
    private boolean notifyOnSuccess = false;

    public ChapImageTask(Chap chap, ProgressDialog dialog, ImageStore imageStore) {
        this.chap = chap;
        this.dialog = dialog;
        this.imageStore = imageStore;
    }

    /**
     * Download mode: the images are handed to the downloader, and the notice goes on rootView.
     */
    public ChapImageTask(Chap chap, ProgressDialog dialog, ImageStore imageStore,
                         ImageDownloader downloader, ViewGroup rootView) {
        this(chap, dialog, imageStore);
        this.downloader = downloader;
        this.rootView = rootView;
    }

    public void setListener(ImageListCallback listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setNotifyOnSuccess(boolean notifyOnSuccess) {
        this.notifyOnSuccess = notifyOnSuccess;
    }

    @Override
    protected void onPreExecute() {
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    protected ArrayList<Image> doInBackground(Void... voids) {
        // An empty result from the store means the chapter has not been fetched yet; only then is
        // the network used.
        ArrayList<Image> images = imageStore.getImages(chap.getId());
        if (images.size() == 0) {
            images = readChapPage();
            // saveImages gives each image its row id, which the downloader names its file after.
            if (images.size() > 0) {
                imageStore.saveImages(images);
            }
        }
        if (downloader != null && images.size() > 0) {
            // The downloader keeps the list it is given and clears the previous one, so it gets a
            // copy; the lock keeps two download tasks from sharing it at once.
            synchronized (downloader) {
                downloader.setImages(new ArrayList<>(images));
            }
        }
        return images;
    }

    /**
     * The absolute src of every img element of the chapter page with a non-empty src, in page order.
     */
    private ArrayList<Image> readChapPage() {
        ArrayList<Image> images = new ArrayList<>();
        // The second argument is passed to HttpServiceHandler as it stands. A null reply returns
        // the empty list unchanged.
        String html = new HttpServiceHandler(context).requestText(chap.getLink(), 1);
        if (html == null) {
            return images;
        }
        // The chapter link serves as the base URI, so abs:src resolves a relative source such as
        // "p/1.jpg" against it into a full URL.
        Document doc = Jsoup.parse(html, chap.getLink());
        for (Element img : doc.select("img[src]")) {
            // The selector already requires the attribute; this also drops src values that are
            // present but empty.
            if (!img.attr("src").isEmpty()) {
                images.add(new Image(0, chap.getIdManga(), chap.getId(), img.attr("abs:src")));
            }
        }
        Log.d(tag, "images on page: " + images.size());
        return images;
    }

    @Override
    protected void onPostExecute(ArrayList<Image> images) {
        // isShowing guards the dismiss against a dialog that was never shown or has already
        // closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // No notice is shown for an empty list, which is also the failure result.
        if (downloader != null && notifyOnSuccess && images.size() > 0) {
            // A Snackbar needs the view on screen; once it has left, the notice is a toast.
            if (rootView != null && ViewCompat.isAttachedToWindow(rootView)) {
                String text = rootView.getContext().getString(R.string.downloading_chapter)
                        + ": " + chap.getTitleChap();
                Snackbar.make(rootView, text, Snackbar.LENGTH_LONG).show();
            } else if (context != null) {
                Toast.makeText(context, context.getString(R.string.downloading_chapter)
                        + ": " + chap.getTitleChap(), Toast.LENGTH_LONG).show();
            }
        }
        // The listener is called on every result, including an empty one, and always after the
        // dialog is gone.
        if (listener != null) {
            listener.onImagesLoaded(images);
        }
        super.onPostExecute(images);
    }
}
