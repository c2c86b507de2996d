/*
 * Lets ChapImageTask hand its result back on the main thread from onPostExecute to a caller such
 * as the reader.
 */
package com.obvelor.mangaz.control.activity.list;

import com.obvelor.mangaz.model.object.Image;

import java.util.ArrayList;

/**
 * Receives the page images of a chapter once ChapImageTask has them. An empty list means nothing
 * could be loaded.
 */
public interface ImageListCallback {
    void onImagesLoaded(ArrayList<Image> images);
}
