/*
 * Lists the chat partners held in a list of MMUserModel. getView reuses a recycled row when one is
 * given, reads the cached views from its holder, and fills every field from the user at that
 * position. The invite and score flags and the score pattern are fixed when the adapter is built,
 * so a change to them takes effect only in a new adapter. getItemId returns the user's own id
 * instead of the position.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;

import java.util.List;

/**
 * Chat partners of the current user: name, "position, company", picture and the number of unread
 * messages from that partner (hidden at 0). The match score is shown only where meeting
 * invitations and scores are both enabled.
 */
public class NetworkingChatListAdapter extends ArrayAdapter<MMUserModel> {

    private LayoutInflater inflater;
    private boolean inviteEnabled;
    private boolean scoreEnabled;
    private String scorePattern;

    public NetworkingChatListAdapter(Context context, List<MMUserModel> users, boolean inviteEnabled, boolean scoreEnabled) {
        super(context, R.layout.networking_chat_list_row, users);
        this.inflater = LayoutInflater.from(context);
        this.inviteEnabled = inviteEnabled;
        this.scoreEnabled = scoreEnabled;
        // This is a format pattern that getView fills with the user's score.
        this.scorePattern = context.getString(R.string.invite_score);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the user's id, so it stays the same for a user whose position in the list
        // changes.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // When there is no recycled view, a row is inflated and its views are looked up once. A
        // recycled view already carries its ViewHolder in the tag.
        if (v == null) {
            v = inflater.inflate(R.layout.networking_chat_list_row, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.subTitle = (TextView) v.findViewById(R.id.sub_title);
            holder.score = (TextView) v.findViewById(R.id.score);
            holder.badge = (TextView) v.findViewById(R.id.number_badge);
            holder.image = (ImageView) v.findViewById(R.id.image);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        MMUserModel user = getItem(position);
        holder.title.setText(user.getFullName());

        ListRowUtils.bindPositionAndCompany(holder.subTitle, user.getPosition(), user.getCompany());

        // The score shows only when both flags are set. For example, invites on and scores off
        // hides it. Both branches set the visibility, so a recycled row never keeps the previous
        // user's score.
        if (inviteEnabled && scoreEnabled) {
            holder.score.setText(String.format(scorePattern, user.getScore()));
            holder.score.setVisibility(View.VISIBLE);
        } else {
            holder.score.setVisibility(View.GONE);
        }

        int count = user.getChatCount();
        // A count of 3 shows the badge "3", and a count of 0 hides it. Each branch sets the
        // visibility, so a recycled row never shows the previous user's badge.
        if (count > 0) {
            holder.badge.setText(String.valueOf(count));
            holder.badge.setVisibility(View.VISIBLE);
        } else {
            holder.badge.setVisibility(View.GONE);
        }

        ListRowUtils.bindImage(holder.image, user.getImageId());
        return v;
    }

    private class ViewHolder {
        TextView title;
        TextView subTitle;
        TextView score;
        TextView badge;
        ImageView image;
    }
}
