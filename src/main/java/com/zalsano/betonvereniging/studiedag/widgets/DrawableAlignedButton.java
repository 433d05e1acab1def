package com.zalsano.betonvereniging.studiedag.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

/**
 * A button whose left drawable stays right beside its text, the two centred together, instead of
 * the drawable sitting at the button's left edge.
 */
public class DrawableAlignedButton extends Button {

    public DrawableAlignedButton(Context context) {
        super(context);
        init();
    }

    public DrawableAlignedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawableAlignedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Drawn from the left, then shifted right by half the free room.
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        // Measured as shown, so after an all-caps transformation too.
        CharSequence shown = getTransformationMethod() != null
                ? getTransformationMethod().getTransformation(getText(), this) : getText();
        float contentWidth = getPaint().measureText(shown.toString());
        if (left != null) {
            contentWidth += left.getIntrinsicWidth() + getCompoundDrawablePadding();
        }
        float room = getWidth() - getPaddingLeft() - getPaddingRight();
        float offset = Math.max((room - contentWidth) / 2f, 0);
        canvas.save();
        canvas.translate(offset, 0);
        super.onDraw(canvas);
        canvas.restore();
    }
}
