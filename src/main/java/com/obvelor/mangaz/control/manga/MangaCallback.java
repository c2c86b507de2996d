package com.obvelor.mangaz.control.manga;

/**
 * Asks for the next page of manga; it carries no payload, and implementers return no result.
 */
public interface MangaCallback {
    void onLoadMore();
}
