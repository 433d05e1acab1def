package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the YouTube player fragment (the player library is not served). Once initialised
 * and shown it reports success to its listener with a player that plays nothing: a loaded video
 * is named on a dark panel, and the player reports it loaded but never started.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private YouTubePlayer.OnInitializedListener initializedListener;
    private TextView label;

    /**
     * Initialisation finishes after the fragment's view exists, on the main thread, as the
     * listener expects it asynchronously. The stand-in needs no key, so apiKey is not checked.
     */
    public void initialize(String apiKey, YouTubePlayer.OnInitializedListener listener) {
        initializedListener = listener;
        if (label != null) {
            reportInitialized();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundColor(Color.BLACK);
        label = new TextView(inflater.getContext());
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        frame.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (initializedListener != null) {
            reportInitialized();
        }
        return frame;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        label = null;
    }

    /**
     * wasRestored is false: the stand-in keeps no player state across recreation.
     */
    private void reportInitialized() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (initializedListener != null && label != null) {
                    initializedListener.onInitializationSuccess(YouTubePlayerSupportFragment.this, new StandInPlayer(), false);
                }
            }
        });
    }

    private class StandInPlayer implements YouTubePlayer {
        private OnFullscreenListener fullscreenListener;
        private PlayerStateChangeListener stateListener;
        private int fullscreenControlFlags;
        private boolean fullscreen;

        @Override
        public void loadVideo(String videoId) {
            if (stateListener != null) {
                stateListener.onLoading();
            }
            if (label != null) {
                label.setText("Video " + videoId + "\nAfspelen is hier niet mogelijk.");
            }
            if (stateListener != null) {
                stateListener.onLoaded(videoId);
            }
        }

        /**
         * Nothing plays, so there is nothing to pause.
         */
        @Override
        public void pause() {
        }

        /**
         * Leaves or enters fullscreen: with FULLSCREEN_FLAG_CONTROL_SYSTEM_UI the system bars are
         * hidden while fullscreen. The listener hears of each change.
         */
        @Override
        public void setFullscreen(boolean fullscreen) {
            if (this.fullscreen == fullscreen) {
                return;
            }
            this.fullscreen = fullscreen;
            View view = getView();
            if (view != null && (fullscreenControlFlags & FULLSCREEN_FLAG_CONTROL_SYSTEM_UI) != 0) {
                view.setSystemUiVisibility(fullscreen ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE);
            }
            if (fullscreenListener != null) {
                fullscreenListener.onFullscreen(fullscreen);
            }
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            fullscreenControlFlags = flags;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }
    }
}
