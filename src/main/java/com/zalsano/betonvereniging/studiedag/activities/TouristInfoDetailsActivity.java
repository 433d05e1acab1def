package com.zalsano.betonvereniging.studiedag.activities;

import android.view.View;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TouristInfoModel;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * One tourist information item, by the "id" extra: image, description, contact rows, the place
 * on the phone's map, the brochure and the sessions it belongs to, with favourite and share
 * actions.
 */
public class TouristInfoDetailsActivity extends ItemDetailsActivity<TouristInfoModel> {

    @Override
    protected int getActionType() {
        return 15;
    }

    @Override
    protected RuntimeExceptionDao<TouristInfoModel, Integer> getDao(SQLiteDataHelper dbHelper) {
        return dbHelper.getTouristDAO();
    }

    @Override
    protected void setData() {
        setDetailsHeader(model.getTitle(), model.getBriefDescription(), model.getImageId());
        showDetailsDescription(model.getFullDescription(), interactiveColor);

        addDetailsItem(itemsContainer, model.getAddress(), R.id.address, R.drawable.address, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, getDialNumber(model.getPhone()), R.id.telephone, R.drawable.phone, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getEmail(), R.id.email, R.drawable.ic_details_email, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getWebsite(), R.id.website, R.drawable.web, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getPdfUrl(), R.id.link, R.drawable.content_file, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getYoutube(), R.id.info, R.drawable.content_link, onClickListener, interactiveColor);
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
            case R.id.address:
                if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
                    ActivityUnits.goToMap(this, model.getLatitude(), model.getLongitude(), model.getTitle());
                }
                break;
            case R.id.telephone:
                ActivityUnits.makeCall(this, getDialNumber(model.getPhone()));
                break;
            case R.id.email:
                ActivityUnits.writeEmail(this, model.getEmail());
                break;
            case R.id.website:
                ActivityUnits.goToWebSite(this, model.getWebsite());
                break;
            case R.id.link:
                // Tourist brochures are stored under id + 2000000, apart from the my-content files.
                tryToShowPdf(2000000 + id, model.getTitle(), model.getPdfUrl());
                break;
            case R.id.info:
                ActivityUnits.goToWebSite(this, model.getYoutube());
                break;
        }
    }

    @Override
    protected ObjectToShare getShareMessage() {
        ObjectToShare message = new ObjectToShare(model.getTitle(), model.getBriefDescription(),
                model.getWebsite(), model.getTitle(), new ImageModel());
        message.setEmail(model.getEmail());
        message.setPhone(model.getPhone());
        message.setPdfUrl(model.getPdfUrl());
        message.setImageId(model.getImageId());
        return message;
    }
}
