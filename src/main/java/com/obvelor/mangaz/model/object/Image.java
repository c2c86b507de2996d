/*
 * Represents one page image of a chapter, tied to a chapter and a manga by id, with a link and a
 * second link that can be set later. As a ProgressListener it receives download byte counts and
 * turns them into a percentage. It passes that percentage and any status change to listeners the
 * caller registers. Listeners and the uri are transient, so a deserialized image has none and
 * needs them set again, while status and progress are serialized and start at 0.
 */
package com.obvelor.mangaz.model.object;

import android.net.Uri;
import android.util.Log;

import com.obvelor.mangaz.control.activity.core.listener.IndexPickListener;
import com.obvelor.mangaz.control.activity.core.listener.IndexSelectListener;
import com.obvelor.mangaz.control.activity.core.progress.ProgressListener;

import java.io.Serializable;

public class Image implements ProgressListener, Serializable {

    private long id;
    private long id_chap;
    private long id_manga;
    private String link;
    private String off_link;

    // Listeners and the uri are not serializable, so a serialized image leaves them out.
    private transient IndexSelectListener onPageDownloadProgress;
    private transient IndexPickListener onPageStatusChange;

    public transient Uri uri;
    /**
     * Status and progress are public, so writing them directly skips the listeners; only the
     * setters below notify.
     */
    public int status;
    public int progress;


    public Image() {
        this.status = 0;
        this.progress = 0;
    }

    public Image(long id, long id_manga, long id_chap, String link) {
        this.id = id;
        this.id_chap = id_chap;
        this.id_manga = id_manga;
        this.link = link;

        this.status = 0;
        this.progress = 0;
    }

    public Image(long id, long id_manga, long id_chap, String link, String off_link) {
        this.id = id;
        this.id_chap = id_chap;
        this.id_manga = id_manga;
        this.link = link;

        this.off_link = off_link;

        this.status = 0;
        this.progress = 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdChap() {
        return id_chap;
    }

    public long getIdManga() {
        return id_manga;
    }

    public String getLink() {
        return link;
    }

    public String getOffLink() {
        return off_link;
    }

    public void setOffLink(String off_link) {
        this.off_link = off_link;
    }

    // set listener page download progress
    public void setPageDownloadProgressListener(IndexSelectListener onPageDownloadProgress) {
        this.onPageDownloadProgress = onPageDownloadProgress;
    }

    // set listener page's status change
    public void setPageStatusListener(IndexPickListener onPageStatusChange) {
        this.onPageStatusChange = onPageStatusChange;
    }

    // clear listeners
    public void clearPageDownloadProgressListener() {
        this.onPageDownloadProgress = null;
    }

    public void clearPageStatusListener() {
        this.onPageStatusChange = null;
    }

    // on page's progress change
    public void setProgress(int progress) {
        // Stores the value before notifying, so the listener and the field agree; with no listener
        // set, only the field changes.
        this.progress = progress;
        if (onPageDownloadProgress != null)
            onPageDownloadProgress.onIndexChanged(this.progress);
    }

    // converts read bytes to a percentage of the total
    @Override
    public void onProgress(long readBytes, long total, boolean done) {
        // Multiplies in long before dividing so small fractions are not cut to zero: 512 of 2048
        // bytes gives 51200 / 2048 = 25. The total must be nonzero, or the long division throws
        // ArithmeticException.
        setProgress((int) ((100 * readBytes) / total));
    }

    // on page's status change
    public void setStatus(int status) {
        Log.d("vanthuc", "setStatus: " + status + " ID = " + id);
        this.status = status;
        if (onPageStatusChange != null)
            onPageStatusChange.onIndexChanged(this.status);
    }

}
