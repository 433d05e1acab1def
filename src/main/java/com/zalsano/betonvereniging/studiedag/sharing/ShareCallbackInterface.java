package com.zalsano.betonvereniging.studiedag.sharing;

/**
 * How a sharing model reports to the screen that hosts its sign-in WebView: the result of the
 * sign-in (RESULT_OK with the token, or RESULT_CANCELED with null), and when the WebView is
 * needed on screen.
 */
public interface ShareCallbackInterface {

    void setResponseCode(int responseCode, String text);

    void showWebView();

    void hideWebView();
}
