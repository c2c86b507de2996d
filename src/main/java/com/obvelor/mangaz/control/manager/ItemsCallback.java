/*
 * Delivers a list of MangaItem objects to the implementer in one call.
 */
package com.obvelor.mangaz.control.manager;

import java.util.ArrayList;

import com.obvelor.mangaz.view.item.MangaItem;

public interface ItemsCallback {
    void onItemsLoaded(ArrayList<MangaItem> mangaItems);
}
