package com.zalsano.betonvereniging.studiedag.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pointer of a chat bubble: a triangle filled with the bubble's colour that points away from
 * the bubble. A pointer in the left half of its row points left, one in the right half points
 * right.
 */
public class TriangleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TriangleView(Context context) {
        super(context);
        init();
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * True when the view's centre lies in the left half of its row: the first ancestor more than
     * four times as wide as the view.
     */
    private boolean pointsLeft() {
        float x = getLeft() + getWidth() / 2f;
        View row = this;
        while (row.getParent() instanceof View) {
            row = (View) row.getParent();
            if (row.getWidth() > getWidth() * 4) {
                return x < row.getWidth() / 2f;
            }
            x += row.getLeft();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        path.reset();
        if (pointsLeft()) {
            path.moveTo(w, 0);
            path.lineTo(0, h / 2f);
            path.lineTo(w, h);
        } else {
            path.moveTo(0, 0);
            path.lineTo(w, h / 2f);
            path.lineTo(0, h);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
