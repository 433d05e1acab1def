package com.zalsano.betonvereniging.studiedag.activities;

import android.view.View;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.FacilityModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LocationModel;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * One facility, by the "id" extra: image, description, its place on the floor map and link,
 * with a share action.
 */
public class FacilityDetailsActivity extends ItemDetailsActivity<FacilityModel> {

    private String location;

    @Override
    protected int getActionType() {
        return 29;
    }

    @Override
    protected RuntimeExceptionDao<FacilityModel, Integer> getDao(SQLiteDataHelper dbHelper) {
        return dbHelper.getFacilitiesDao();
    }

    @Override
    protected void initData(SQLiteDataHelper dbHelper) {
        LocationModel locationModel = model.getLocation() > 0
                ? dbHelper.getLocationModelDAO().queryForId(model.getLocation()) : null;
        location = locationModel != null && locationModel.isVisible() ? locationModel.getTitle() : null;
    }

    @Override
    protected void setData() {
        setDetailsHeader(model.getTitle(), model.getBriefDescription(), model.getImageId());
        showDetailsDescription(model.getFullDescription(), interactiveColor);

        addDetailsItem(itemsContainer, location, R.id.locations, R.drawable.map, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getUrl(), R.id.website, R.drawable.web, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, tags, -1, R.drawable.tags, null, interactiveColor);
    }

    @Override
    protected void onItemClick(View v) {
        switch (v.getId()) {
            case R.id.locations:
                ActivityUnits.openFloorMapActivity(this, model.getLocation());
                break;
            case R.id.website:
                ActivityUnits.goToWebSite(this, model.getUrl());
                break;
        }
    }

    @Override
    protected ObjectToShare getShareMessage() {
        ObjectToShare message = new ObjectToShare(model.getTitle(), model.getBriefDescription(),
                model.getUrl(), model.getTitle(), new ImageModel());
        message.setLocation(location);
        message.setImageId(model.getImageId());
        return message;
    }
}
