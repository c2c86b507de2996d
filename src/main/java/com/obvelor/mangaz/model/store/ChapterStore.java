/*
 * Declares reading a manga's chapters by manga id and link type, and saving a batch of chapters.
 */
package com.obvelor.mangaz.model.store;

import com.obvelor.mangaz.model.object.Chap;

import java.util.ArrayList;

public interface ChapterStore {
    ArrayList<Chap> getChaps(long mangaId, int mangaLinkType);
    void saveChaps(ArrayList<Chap> chaps);
}
