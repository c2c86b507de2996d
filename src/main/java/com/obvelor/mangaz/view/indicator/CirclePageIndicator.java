/*
 * Draws a page indicator for a ViewPager once setViewPager links them. The view sizes itself from
 * the adapter's page count and redraws when a page is selected. It measures again when the adapter
 * reports a new count through the registered observer. Until a pager with an adapter is set, the
 * count is 0 and nothing is drawn.
 */
package com.obvelor.mangaz.view.indicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.obvelor.mangaz.R;
import com.obvelor.mangaz.Utils.Utils;

/**
 * One circle per page of a ViewPager, centred in a row; the current page's circle is filled.
 */
public class CirclePageIndicator extends View {

    private ViewPager viewPager;
    private int currentPage;
    private final int radius;
    private final int spacing;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The adapter's count changes when its pages finish loading
    private final DataSetObserver countObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are converted from dp to pixels once, here: a 4 dp radius, an 8 dp gap between
        // circles and a 1 dp outline.
        radius = Utils.dipToPixels(context, 4);
        spacing = Utils.dipToPixels(context, 8);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.darkorange));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Utils.dipToPixels(context, 1));
        strokePaint.setColor(Color.GRAY);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Reading the current item here makes the first draw right before any page-selected
        // callback arrives.
        currentPage = pager.getCurrentItem();
        if (pager.getAdapter() != null) {
            pager.getAdapter().registerDataSetObserver(countObserver);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // For example, 5 pages with a 4 px radius and an 8 px gap need 5*8 + 4*8 = 72 px plus
        // padding. The max(0, count-1) keeps an empty pager at 0 rather than at minus one gap.
        int width = getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * spacing;
        int height = getPaddingTop() + getPaddingBottom() + 2 * radius + 2;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float rowWidth = count * 2 * radius + (count - 1) * spacing;
        // Centres the row in the content area. left is where the first circle's box begins, and it
        // goes negative when the row is wider than the view.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // Each centre is one diameter plus one gap after the last. With radius 4 and spacing
            // 8, the centres fall at left+4, left+20 and left+36.
            float cx = left + radius + i * (2 * radius + spacing);
            // If currentPage is outside 0..count-1, every circle is drawn as an outline.
            canvas.drawCircle(cx, cy, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }
}
