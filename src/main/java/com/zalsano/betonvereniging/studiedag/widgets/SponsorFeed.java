/*
 * Shows sponsor logos side by side in a row that scrolls sideways, with each logo sized so that
 * the chosen count of logos fills the visible width. init gives the scroll view one horizontal row
 * as its only child, and loadImages fills that row. loadImages clears the row at once but builds
 * the new logos in a posted runnable, which runs after layout has given the view a width. A count
 * set before that runnable runs decides the logo width.
 */
package com.zalsano.betonvereniging.studiedag.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsano.betonvereniging.studiedag.models.mainmodels.SponsorModel;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;

import java.util.List;

/**
 * The home screen's sponsor logos in one row that scrolls sideways, countOfDisplayedLogos of them
 * in the visible width. Tapping a logo goes where the sponsor leads (ViewUtils.sponsorFeedClicked).
 */
public class SponsorFeed extends HorizontalScrollView {

    private LinearLayout row;
    /**
     * This value is kept at least 1 by the setter, so the division in loadImages never divides by
     * zero.
     */
    private int countOfDisplayedLogos = 1;

    public SponsorFeed(Context context) {
        super(context);
        init(context);
    }

    public SponsorFeed(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SponsorFeed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The row wraps its content, so it can grow wider than the scroll view; that extra width
        // is what makes it scroll.
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setCountOfDisplayedLogos(int countOfDisplayedLogos) {
        // For example, 0 or -3 becomes 1, which means one logo per screen width.
        this.countOfDisplayedLogos = Math.max(countOfDisplayedLogos, 1);
    }

    /**
     * Replaces the logos with those of these sponsors, in the list's order.
     */
    public void loadImages(final List<SponsorModel> sponsors) {
        row.removeAllViews();
        post(new Runnable() {
            @Override
            public void run() {
                // Before the first layout, getWidth() is 0, so the screen width is used instead.
                int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
                // For example, a width of 1080, padding of 20 on each side and a count of 4 give
                // (1080 - 40) / 4 = 260 px per logo. Integer division drops any remainder.
                int logoWidth = (width - getPaddingLeft() - getPaddingRight()) / countOfDisplayedLogos;
                for (final SponsorModel sponsor : sponsors) {
                    ImageView logo = new ImageView(getContext());
                    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    logo.setAdjustViewBounds(false);
                    logo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // sponsor is final and belongs to this loop pass, so each logo opens
                            // its own sponsor.
                            ViewUtils.sponsorFeedClicked(getContext(), sponsor);
                        }
                    });
                    row.addView(logo, new LinearLayout.LayoutParams(logoWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                    // The logo is already in the row, so the image arrives later and fills a slot
                    // that is already laid out.
                    AsyncImageLoader.displayImage(logo, sponsor.getImage());
                }
            }
        });
    }
}
