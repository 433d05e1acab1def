package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.utils.TwitterUtils;

import java.util.Date;

/**
 * One tweet of the Twitter feed as the feed list shows it: who posted it (name, @account and
 * profile picture), when, and its text. The OAuth and sharing side is sharing.TwitterModel.
 */
public class TwitterModel {

    private String statusId;
    private String username;
    private String screenName;
    private String pictureUrl;
    private String message;
    private Date createdAt;

    /**
     * @param statusId   the tweet's id, used to retweet it
     * @param username   the poster's name
     * @param screenName the poster's account name, without "@"
     * @param pictureUrl the poster's profile picture, empty for none
     * @param message    the tweet's text
     * @param createdAt  when it was posted
     */
    public TwitterModel(String statusId, String username, String screenName, String pictureUrl,
                        String message, Date createdAt) {
        this.statusId = statusId;
        this.username = username;
        this.screenName = screenName;
        this.pictureUrl = pictureUrl;
        this.message = message;
        this.createdAt = createdAt;
    }

    public String getStatusId() {
        return statusId;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The account name as it is shown: "@" and the screen name.
     */
    public String getAtUsername() {
        return "@" + screenName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    /**
     * The header line: name, age of the tweet and @account, coloured by the given utils.
     */
    public CharSequence getPreparedTweetInfo(TwitterUtils utils) {
        return utils.makeTweetInfo(this, utils.getTweetAge(createdAt));
    }

    /**
     * The text as HTML for Html.fromHtml: special characters escaped and line breaks kept.
     */
    public String getPreparedMessage() {
        return TextUtils.htmlEncode(message == null ? "" : message).replace("\n", "<br>");
    }
}
