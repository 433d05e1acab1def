package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube player interface (the player library is not served): the calls and
 * listeners that the app uses.
 */
public interface YouTubePlayer {

    /**
     * Fullscreen control flag: the player shows and hides the system bars itself.
     */
    int FULLSCREEN_FLAG_CONTROL_SYSTEM_UI = 2;

    /**
     * Whatever hands out players; the player fragment is one.
     */
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    /**
     * Why a video failed. The stand-in plays nothing and reports no errors.
     */
    enum ErrorReason {
        NOT_PLAYABLE
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    void loadVideo(String videoId);

    void pause();

    void setFullscreen(boolean fullscreen);

    void setFullscreenControlFlags(int flags);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);
}
