/*
 * Declares the three page actions that the reader's taps and flings ask for.
 */
package com.obvelor.mangaz.control.activity.core;

/**
 * Page steps asked for by the reader's gestures: one page each way, or a tap on the page.
 */
public interface PageGestureListener {
    void onNextPage();

    void onPreviousPage();

    void onPageTap();
}
