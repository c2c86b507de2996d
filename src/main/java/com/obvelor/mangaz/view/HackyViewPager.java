/*
 * A ViewPager that moves one page back or forward in response to page gestures, and reports to an
 * OnSwipeOutListener instead when the step would go past the first or last page. It also swallows
 * the IllegalArgumentException that can escape ViewPager's touch interception.
 */
package com.obvelor.mangaz.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.obvelor.mangaz.control.activity.core.PageGestureListener;

public class HackyViewPager extends ViewPager implements PageGestureListener {

    private Context context;
    private OnSwipeOutListener swipeOutListener;

    /**
     * Only this constructor sets a black background; the XML-inflated one below keeps whatever the
     * layout gives.
     */
    public HackyViewPager(Context context) {
        super(context);
        this.context = context;
        setBackgroundColor(Color.BLACK);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Called when a step would leave the page range; the pager itself does not move in that case.
     */
    public interface OnSwipeOutListener {

        void onPreviousAtStart();
        void onNextAtEnd();
    }
    public void setOnSwipeOutListener(OnSwipeOutListener swipeOutListener) {
        this.swipeOutListener = swipeOutListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false on the exception means this event is not intercepted, so it goes on to
        // the child view.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onPreviousPage() {
        Log.d("THUC", "Previous item");
        // Index 0 has no earlier page, so the listener is told rather than moving to -1.
        if (getCurrentItem() == 0) {
            swipeOutListener.onPreviousAtStart();
        } else {
            setCurrentItem(getCurrentItem() - 1);
        }
    }

    @Override
    public void onNextPage() {
        Log.d("THUC", "Next item");
        // Steps forward unless the index equals getAdapter().getCount() - 1, where onNextAtEnd is called
        // instead.
        if (getCurrentItem() == getAdapter().getCount() - 1){
            swipeOutListener.onNextAtEnd();
        } else {
            setCurrentItem(getCurrentItem() + 1);
        }
    }

    @Override
    public void onPageTap() {
        Log.d("THUC", "Show toolbar");
    }
}
