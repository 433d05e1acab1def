package com.zalsano.betonvereniging.studiedag.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the section at the top pinned over the list while that
 * section scrolls, with a short shadow below it, until the next header pushes it away. Which rows
 * are headers the adapter tells through PinnedSectionListAdapter.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Adapters whose header rows are to be pinned.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private static final int SHADOW_HEIGHT_DP = 4;

    private OnScrollListener delegateOnScrollListener;
    private GradientDrawable shadow;
    private int shadowHeight;

    /**
     * The header drawn pinned, its list position and the vertical offset it is pushed up by.
     */
    private View pinnedView;
    private int pinnedPosition = -1;
    private int pinnedOffset;

    private final OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (delegateOnScrollListener != null) {
                delegateOnScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (delegateOnScrollListener != null) {
                delegateOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            updatePinnedView(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        init();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnScrollListener(onScrollListener);
        shadowHeight = (int) (SHADOW_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setShadowColor(Color.GRAY);
    }

    /**
     * The shadow under the pinned header fades from this colour to transparent.
     */
    public void setShadowColor(int color) {
        int start = Color.argb(0x60, Color.red(color), Color.green(color), Color.blue(color));
        shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{start, Color.TRANSPARENT});
        invalidate();
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        delegateOnScrollListener = listener;
    }

    /**
     * Changed data may put another header at the pinned position, so the pinned copy is made anew.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            pinnedView = null;
            pinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedView = null;
            pinnedPosition = -1;
        }
    };

    @Override
    public void setAdapter(ListAdapter adapter) {
        ListAdapter old = getAdapter();
        if (old != null) {
            old.unregisterDataSetObserver(dataSetObserver);
        }
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        return adapter instanceof PinnedSectionListAdapter
                && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinnedView(int firstVisibleItem, int visibleItemCount) {
        ListAdapter adapter = getAdapter();
        if (adapter == null || visibleItemCount == 0 || firstVisibleItem >= adapter.getCount()) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        // The header of the section that the first visible row belongs to.
        int headerPosition = -1;
        for (int i = firstVisibleItem; i >= 0; i--) {
            if (isPinned(adapter, i)) {
                headerPosition = i;
                break;
            }
        }
        // A header already at the top of the list needs no pinned copy.
        View first = getChildAt(0);
        if (headerPosition < 0 || (headerPosition == firstVisibleItem && first != null && first.getTop() >= getPaddingTop())) {
            pinnedView = null;
            pinnedPosition = -1;
            invalidate();
            return;
        }
        if (headerPosition != pinnedPosition || pinnedView == null) {
            pinnedView = adapter.getView(headerPosition, pinnedView, this);
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            pinnedView.measure(widthSpec, heightSpec);
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
            pinnedPosition = headerPosition;
        }
        // The next header pushes the pinned one up as it comes near.
        pinnedOffset = 0;
        for (int i = 1; i < visibleItemCount && firstVisibleItem + i < adapter.getCount(); i++) {
            if (isPinned(adapter, firstVisibleItem + i)) {
                View next = getChildAt(i);
                if (next != null) {
                    int bottom = getPaddingTop() + pinnedView.getHeight() + shadowHeight;
                    if (next.getTop() < bottom) {
                        pinnedOffset = Math.max(next.getTop() - bottom, -(pinnedView.getHeight() + shadowHeight));
                    }
                }
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            int left = getPaddingLeft();
            int top = getPaddingTop() + pinnedOffset;
            canvas.save();
            canvas.clipRect(left, getPaddingTop(), left + pinnedView.getWidth(), getHeight());
            canvas.translate(left, top);
            drawChild(canvas, pinnedView, getDrawingTime());
            if (shadow != null) {
                shadow.setBounds(0, pinnedView.getHeight(), pinnedView.getWidth(), pinnedView.getHeight() + shadowHeight);
                shadow.draw(canvas);
            }
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Measured again for the new width on the next scroll.
        pinnedView = null;
        pinnedPosition = -1;
    }
}
