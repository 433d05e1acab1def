/*
 * Changes how the library's circle indicator draws a cyclic pager, whose adapter adds a copy page
 * at each end, so it shows one circle per real page. setViewPager keeps its own reference to the
 * pager because onDraw needs the adapter and the current item. setCyclicPager only flips a flag
 * and redraws. Radius, colours, stroke, centring and orientation are read back from the library's
 * getters on each draw, so they are set the usual way.
 */
package com.zalsano.betonvereniging.studiedag.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zalsano.betonvereniging.studiedag.adapters.cyclicadapter.CyclicViewPagerAdapter;

/**
 * The home screen's page indicator. With setCyclicPager(true) and a CyclicViewPagerAdapter it
 * counts only the real pages, leaving out the two wrap-around copies, and marks the real page that
 * the pager shows; otherwise it draws as the library's indicator does.
 */
public class CirclePageIndicator extends com.viewpagerindicator.CirclePageIndicator {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    /**
     * Stays false until setCyclicPager(true), so by default every draw is left to the library.
     */
    private boolean cyclicPager;

    public CirclePageIndicator(Context context) {
        super(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewPager(ViewPager view) {
        super.setViewPager(view);
        viewPager = view;
    }

    public void setCyclicPager(boolean cyclicPager) {
        this.cyclicPager = cyclicPager;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!cyclicPager || viewPager == null || !(viewPager.getAdapter() instanceof CyclicViewPagerAdapter)) {
            super.onDraw(canvas);
            return;
        }
        int count = ((CyclicViewPagerAdapter) viewPager.getAdapter()).getRealCount();
        // An empty cyclic adapter draws nothing. With 3 real pages, item 1 marks circle 0, item 3
        // marks circle 2, item 4 (the copy of the first page) marks 0 and item 0 marks 2.
        if (count == 0) {
            return;
        }
        // Position 0 copies the last real page and position count + 1 the first.
        int current = count > 1 ? (viewPager.getCurrentItem() - 1 + count) % count : 0;
        boolean horizontal = getOrientation() == LinearLayout.HORIZONTAL;
        float radius = getRadius();
        // Circles sit three radii apart centre to centre, which leaves a gap of one radius between
        // neighbours.
        float step = radius * 3;
        int length = horizontal ? getWidth() : getHeight();
        int startPadding = horizontal ? getPaddingLeft() : getPaddingTop();
        int endPadding = horizontal ? getPaddingRight() : getPaddingBottom();
        float start = startPadding + radius;
        if (isCentered()) {
            // Example: width 200, no padding, radius 4 and 5 circles give a step of 12, so start =
            // 4 + (200 - 60 + 4) / 2 = 76. The centres run from 76 to 124, and the row spans 72 to
            // 128, centred on 100.
            start += (length - startPadding - endPadding - step * count + radius) / 2.0f;
        }
        // Across the strip, the circles sit one radius in from the top padding (horizontal) or the
        // left padding (vertical), not centred in the view's thickness.
        float across = (horizontal ? getPaddingTop() : getPaddingLeft()) + radius;
        for (int i = 0; i < count; i++) {
            float along = start + i * step;
            float x = horizontal ? along : across;
            float y = horizontal ? across : along;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i == current ? getFillColor() : getPageColor());
            canvas.drawCircle(x, y, radius, paint);
            // The outline is drawn half a stroke inside the radius, so it stays within the filled
            // circle's edge.
            if (getStrokeWidth() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(getStrokeWidth());
                paint.setColor(getStrokeColor());
                canvas.drawCircle(x, y, radius - getStrokeWidth() / 2.0f, paint);
            }
        }
    }
}
