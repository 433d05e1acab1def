/*
 * Draws a day schedule as a scrollable grid whose geometry is recomputed from the view's size on
 * every draw. The hour height is the height below the header divided by hoursOnScreen. The column
 * width is an even share of the width right of the hour column, but at least minColumnWidth. The
 * scroll offsets live in scrollXPos and scrollYPos and are clamped by scrollGridTo, which drags,
 * flings (through the OverScroller and computeScroll) and the first focus after setData all go
 * through. onDraw rebuilds itemRects in the same order as items, and handleTap searches those
 * rectangles, so taps match what was last drawn.
 */
package com.zalsano.betonvereniging.studiedag.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LocationModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One day of the program as a grid: a column per location (its title in the header row), the
 * hours of the day downwards in the event's time zone, and each program as a block in its column
 * from its start to its end. The grid scrolls both ways; the header and the hour column stay in
 * place. Tapping a block reports the program, tapping a title of a real (not fictive) location
 * reports the location. With markCurrentTime a line marks the present moment.
 */
public class ScheduleView extends View {

    /**
     * Receives the id of a tapped ProgramModel, or of a tapped LocationModel that is not fictive.
     */
    public interface OnItemClickListener {
        void onItemClicked(int itemId);

        void onTitleClicked(int locationId);
    }

    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Sizes in pixels, derived once in the constructor from density-independent values.
     */
    private final float density;
    private final int timeColumnWidth;
    private final int headerHeight;
    private final int minColumnWidth;
    private final int blockMargin;

    private final Paint linePaint = new Paint();
    private final Paint blockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headerPaint = new Paint();
    private final Paint nowPaint = new Paint();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private final OverScroller scroller;
    private final GestureDetector gestureDetector;

    /**
     * Never below 1: setInitialNumHoursOnScreen clamps it, and getHourHeight divides by it.
     */
    private int hoursOnScreen = 1;
    private List<LocationModel> titles = new ArrayList<>();
    private List<ProgramModel> items = new ArrayList<>();
    /**
     * Parallel to items: entry i is the on-screen rectangle of items.get(i) as last drawn, in view
     * coordinates with scrolling applied.
     */
    private List<RectF> itemRects = new ArrayList<>();
    /**
     * Midnight of the shown day in the event's time zone, in epoch milliseconds. Every vertical
     * position is measured from it.
     */
    private long dayStart;
    private Date focusTime;
    private boolean markCurrentTime;
    private SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private OnItemClickListener onItemClickListener;

    private int scrollXPos;
    private int scrollYPos;
    /**
     * Set by setData and cleared by the first draw with a real height, so the focus scroll uses
     * the laid-out hour height.
     */
    private boolean focusPending;

    public ScheduleView(Context context) {
        this(context, null);
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        timeColumnWidth = (int) (52 * density);
        headerHeight = (int) (40 * density);
        minColumnWidth = (int) (120 * density);
        blockMargin = (int) (2 * density);

        linePaint.setColor(getResources().getColor(R.color.widgets_schedule_line));
        linePaint.setStrokeWidth(density);
        blockPaint.setColor(getResources().getColor(R.color.widgets_schedule_block));
        headerPaint.setColor(getResources().getColor(R.color.widgets_schedule_header));
        nowPaint.setColor(getResources().getColor(R.color.widgets_schedule_now));
        nowPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        titlePaint.setColor(getResources().getColor(R.color.widgets_text));
        titlePaint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        titlePaint.setFakeBoldText(true);

        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A sideways swipe past the grid's edge is left to a surrounding pager.
                boolean sideways = Math.abs(distanceX) > Math.abs(distanceY);
                // The parent may intercept again only when the grid is already at its left edge
                // and the finger moves right, or at its right edge and the finger moves left.
                if (sideways && getParent() != null
                        && ((distanceX < 0 && scrollXPos <= 0) || (distanceX > 0 && scrollXPos >= getMaxScrollX()))) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                // distanceX and distanceY are the movement since the previous event, so adding
                // them moves the grid with the finger. scrollGridTo clamps the result.
                scrollGridTo(scrollXPos + (int) distanceX, scrollYPos + (int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocities are negated because a finger moving down or right scrolls towards
                // smaller positions. The bounds match those of scrollGridTo.
                scroller.fling(scrollXPos, scrollYPos, (int) -velocityX, (int) -velocityY, 0, getMaxScrollX(), 0, getMaxScrollY());
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                handleTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * How many hours the visible height holds at first.
     */
    public void setInitialNumHoursOnScreen(int hours) {
        this.hoursOnScreen = Math.max(hours, 1);
        invalidate();
    }

    /**
     * Shows the programs of one day. day is that day; the columns are the titles in their order and
     * each item sits in the column ProgramModel.getColumn names. The grid opens scrolled to
     * focusTime.
     */
    public void setData(Date day, List<LocationModel> titles, List<ProgramModel> items, Date focusTime, boolean markCurrentTime, String timeZone) {
        // A null or empty zone name falls back to the device's zone. A name TimeZone does not know
        // gives GMT, as TimeZone.getTimeZone does.
        TimeZone zone = TextUtils.isEmpty(timeZone) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTime(day);
        // Truncating in that zone makes dayStart that zone's midnight, so hour 0 of the grid is
        // midnight there even when the device is elsewhere.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        this.dayStart = calendar.getTimeInMillis();
        // A new formatter in the same zone, so the hour labels read event-local times.
        this.hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        this.hourFormat.setTimeZone(zone);
        this.titles = titles != null ? titles : new ArrayList<LocationModel>();
        this.items = items != null ? items : new ArrayList<ProgramModel>();
        this.focusTime = focusTime;
        this.markCurrentTime = markCurrentTime;
        // Old rectangles are dropped, so a tap before the next draw matches nothing rather than a
        // position from the old list.
        this.itemRects = new ArrayList<>();
        this.focusPending = true;
        requestLayout();
        invalidate();
    }

    private float getHourHeight() {
        int gridHeight = getHeight() - headerHeight;
        // Example: a view 640 pixels high with a 100 pixel header and 6 hours on screen gives 540
        // / 6 = 90 pixels an hour.
        return Math.max(gridHeight, 1) / (float) hoursOnScreen;
    }

    private float getColumnWidth() {
        int columns = Math.max(titles.size(), 1);
        // Example at density 1: a view 652 pixels wide leaves 600, so 3 locations get 200 each.
        // With 10 locations the 60 pixel share is raised to 120 and the grid scrolls sideways.
        return Math.max(minColumnWidth, (getWidth() - timeColumnWidth) / (float) columns);
    }

    private int getMaxScrollX() {
        // The full width of all columns minus the visible part, or 0 when everything fits. With 10
        // columns of 120 and 600 visible, the maximum is 600.
        return Math.max(0, (int) (getColumnWidth() * Math.max(titles.size(), 1)) - (getWidth() - timeColumnWidth));
    }

    private int getMaxScrollY() {
        // The grid is 24 hours high. At 90 pixels an hour with 540 visible, it scrolls at most
        // 2160 - 540 = 1620 pixels.
        return Math.max(0, (int) (getHourHeight() * 24) - (getHeight() - headerHeight));
    }

    private float yForTime(long time) {
        // Times before dayStart give negative positions, and later days lie past hour 24. At 90
        // pixels an hour, 09:30 lies 9.5 * 90 = 855 pixels down.
        return (time - dayStart) / (float) HOUR * getHourHeight();
    }

    private void scrollGridTo(int x, int y) {
        scrollXPos = Math.max(0, Math.min(x, getMaxScrollX()));
        scrollYPos = Math.max(0, Math.min(y, getMaxScrollY()));
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Called while drawing. Each step of a running fling moves the grid and asks for another
        // frame, until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollGridTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // The grid scrolls sideways itself, so a surrounding pager does not take the gesture
            // unless the grid is at its edge (see onScroll).
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return handled || super.onTouchEvent(event);
    }

    private void handleTap(float x, float y) {
        if (onItemClickListener == null) {
            return;
        }
        // A header tap maps x, plus the sideways scroll, to a column. A tap in the top-left corner
        // falls through to the hour-column check and is ignored.
        if (y < headerHeight && x >= timeColumnWidth) {
            int column = (int) ((x - timeColumnWidth + scrollXPos) / getColumnWidth());
            if (column >= 0 && column < titles.size() && !titles.get(column).isFictive()) {
                onItemClickListener.onTitleClicked(titles.get(column).getId());
            }
            return;
        }
        if (x < timeColumnWidth) {
            return;
        }
        // Searched from the last drawn block backwards, so where blocks overlap, the one drawn on
        // top wins.
        for (int i = itemRects.size() - 1; i >= 0; i--) {
            if (itemRects.get(i).contains(x, y)) {
                onItemClickListener.onItemClicked(items.get(i).getId());
                return;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (focusPending && getHeight() > 0) {
            focusPending = false;
            // Without a focus time the grid opens at midnight. The target is clamped, so a focus
            // at 00:10 gives a negative target that becomes 0.
            long focus = focusTime != null ? focusTime.getTime() : dayStart;
            // A quarter of an hour of room above the focused moment.
            scrollGridTo(scrollXPos, (int) (yForTime(focus) - getHourHeight() / 4));
        }
        float hourHeight = getHourHeight();
        float columnWidth = getColumnWidth();
        int width = getWidth();
        int height = getHeight();

        // Grid: hour lines and column lines.
        canvas.save();
        // Clipped to the grid area, so scrolled lines, blocks and the now line never draw over the
        // header or the hour column.
        canvas.clipRect(timeColumnWidth, headerHeight, width, height);
        for (int hour = 0; hour <= 24; hour++) {
            float y = headerHeight + hour * hourHeight - scrollYPos;
            canvas.drawLine(timeColumnWidth, y, width, y, linePaint);
        }
        // One more line than there are columns, which closes the last column on its right.
        for (int column = 0; column <= titles.size(); column++) {
            float x = timeColumnWidth + column * columnWidth - scrollXPos;
            canvas.drawLine(x, headerHeight, x, height, linePaint);
        }

        // Program blocks.
        itemRects = new ArrayList<>();
        for (ProgramModel item : items) {
            // Blocks are placed by the item's column index, not by matching a location, and are
            // inset by blockMargin on every side.
            float left = timeColumnWidth + item.getColumn() * columnWidth - scrollXPos + blockMargin;
            float top = headerHeight + yForTime(item.getStartTime().getTime()) - scrollYPos + blockMargin;
            // An item without an end time is drawn one hour long.
            long end = item.getEndTime() != null ? item.getEndTime().getTime() : item.getStartTime().getTime() + HOUR;
            float bottom = headerHeight + yForTime(end) - scrollYPos - blockMargin;
            // A very short item keeps at least 16 density pixels of height, so its block stays
            // visible and tappable.
            RectF rect = new RectF(left, top, left + columnWidth - 2 * blockMargin, Math.max(bottom, top + 16 * density));
            itemRects.add(rect);
            canvas.drawRoundRect(rect, 3 * density, 3 * density, blockPaint);
            drawText(canvas, item.getTitle(), rect, textPaint);
        }

        if (markCurrentTime) {
            long now = System.currentTimeMillis();
            // The now line shows only while the present moment lies within the shown day.
            if (now >= dayStart && now <= dayStart + 24 * HOUR) {
                float y = headerHeight + yForTime(now) - scrollYPos;
                canvas.drawLine(timeColumnWidth, y, width, y, nowPaint);
            }
        }
        canvas.restore();

        // Hour labels, fixed sideways.
        canvas.save();
        canvas.clipRect(0, headerHeight, timeColumnWidth, height);
        // Labels run from 0 to 23. Each sits just under its hour line, with its baseline one text
        // size plus 2 dp below it.
        for (int hour = 0; hour < 24; hour++) {
            float y = headerHeight + hour * hourHeight - scrollYPos;
            canvas.drawText(hourFormat.format(new Date(dayStart + hour * HOUR)), 4 * density, y + titlePaint.getTextSize() + 2 * density, titlePaint);
        }
        canvas.restore();

        // Location titles, fixed downwards.
        canvas.drawRect(0, 0, width, headerHeight, headerPaint);
        // The header band covers the full width, including the top-left corner. The titles move
        // sideways with the columns but not downwards, clipped to the part right of the hour
        // column.
        canvas.save();
        canvas.clipRect(timeColumnWidth, 0, width, headerHeight);
        for (int column = 0; column < titles.size(); column++) {
            float left = timeColumnWidth + column * columnWidth - scrollXPos;
            RectF rect = new RectF(left + blockMargin, 0, left + columnWidth - blockMargin, headerHeight);
            drawText(canvas, titles.get(column).getUtilityTitle(), rect, titlePaint);
        }
        canvas.restore();
    }

    /**
     * Draws the text wrapped inside the rectangle, cut off at its bottom.
     */
    private void drawText(Canvas canvas, String text, RectF rect, TextPaint paint) {
        // Rectangles 8 dp wide or narrower get no text; 8 dp is the two 4 dp paddings together.
        if (TextUtils.isEmpty(text) || rect.width() <= 8 * density) {
            return;
        }
        int padding = (int) (4 * density);
        StaticLayout layout = new StaticLayout(text, paint, (int) rect.width() - 2 * padding,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        canvas.save();
        canvas.clipRect(rect);
        canvas.translate(rect.left + padding, rect.top + padding);
        layout.draw(canvas);
        canvas.restore();
    }
}
