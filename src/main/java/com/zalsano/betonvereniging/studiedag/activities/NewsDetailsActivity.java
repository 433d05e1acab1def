package com.zalsano.betonvereniging.studiedag.activities;

import android.text.TextUtils;
import android.view.View;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NewsModel;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One news item, by the "id" extra: image, date, text, tags and the linked tweet or video, with
 * favourite and share actions.
 */
public class NewsDetailsActivity extends ItemDetailsActivity<NewsModel> {

    private String date;

    @Override
    protected int getActionType() {
        return 5;
    }

    @Override
    protected RuntimeExceptionDao<NewsModel, Integer> getDao(SQLiteDataHelper dbHelper) {
        return dbHelper.getNewsDAO();
    }

    @Override
    protected void initData(SQLiteDataHelper dbHelper) {
        date = model.getDate() == null ? null
                : new SimpleDateFormat("d MMMM yyyy, HH:mm", new Locale(Global.currentLanguage)).format(model.getDate());
    }

    @Override
    protected void setData() {
        setDetailsHeader(model.getTitle(), date, model.getImageId());
        showDetailsDescription(TextUtils.isEmpty(model.getFullDescription()) ? model.getBriefDescription()
                : model.getFullDescription(), interactiveColor);

        addDetailsItem(itemsContainer, model.getTwitter(), R.id.twitter, R.drawable.ic_details_twitter, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getYoutube(), R.id.link, R.drawable.content_link, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, tags, -1, R.drawable.tags, null, interactiveColor);
    }

    @Override
    protected boolean hasFavorite() {
        return true;
    }

    @Override
    protected boolean isFavorite() {
        return model.isFavorite();
    }

    @Override
    protected void setItemFavorite(boolean favorite) {
        model.setFavorite(favorite);
    }

    @Override
    protected void onItemClick(View v) {
        switch (v.getId()) {
            case R.id.twitter:
                ActivityUnits.goToWebSite(this, model.getTwitter());
                break;
            case R.id.link:
                ActivityUnits.goToWebSite(this, model.getYoutube());
                break;
        }
    }

    @Override
    protected ObjectToShare getShareMessage() {
        ObjectToShare message = new ObjectToShare(model.getTitle(), model.getBriefDescription(),
                null, model.getTitle(), new ImageModel());
        message.setDate(date);
        message.setImageId(model.getImageId());
        return message;
    }
}
