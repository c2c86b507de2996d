/*
 * Draws a rounded handle at the right edge of its view and maps between two ranges: the list's
 * scroll offset (0..scrollableRange) and the handle's top (0..trackHeight). Drawing turns the
 * offset into a position. A touch turns the finger's position back into an offset and scrolls the
 * list by the difference. Until attachRecyclerView is called the range is 0, so nothing is drawn
 * and touches are not taken.
 */
package com.obvelor.mangaz.view.recyclefastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;

/**
 * A thin handle beside a RecyclerView. It follows the list's scroll position, and dragging it
 * scrolls the list to the matching place. Hidden while the list fits on screen.
 */
public class RecyclerFastScroller extends View {

    private RecyclerView recyclerView;
    private final int handleWidth;
    private final int handleHeight;
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF handleRect = new RectF();

    public RecyclerFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleWidth = Utils.dipToPixels(context, 6);
        handleHeight = Utils.dipToPixels(context, 48);
        handlePaint.setColor(ContextCompat.getColor(context, R.color.darkorange));
    }

    public void attachRecyclerView(RecyclerView rv) {
        recyclerView = rv;
        // Every scroll of the list, whatever caused it, triggers a redraw so that the handle
        // follows.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                invalidate();
            }
        });
        invalidate();
    }

    /**
     * How far the list can scroll, in pixels; 0 when it fits on screen.
     */
    private int scrollableRange() {
        if (recyclerView == null) {
            return 0;
        }
        // Example: a content range of 5000 px with 1200 px visible leaves 3800 px to scroll. For a
        // list that fits, the difference is negative and is clamped to 0.
        return Math.max(0, recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent());
    }

    private int trackHeight() {
        // The room the handle's top can travel. A 600 px view with no padding and a 48 px handle
        // gives 552 px.
        return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom() - handleHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content is the handle's width, not the parent's
        setMeasuredDimension(resolveSize(handleWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int range = scrollableRange();
        if (range == 0) {
            return;
        }
        // range is above 0 here, so the division cannot be by zero. min(1) keeps the handle inside
        // the track if the offset briefly exceeds the range.
        float fraction = Math.min(1f, recyclerView.computeVerticalScrollOffset() / (float) range);
        float top = getPaddingTop() + fraction * trackHeight();
        float right = getWidth() - getPaddingRight();
        handleRect.set(right - handleWidth, top, right, top + handleHeight);
        canvas.drawRoundRect(handleRect, handleWidth / 2f, handleWidth / 2f, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int range = scrollableRange();
        if (range == 0) {
            // Returning false leaves the touch to other views when there is nothing to scroll.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the drag from the swipe-to-refresh or pager around the list
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                int track = trackHeight();
                float fraction = track == 0 ? 0f
                        : (event.getY() - getPaddingTop() - handleHeight / 2f) / track;
                fraction = Math.max(0f, Math.min(1f, fraction));
                // Scrolling by the difference from the current offset lands the list at fraction *
                // range. With a range of 3800 and a fraction of 0.5, the target offset is 1900.
                recyclerView.scrollBy(0, Math.round(fraction * range) - recyclerView.computeVerticalScrollOffset());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Once the drag ends, touch interception goes back to the parents.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }
}
