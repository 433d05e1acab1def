package com.zalsano.betonvereniging.studiedag.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the HTML description of a details screen. Links are drawn in the interactive colour and
 * open outside the view: web pages in the browser, mailto: and tel: in their apps.
 */
public class DetailsWebView extends WebView {

    private int interactiveColor = Color.BLUE;

    public DetailsWebView(Context context) {
        super(context);
        init();
    }

    public DetailsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetailsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    /**
     * The colour of links in the HTML loaded afterwards.
     */
    public void setinteractiveColor(int interactiveColor) {
        this.interactiveColor = interactiveColor;
    }

    /**
     * The HTML is given a style rule for the link colour before it is loaded.
     */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        String style = String.format("<style type=\"text/css\">a{color:#%06X;}img{max-width:100%%;height:auto;}</style>",
                interactiveColor & 0xFFFFFF);
        super.loadDataWithBaseURL(baseUrl, style + (data == null ? "" : data), mimeType, encoding, historyUrl);
    }
}
