/*
 * Shows an image full screen on black, animating it out of the view that was tapped and back into
 * that view when it is closed. The constructor calls show(), which runs onCreate. onCreate builds
 * a frame with the image view and posts the entry animation so that it runs once the view has a
 * size. toSource jumps the image onto the source view's rectangle, and the animation returns it to
 * no transform. A tap calls zoomOut, which animates it back onto the source and then cancels the
 * dialog, so the cancel listener is told. The closing flag makes only the first tap count.
 */
package com.zalsano.betonvereniging.studiedag.widgets.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;

/**
 * Creating this dialog also shows it: the image with this id over the whole screen, growing out of
 * the view it was tapped on. A tap on it shrinks it back into that view and closes the dialog.
 */
public class ZoomInImageDialog extends Dialog {

    /**
     * This duration, in milliseconds, is used for both the zoom in and the zoom out.
     */
    private static final long DURATION = 250;

    private int imageId;
    private View sourceView;
    private ImageView imageView;
    /**
     * Set by the first tap, so further taps during the shrink neither start a second animation nor
     * cancel the dialog twice.
     */
    private boolean closing;

    public ZoomInImageDialog(Context context, int imageId, View sourceView, DialogInterface.OnCancelListener cancelListener) {
        // The full-screen theme, together with the MATCH_PARENT window layout below, lets the
        // image's area cover the whole screen.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.imageId = imageId;
        this.sourceView = sourceView;
        if (cancelListener != null) {
            setOnCancelListener(cancelListener);
        }
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        FrameLayout root = new FrameLayout(getContext());
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
            }
        });
        setContentView(root);
        AsyncImageLoader.displayImage(imageView, imageId);

        // Posting delays the entry until layout, because toSource needs the image view's width and
        // height. If toSource returns early, the image has no transform, so the animation changes
        // nothing and the image just appears full screen.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                toSource();
                imageView.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).setDuration(DURATION).start();
            }
        });
    }

    /**
     * Puts the image where the source view is, at its size, without animation.
     */
    private void toSource() {
        // Zero sizes would make the scale divisions below meaningless, so the image is left full
        // screen.
        if (sourceView == null || imageView.getWidth() == 0 || imageView.getHeight() == 0) {
            return;
        }
        int[] source = new int[2];
        int[] target = new int[2];
        sourceView.getLocationOnScreen(source);
        imageView.getLocationOnScreen(target);
        // For example, a 200 x 150 source and a 1080 x 1920 image view give scales of about 0.185
        // and 0.078. The two axes scale separately, so the image takes the source's shape.
        float scaleX = sourceView.getWidth() / (float) imageView.getWidth();
        float scaleY = sourceView.getHeight() / (float) imageView.getHeight();
        // With the pivot at the top-left corner, scaling keeps that corner in place, so the
        // translation is simply the gap between the two top-left corners.
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        imageView.setScaleX(scaleX);
        imageView.setScaleY(scaleY);
        imageView.setTranslationX(source[0] - target[0]);
        imageView.setTranslationY(source[1] - target[1]);
    }

    private void zoomOut() {
        if (closing) {
            return;
        }
        closing = true;
        // With no source, or an image view that was never laid out, there is nothing to shrink
        // into, so the dialog closes at once.
        if (sourceView == null || imageView.getWidth() == 0) {
            cancel();
            return;
        }
        int[] source = new int[2];
        int[] target = new int[2];
        sourceView.getLocationOnScreen(source);
        imageView.getLocationOnScreen(target);
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        // The end translation is the source's offset from the image's present screen position plus
        // its present translation. The end scale is the same ratio that toSource uses.
        imageView.animate()
                .translationX(source[0] - target[0] + imageView.getTranslationX())
                .translationY(source[1] - target[1] + imageView.getTranslationY())
                .scaleX(sourceView.getWidth() / (float) imageView.getWidth())
                .scaleY(sourceView.getHeight() / (float) imageView.getHeight())
                .setDuration(DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Using cancel rather than dismiss means the cancel listener passed to the
                        // constructor hears of the close.
                        cancel();
                    }
                }).start();
    }
}
