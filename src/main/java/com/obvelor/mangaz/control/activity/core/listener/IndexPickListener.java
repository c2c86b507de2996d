/*
 * Callback interface that hands over one int index through onIndexChanged.
 */
package com.obvelor.mangaz.control.activity.core.listener;

public interface IndexPickListener {
    void onIndexChanged(int index);
}
