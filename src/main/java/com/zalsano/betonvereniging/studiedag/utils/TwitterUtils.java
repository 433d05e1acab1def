/*
 * Formats tweet metadata for display: makeTweetInfo builds a coloured line of author, separator,
 * date, separator and at-username, and getTweetAge turns a tweet date into a today, yesterday or
 * days-ago phrase. The colours, the separator and the start of the current day are fixed in the
 * constructor, so ages stay relative to the day the instance was created.
 */
package com.zalsano.betonvereniging.studiedag.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TwitterModel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TwitterUtils {

    private int accountColor;
    private int authorColor;
    private int dateColor;
    private int separatorColor;

    private String separator;
    private int sepLength;
    private String wrongTime;

    private Calendar calTodayStart;
    private Context mContext;
    public TwitterUtils(Context context, int authorColor, int dateColor, int accountColor, int separatorColor) {
        // The separator is the line string padded with one space on each side. Its length is
        // cached because makeTweetInfo uses it for the span offsets.
        separator = String.format(" %s ", context.getString(R.string.line));
        sepLength = separator.length();
        this.authorColor = authorColor;
        this.dateColor = dateColor;
        this.accountColor = accountColor;
        this.separatorColor = separatorColor;
        wrongTime = context.getString(R.string.unknown_time);
        // Start of the current day, used as reference for tweet ages
        calTodayStart = new GregorianCalendar();
        calTodayStart.set(Calendar.MILLISECOND, 0);
        calTodayStart.set(Calendar.SECOND, 0);
        calTodayStart.set(Calendar.MINUTE, 0);
        calTodayStart.set(Calendar.HOUR_OF_DAY, 0);
        // Makes the calendar recompute its time from the fields just set; the returned value is
        // not used.
        calTodayStart.getTimeInMillis();
        mContext = context;
    }

    /**
     * Span offsets follow the format order. For example, with username "Ann", a 3-character
     * separator and dt "today", the date spans 6 to 11 and the account starts at 14. Both
     * usernames must be non-null for the length calls.
     */
    public CharSequence makeTweetInfo(TwitterModel model, String dt){
        Spannable info;
        String finalText = String.format("%s%s%s%s%s",
                model.getUsername(),
                separator,
                dt,
                separator,
                model.getAtUsername());
        info = new SpannableString(finalText);
        int userNameLength = model.getUsername().length();
        int dateStart = userNameLength + sepLength;
        int dateEnd = dateStart + dt.length();
        int accountStart = dateEnd + sepLength;
        info.setSpan(new ForegroundColorSpan(authorColor), 0, userNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setSpan(new ForegroundColorSpan(separatorColor), userNameLength, dateStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setSpan(new ForegroundColorSpan(dateColor), dateStart, dateEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setSpan(new ForegroundColorSpan(separatorColor), dateEnd, accountStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setSpan(new ForegroundColorSpan(accountColor), accountStart, accountStart+model.getAtUsername().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return info;
    }

    public String getTweetAge(Date dt) {
        String text;
        try {
            // Gives the days between the tweet and today's midnight as a fraction; a tweet 36
            // hours before midnight gives -1.5, which falls through to ceil(1.5) = 2 days ago. A
            // time a full day or more after midnight, or any exception such as a null date, yields
            // the unknown_time text.
            float fdays = (float)(dt.getTime() - calTodayStart.getTimeInMillis()) / 86400000.0f;
            if (fdays >= 1)
                throw new Exception("Future tweets not allowed");
            else if (fdays >= 0)
                text = mContext.getString(R.string.today);
            else if (fdays >= -1)
                text = mContext.getString(R.string.yesterday);
            else {
                int days = (int)Math.ceil(-fdays);
                text =  days +" " + mContext.getResources().getQuantityString(R.plurals.twitter_days_ago, days);
            }
        } catch (Exception e) {
            text = wrongTime;
        }
        return text;
    }
}
