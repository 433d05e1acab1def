package com.zalsano.betonvereniging.studiedag.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Colours and icons of the action bar's search view, set through the views inside it. Each setter
 * returns this, so calls chain: SearchViewStyle.on(searchView).setTextColor(c).setHintTextColor(c).
 */
public class SearchViewStyle {

    private final SearchView searchView;

    private SearchViewStyle(SearchView searchView) {
        this.searchView = searchView;
    }

    public static SearchViewStyle on(SearchView searchView) {
        return new SearchViewStyle(searchView);
    }

    private EditText getQueryText() {
        return (EditText) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
    }

    /**
     * A text cursor of this colour, 2 dp wide. Android takes a cursor drawable from 10 (API 29)
     * on; before that the theme's cursor stays.
     */
    public SearchViewStyle setCursorColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color);
            cursor.setSize(Math.round(2 * searchView.getResources().getDisplayMetrics().density), 0);
            getQueryText().setTextCursorDrawable(cursor);
        }
        return this;
    }

    public SearchViewStyle setTextColor(int color) {
        getQueryText().setTextColor(color);
        return this;
    }

    public SearchViewStyle setHintTextColor(int color) {
        getQueryText().setHintTextColor(color);
        return this;
    }

    public SearchViewStyle setCloseBtnImageResource(int drawableRes) {
        ((ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn)).setImageResource(drawableRes);
        return this;
    }

    /**
     * Puts the icon in front of the hint text, sized to the text.
     */
    public SearchViewStyle setSearchHintDrawable(int drawableRes) {
        EditText queryText = getQueryText();
        Drawable icon = AppCompatResources.getDrawable(searchView.getContext(), drawableRes);
        int size = Math.round(queryText.getTextSize() * 1.25f);
        icon.setBounds(0, 0, size, size);

        SpannableStringBuilder hint = new SpannableStringBuilder("   ");
        hint.setSpan(new ImageSpan(icon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (queryText.getHint() != null) {
            hint.append(queryText.getHint());
        }
        queryText.setHint(hint);
        return this;
    }
}
