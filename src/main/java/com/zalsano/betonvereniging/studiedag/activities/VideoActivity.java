package com.zalsano.betonvereniging.studiedag.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.R;

/**
 * Plays the YouTube video whose id is the "identifier" extra. The player starts at once; the
 * preview with its start button comes back when the player cannot start.
 */
public class VideoActivity extends DetailsYouTubeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String identifier = getIntent().getStringExtra("identifier");
        if (TextUtils.isEmpty(identifier)) {
            finish();
            return;
        }
        instantiateYoutube(identifier);
        findViewById(getYoutubeStartButtonId()).performClick();
    }

    @Override
    protected int getYoutubeStartButtonId() {
        return R.id.video_start;
    }

    @Override
    protected int getYoutubePreviewImageId() {
        return R.id.video_preview;
    }

    @Override
    protected int getYoutubeFrameContainerId() {
        return R.id.video_frame;
    }

    @Override
    protected int getMainScrollId() {
        return R.id.video_scroll;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activities_video;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isDiffUpdateProhibited() {
        return true;
    }
}
