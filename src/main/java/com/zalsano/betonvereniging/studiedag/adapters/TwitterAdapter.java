/*
 * Backs a list of tweets. The constructor reads six colours from the look-and-feel table through a
 * database helper that it obtains and then releases. Four of those colours go to a TwitterUtils
 * that formats each tweet's info line. getView inflates or reuses a row and binds the author
 * picture through the Universal Image Loader, the info line, and the message, which is parsed as
 * HTML and has its web URLs linkified. The retweet button is tagged with the status id; tapping it
 * starts ShareActivity for a result, which requires the context to be a BaseActivity.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.activities.ShareActivity;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.sharing.TwitterModel;
import com.zalsano.betonvereniging.studiedag.utils.TwitterUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

/**
 * Adapter is responsible for showing a list of tweets
 */
public class TwitterAdapter extends BaseAdapter {

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private List<com.zalsano.betonvereniging.studiedag.models.mainmodels.TwitterModel> tweets;
    private Context context;
    /**
     * Content and link colours are applied once per inflated row, so recycled rows keep them
     * without setting them again.
     */
    private int contentColor;
    private int linkColor;
    /**
     * Built once in the constructor from the author, date, account and separator colours, then
     * passed to each model to format its info line.
     */
    private TwitterUtils tUtils;

    /* Opens the share screen to retweet the status whose id is the view's tag */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the image model slot is filled here; the retweet request itself is carried by
            // the action and status id set next.
            ObjectToShare message = new ObjectToShare(null,
                    null, null, null, new ImageModel());
            message.setTwitterAction(TwitterModel.TwitterAction.RETWEET);
            // getView sets this tag on every bind, so it holds the status of the tweet the row
            // currently shows; a null tag would become the text "null".
            message.setTwitterStatusId(String.valueOf(v.getTag()));
            ((BaseActivity) context).startActivityForResult(new Intent(context, ShareActivity.class)
                            .putExtra("message_object", message)
                            .putExtra("reTweet", true),
                    0);
        }
    };

    /**
     * Keeps the list by reference and reads all colours here rather than per row, so the database
     * is touched once per adapter.
     */
    public TwitterAdapter(List<com.zalsano.betonvereniging.studiedag.models.mainmodels.TwitterModel> tweets,
            Context context) {
        this.tweets = tweets;
        this.context = context;

        // Images reset the view before loading, are cached on disk and scaled exactly, and decode
        // as RGB_565 (two bytes per pixel instead of four). They honour EXIF orientation and fade
        // in over 300 ms.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a shared singleton, so this configures loader state beyond this adapter.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // Owner key passed to every colour lookup below.
        String owner = String.valueOf(107);
        // The helper is reference counted by OpenHelperManager; the finally block releases it even
        // when a lookup throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        int authorColor;
        int accountColor;
        int dateColor;
        int separatorColor;
        // If any lookup throws, the exception leaves the constructor after the release, so the
        // local colours are never used unassigned.
        try {
            contentColor = dbHelper.getPreparedQueries().getLooknFeelColor(owner, 4);
            linkColor = dbHelper.getPreparedQueries().getLooknFeelColor(owner, 6);
            authorColor = dbHelper.getPreparedQueries().getLooknFeelColor(owner, 8);
            accountColor = dbHelper.getPreparedQueries().getLooknFeelColor(owner, 9);
            dateColor = dbHelper.getPreparedQueries().getLooknFeelColor(owner, 7);
            separatorColor = dbHelper.getPreparedQueries().getLooknFeelColor(owner, 3);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        // Author, account, date and separator colours are needed only by TwitterUtils, so they
        // stay local to the constructor.
        tUtils = new TwitterUtils(context, authorColor
                , dateColor, accountColor, separatorColor);
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Object getItem(int item) {
        return tweets.get(item);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Only newly inflated rows look up their views and set text colours; recycled rows get the
        // cached holder from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.twitter_list_row, parent, false);
            holder = new ViewHolder();

            holder.image = (ImageView) convertView.findViewById(R.id.picture);
            holder.reTweet = (ImageView) convertView.findViewById(R.id.re_tweet);
            holder.text = (TextView) convertView.findViewById(R.id.message);
            holder.text.setLinkTextColor(linkColor);
            holder.text.setTextColor(contentColor);
            holder.info = (TextView) convertView.findViewById(R.id.info);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        com.zalsano.betonvereniging.studiedag.models.mainmodels.TwitterModel model = tweets.get(position);
        // The same listener serves every row; the tag set next tells it which status to retweet.
        holder.reTweet.setOnClickListener(onClickListener);
        holder.reTweet.setTag(model.getStatusId());
        String pictureUrl;
        // Tweets without a picture fall back to a bundled drawable URI, so the loader still
        // handles the view in both cases.
        if (!TextUtils.isEmpty(model.getPictureUrl())) {
            pictureUrl = model.getPictureUrl();
        } else {
            pictureUrl = "drawable://2130837709";
        }
        /* Prevent re-loading images */
        if (holder.image.getTag() == null || !holder.image.getTag().equals(pictureUrl)) {
            // Reached only when the URL differs from the last one loaded into this view. Clearing
            // first stops a recycled row from showing the previous tweet's picture while the new
            // one loads.
            holder.image.setImageBitmap(null);
            imageLoader.displayImage(pictureUrl, holder.image, options);
            // Remembering the URL lets a rebind with the same picture skip the loader.
            holder.image.setTag(pictureUrl);
        }
        /* Set tweet info to holder */
        holder.info.setText(model.getPreparedTweetInfo(tUtils));
        // The message is parsed as HTML first; Linkify then adds spans for bare web URLs on the
        // resulting text.
        holder.text.setText(Html.fromHtml(model.getPreparedMessage()));
        /* Auto add links for clicking */
        Linkify.addLinks(holder.text, Linkify.WEB_URLS);
        return convertView;
    }

    /**
     * Stored in the row's tag so findViewById runs once per inflated row.
     */
    public class ViewHolder {
        public ImageView image;
        public TextView text;
        public TextView info;
        public ImageView reTweet;

    }

}
