/*
 * Callback for progress reports: amount so far, the maximum, and a completion flag.
 */
package com.obvelor.mangaz.control.activity.core.progress;

public interface ProgressListener {
    void onProgress(long progress, long max, boolean done);
}
