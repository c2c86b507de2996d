/*
 * An immutable pager entry made of a view type and an image. Ad entries carry a null image, so
 * callers check getImage before using it.
 */
package com.obvelor.mangaz.control.activity.core;

import com.obvelor.mangaz.model.object.Image;

/**
 * One page of the reader's pager: a chapter image (view type 1) or a native ad (view type 2),
 * which has no image.
 */
public class PageItem {
    public static final int TYPE_PAGE = 1;
    public static final int TYPE_AD = 2;

    private final int viewType;
    private final Image image;

    public PageItem(int viewType, Image image) {
        this.viewType = viewType;
        this.image = image;
    }

    public int getViewType() {
        return viewType;
    }

    public Image getImage() {
        return image;
    }
}
