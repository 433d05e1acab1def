/*
 * Base for detail screens that show one YouTube video inline: first a preview image with a start
 * button, and a YouTubePlayerSupportFragment only after the button is tapped. Subclasses supply
 * the view ids through the four abstract getters and call instantiateYoutube with the link, which
 * stores mTubeLink, loads the preview and wires the button. A tap hides the preview, creates the
 * player fragment and initializes it with this activity as listener. onInitializationSuccess then
 * attaches fullscreen and state listeners and loads the parsed video id. hideYoutubePlayer
 * restores the preview and clears the player references, so the next tap builds a new player.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class DetailsYouTubeActivity extends BaseActivity implements YouTubePlayer.OnInitializedListener {

	/**
	 * URL pattern of the max-resolution preview image of a video
	 * */
	public static final String PREVIEW_MAX = "http://img.youtube.com/vi/%s/maxresdefault.jpg";

	// Main scroll view of the content
	private ScrollView vMainScroll;

	// YouTube main player
    private YouTubePlayer tubePlayer;

	/**
	 * Link passed to instantiateYoutube; it is parsed again when the player initializes and set to
	 * null by hideYoutube.
	 */
	private String mTubeLink;
    
    /**
     * Kept in step by the fullscreen listener; it decides whether back leaves full screen or
     * closes the activity.
     */
    private boolean tubeFullScreen;

	// YouTube player fragment of entities
	private YouTubePlayerSupportFragment youTubePlayerFragmentSet;

	// Indicates that we should hide set youtube player after exit of the full screen mode
	private boolean hidePlayerAfterReturnFromFullscreen;

	// Preview of the set -> image view
	private ImageView youtubePreview;

	// Button (image) that starts set video
	private View youtubeStartButton;
	
	/**
	 * Set in onInitializationSuccess when the id part of the link contains '?' and "rel=0"; the
	 * player is then removed when the video ends.
	 */
	private boolean hideTubePlayerAtTheEnd;
    
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        // On failure the preview and start button come back in place of the player.
        hideYoutubePlayer();
    }
    
    @Override
    public void onBackPressed() {
        // In full screen, back pauses the video and leaves full screen instead of closing the
        // screen.
        if(tubeFullScreen)
        {
            tubePlayer.pause();
            tubePlayer.setFullscreen(false);
            tubeFullScreen = false;
        }
        else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        if (vMainScroll == null)
			vMainScroll = (ScrollView) findViewById(getMainScrollId());

		// A restored player keeps its state; only a fresh player gets listeners and a video
		// loaded.
		if (!wasRestored) {
            this.tubePlayer = youTubePlayer;
            this.tubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                @Override
                public void onFullscreen(boolean b) {
                    tubeFullScreen = b;
                    if(!b){
                        // After leaving full screen, it waits for the next layout pass and then
                        // scrolls to the bottom; the listener removes itself so that this happens
                        // only once.
                        vMainScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                vMainScroll.fullScroll(View.FOCUS_DOWN);
                                vMainScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });

                        // Set by onVideoEnded when the video ended in full screen, so the player
                        // is removed only after full screen has been left.
                        if (hidePlayerAfterReturnFromFullscreen)
                            hideYoutubePlayer();
                    }
                }
            });
			tubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
				@Override
				public void onLoading() {
				}

				@Override
				public void onLoaded(String s) {
				}

				@Override
				public void onAdStarted() {
				}

				@Override
				public void onVideoStarted() {
					// A new playback cancels a hide that is still pending from an earlier end.
					hidePlayerAfterReturnFromFullscreen = false;
				}

				@Override
				public void onVideoEnded() {
					// The else belongs to the inner if: at the end the player is hidden directly
					// if not full screen, otherwise full screen is left first and the hide is
					// deferred.
					if (hideTubePlayerAtTheEnd)
						if (!tubeFullScreen)
							hideYoutubePlayer();
						else {
							tubePlayer.setFullscreen(false);
							hidePlayerAfterReturnFromFullscreen = true;
						}

				}

				@Override
				public void onError(YouTubePlayer.ErrorReason errorReason) {
				}
			});

            youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);

			String id = getYouTubeId(Uri.parse(mTubeLink));
			int index = id.indexOf('?');
			hideTubePlayerAtTheEnd = index >= 0 && id.toLowerCase().contains("rel=0");

            youTubePlayer.loadVideo(index >= 0 ? id.substring(0, index) : id);
        }
    }

	private String getYouTubeId(Uri youTubeUrl) {
		// The "v" query parameter wins; otherwise the last slash-separated piece of the whole link
		// is used, which can still carry a query string that callers cut at '?'.
		String pathSegment = youTubeUrl.getQueryParameter("v");
		if(pathSegment == null) {
			final String[] split = youTubeUrl.toString().split("/");
			pathSegment = split[split.length - 1];
		}
		return pathSegment;
	}

	private void hideYoutubePlayer() {
		// With no player fragment there is nothing to remove, so repeated calls do nothing.
		if (youTubePlayerFragmentSet == null)
			return;
		// The fragment is removed and the start button's parent and the preview are shown again.
		getSupportFragmentManager().beginTransaction().remove(youTubePlayerFragmentSet).commit();
		((View) youtubeStartButton.getParent()).setVisibility(View.VISIBLE);
		youtubePreview.setVisibility(View.VISIBLE);
		tubePlayer = null;
		youTubePlayerFragmentSet = null;
	}

	public void instantiateYoutube(String link) {
		if(TextUtils.isEmpty(link))
			throw new IllegalArgumentException("Youtube link can not be empty");
		mTubeLink = link;

		String s = getYouTubeId(Uri.parse(mTubeLink));
		int index = s.indexOf('?');
		youtubePreview = (ImageView) findViewById(getYoutubePreviewImageId());
		ImageLoader.getInstance().displayImage(
				String.format(PREVIEW_MAX, index >= 0 ? s.substring(0, index) : s), youtubePreview);
		// getDimension returns pixels, so dp is a pixel margin used on all four sides.
		int dp = (int) getResources().getDimension(R.dimen.youtube_margin);
		
		// Width is the window width minus the margin on both sides.
		int width = (int) (ImageUtils.getXWindowSize(this) - (dp * 2));
		
		// Height is a fixed fraction of the width; a width of 1000 gives 562.
		int height = (int) (0.5620689655172414 * width);
		
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width, height);
		imageParams.setMargins(dp, dp, dp, dp);
		ViewGroup vYtContainer = (ViewGroup) findViewById(getYoutubeFrameContainerId());
		vYtContainer.setLayoutParams(imageParams);
		vYtContainer.setVisibility(View.VISIBLE);
		((GradientDrawable) findViewById(R.id.youtube_start_background)
				.getBackground()).setColor(getActionBarBgColor());
		youtubeStartButton = findViewById(getYoutubeStartButtonId());
		((View) youtubeStartButton.getParent()).setLayoutParams(new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		youtubeStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps are ignored while a player already exists.
				if (tubePlayer == null) {
					((View) youtubeStartButton.getParent()).setVisibility(View.GONE);
					youtubePreview.setVisibility(View.GONE);
					youTubePlayerFragmentSet = new YouTubePlayerSupportFragment();
					youTubePlayerFragmentSet.initialize(getString(R.string.api_key),
							DetailsYouTubeActivity.this);
					getSupportFragmentManager().beginTransaction().replace(getYoutubeFrameContainerId(), youTubePlayerFragmentSet).commit();
				}

			}
		});
	}

	protected void hideYoutube() {
		hideYoutubePlayer();
		// The container is hidden and the link is cleared as well, so instantiateYoutube has to be
		// called again before the video can be shown.
		findViewById(getYoutubeFrameContainerId()).setVisibility(View.GONE);
		mTubeLink = null;
	}

	protected abstract int getYoutubeStartButtonId();

	protected abstract int getYoutubePreviewImageId();

	protected abstract int getYoutubeFrameContainerId();

	protected abstract int getMainScrollId();
}
