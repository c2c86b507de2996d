/*
 * Downloads chapter images for offline reading through the system DownloadManager and records
 * where each file is kept. setImages replaces the current list and walks it at once. For each
 * image with no offline link, the file at <external files Downloads>/<manga id>/<chap id>/<image
 * id>.jpg either already exists or gets a download request. In both cases that path is saved as
 * the image's offline link through ImageStore. The path is saved when the request is enqueued,
 * before the file exists.
 */
package com.obvelor.mangaz.control.manager;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.obvelor.mangaz.model.db.ImageStore;
import com.obvelor.mangaz.model.object.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageDownloader {
    private Context context;
    private ImageStore imageStore;
    private ArrayList<Image> images;
    private DownloadManager downloadManager;
    private final String tag = "DownloadImageManager";
    private Map<Long, Long> downloadIdMap;

    public ImageDownloader(Context context) {
        this.context = context;
        imageStore = new ImageStore(this.context);
        images = new ArrayList<>();
        downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadIdMap = new HashMap<>();
    }

    /**
     * Enqueuing and the store updates happen on the caller's thread before this returns.
     */
    public void setImages(ArrayList<Image> images) {
        this.images.clear();
        this.images = images;
        downloadImages();
    }

    public void release() {

    }

    private void downloadImages() {
        for (Image image : images) {
            // Images that already have an offline link are skipped entirely.
            if (image.getOffLink() == null || image.getOffLink().isEmpty()) {
                Log.d(tag, "offLink: null");
                // This relative path goes to setDestinationInExternalFilesDir as the directory
                // type, which resolves it under getExternalFilesDir, so the file lands at
                // checkPath.
                final String downloadPath = Environment.DIRECTORY_DOWNLOADS
                        + File.separator + image.getIdManga() + File.separator + image.getIdChap()
                        + File.separator;
                final String checkPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        + File.separator + image.getIdManga() + File.separator + image.getIdChap()
                        + File.separator + image.getId() + ".jpg";
                Log.d(tag, "checkPath: " + checkPath);
                File f = new File(checkPath);
                Log.d(tag, "path : " + f.getAbsolutePath());
                // An existing file skips the request but still falls through to saving the offline
                // link.
                if (f.exists()) {
                    Log.d(tag, "This image was downloaded");
                    // Exist local image
                } else {
                    try {
                        Uri uri = Uri.parse(image.getLink());
                        DownloadManager.Request imageRequest = new DownloadManager.Request(uri);
                        imageRequest.setDescription("Image Downloading")
                                .setTitle("Manga Comic Reader");
                        imageRequest.setDestinationInExternalFilesDir(context,
                                downloadPath, image.getId() + ".jpg");
                        Log.d(tag, "downloadPath: " + downloadPath);
                        imageRequest.setVisibleInDownloadsUi(true);
                        long downloadId = downloadManager.enqueue(imageRequest);
                        downloadIdMap.put(downloadId, image.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // No offline path is saved, so a later download tries this image again.
                        continue;
                    }
                }
                // Save URL offline
                image.setOffLink(checkPath);
                imageStore.updateImage(image);
            }
        }
    }


}
