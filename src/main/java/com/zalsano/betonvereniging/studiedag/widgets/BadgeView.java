/*
 * Places the count label as a child of a FrameLayout that also holds the target, so the
 * FrameLayout's gravity and margins put it over a corner. The constructor builds this arrangement
 * once: it uses the target itself, or moves the target into a new FrameLayout at the target's old
 * index with its old layout params. The position and the two margins live in fields. Every setter
 * hands them to applyLayout again, so a change shows at once. Visibility is the only other state.
 */
package com.zalsano.betonvereniging.studiedag.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count label laid over a corner of another view. The target is used as it is when it is
 * a FrameLayout, and is otherwise wrapped in one in its place. The badge starts hidden; show() and
 * hide() switch it.
 */
public class BadgeView extends TextView {

    /**
     * setBadgePosition takes these values. applyLayout lays out any other value as
     * POSITION_TOP_RIGHT through its default branch.
     */
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private int badgePosition = POSITION_TOP_RIGHT;
    /**
     * Margins in pixels, applied to the sides nearest the chosen corner. Both are ignored for
     * POSITION_CENTER.
     */
    private int horizontalMargin;
    private int verticalMargin;

    public BadgeView(Context context, View target) {
        super(context);
        setGravity(Gravity.CENTER);
        setVisibility(View.GONE);
        FrameLayout container;
        if (target instanceof FrameLayout) {
            container = (FrameLayout) target;
        } else {
            // The index and layout params are read before removal so the wrapper takes exactly the
            // target's slot. The target is then added to the wrapper with default params, as its
            // first child.
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            container = new FrameLayout(context);
            container.addView(target);
            parent.addView(container, index, params);
        }
        // The badge is added after the target, so the FrameLayout draws it on top. Its layout
        // params must exist before applyLayout runs, because applyLayout does nothing while they
        // are null.
        container.addView(this, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        applyLayout();
    }

    /**
     * One of the POSITION_ values.
     */
    public void setBadgePosition(int badgePosition) {
        this.badgePosition = badgePosition;
        applyLayout();
    }

    /**
     * Distance from the corner's sides: horizontal from the left or right, vertical from the top
     * or bottom.
     */
    public void setBadgeMargin(int horizontal, int vertical) {
        this.horizontalMargin = horizontal;
        this.verticalMargin = vertical;
        applyLayout();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyLayout() {
        // The cast relies on the badge's parent being a FrameLayout, which the constructor sets
        // up. The null check covers a call before the badge is added.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        if (params == null) {
            return;
        }
        switch (badgePosition) {
            case POSITION_TOP_LEFT:
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.setMargins(horizontalMargin, verticalMargin, 0, 0);
                break;
            case POSITION_BOTTOM_LEFT:
                params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                params.setMargins(horizontalMargin, 0, 0, verticalMargin);
                break;
            case POSITION_BOTTOM_RIGHT:
                params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                // For example, margins (8, 4) at POSITION_BOTTOM_RIGHT give right 8 and bottom 4,
                // so the horizontal margin lands on the right side.
                params.setMargins(0, 0, horizontalMargin, verticalMargin);
                break;
            case POSITION_CENTER:
                params.gravity = Gravity.CENTER;
                params.setMargins(0, 0, 0, 0);
                break;
            case POSITION_TOP_RIGHT:
            default:
                params.gravity = Gravity.RIGHT | Gravity.TOP;
                params.setMargins(0, verticalMargin, horizontalMargin, 0);
                break;
        }
        // Setting the params again requests a new layout, which changing the fields of the held
        // object alone does not do.
        setLayoutParams(params);
    }
}
