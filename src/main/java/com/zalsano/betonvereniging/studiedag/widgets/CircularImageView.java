/*
 * Replaces ImageView drawing entirely. onDraw turns the current drawable into a bitmap, paints it
 * through a BitmapShader into a circle centred in the padded area, and strokes a border ring at
 * the circle's outer edge. The two paints and the matrix are reused across draws, but a new shader
 * is built each time, so a new drawable shows on the next draw. The border colour starts white and
 * the width at zero, which draws no ring; the setters change them and redraw.
 */
package com.zalsano.betonvereniging.studiedag.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cropped to a circle (centre-crop), inside a ring of the
 * border colour and width.
 */
public class CircularImageView extends ImageView {

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    /**
     * Kept as an int beside the paint's stroke width because onDraw uses it both to shrink the
     * picture's circle and to place the ring.
     */
    private int borderWidth;

    public CircularImageView(Context context) {
        super(context);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    private Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable that is not a BitmapDrawable is rendered into a new bitmap, because the
        // shader needs one. The bitmap has the drawable's intrinsic size, or the view's size (at
        // least 1 pixel) when it reports none.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(getWidth(), 1);
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The circle fits the smaller side of the padded area. A view with no room left draws
        // nothing.
        float diameter = Math.min(width, height);
        if (diameter <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = diameter / 2f;

        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Centre-crop the picture onto the circle's square.
            float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Example: for a 200 by 100 bitmap and a 50 pixel diameter the scale is 0.5, giving
            // 100 by 50. The translation centres that on (cx, cy), so the middle 50 by 50 square
            // fills the circle.
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
            shader.setLocalMatrix(shaderMatrix);
            bitmapPaint.setShader(shader);
            // The picture's circle stops where the ring begins. With border 4 and radius 25 the
            // image has radius 21, and the ring, stroked on radius 23, covers 21 to 25.
            canvas.drawCircle(cx, cy, radius - borderWidth, bitmapPaint);
        }
        if (borderWidth > 0) {
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
