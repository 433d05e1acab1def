package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube player's initialisation result (the player library is not served).
 * The stand-in player always initialises, so success is the only result.
 */
public enum YouTubeInitializationResult {
    SUCCESS
}
