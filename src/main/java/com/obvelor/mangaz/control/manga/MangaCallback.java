package com.obvelor.mangaz.control.manga;

/**
 * Completion signal with no payload; implementers get no result or error.
 */
public interface MangaCallback {
    void onFinished();
}
