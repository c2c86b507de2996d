/*
 * Receives the chapter list once a background chapter load has finished.
 */
package com.obvelor.mangaz.control.chaplist;

import com.obvelor.mangaz.model.object.Chap;

import java.util.ArrayList;

public interface ChapListCallback {
    void onChaptersLoaded(ArrayList<Chap> chapters);
}
