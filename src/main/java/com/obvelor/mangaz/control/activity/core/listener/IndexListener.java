/*
 * Callback that receives a single int index when it changes.
 */
package com.obvelor.mangaz.control.activity.core.listener;

public interface IndexListener {
    void onIndexChanged(int indexSelected);
}
