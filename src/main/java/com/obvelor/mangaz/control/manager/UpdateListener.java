/*
 * Called by AppConfig on the main thread when an update ends.
 */
package com.obvelor.mangaz.control.manager;

public interface UpdateListener {
    void onUpdateFinished(boolean newData, String listLanguage,
                          boolean serverAvailable, int newManga);
}
