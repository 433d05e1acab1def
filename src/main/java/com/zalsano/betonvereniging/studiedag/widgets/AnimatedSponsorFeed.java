package com.zalsano.betonvereniging.studiedag.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.zalsano.betonvereniging.studiedag.models.mainmodels.SponsorModel;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;

import java.util.List;

/**
 * The home screen's sponsor logos shown page after page, with the in and out animations and the
 * flip interval the home screen sets. Tapping a logo goes where the sponsor leads
 * (ViewUtils.sponsorFeedClicked).
 */
public class AnimatedSponsorFeed extends ViewFlipper {

    private int countOfDisplayedLogos = 1;

    public AnimatedSponsorFeed(Context context) {
        super(context);
    }

    public AnimatedSponsorFeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountOfDisplayedLogos(int countOfDisplayedLogos) {
        this.countOfDisplayedLogos = Math.max(countOfDisplayedLogos, 1);
    }

    /**
     * Replaces the pages with these sponsors' logos and starts flipping when there is more than one
     * page. With groupLogos each page holds countOfDisplayedLogos logos side by side, otherwise one
     * logo. A height of -1 lets the pages fill the view; another height is the logos' height in
     * pixels.
     */
    public void loadImages(List<SponsorModel> sponsors, int height, boolean groupLogos) {
        stopFlipping();
        removeAllViews();
        int perPage = groupLogos ? countOfDisplayedLogos : 1;
        int logoHeight = height == -1 ? ViewGroup.LayoutParams.MATCH_PARENT : height;
        LinearLayout page = null;
        for (int i = 0; i < sponsors.size(); i++) {
            if (i % perPage == 0) {
                page = new LinearLayout(getContext());
                page.setOrientation(LinearLayout.HORIZONTAL);
                page.setWeightSum(perPage);
                addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, logoHeight));
            }
            final SponsorModel sponsor = sponsors.get(i);
            ImageView logo = new ImageView(getContext());
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.sponsorFeedClicked(getContext(), sponsor);
                }
            });
            page.addView(logo, new LinearLayout.LayoutParams(0, logoHeight, 1));
            AsyncImageLoader.displayImage(logo, sponsor.getImage());
        }
        if (getChildCount() > 1) {
            startFlipping();
        }
    }
}
