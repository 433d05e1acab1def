package com.zalsano.betonvereniging.studiedag.activities;

import android.view.View;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ExhibitorModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * Details of one exhibitor, by the "id" extra: logo, description, booths on the floor map,
 * contact rows, tags and related speakers and facilities, with favourite and share actions.
 */
public class ExhibitorDetailsActivity extends ItemDetailsActivity<ExhibitorModel> {

    @Override
    protected int getActionType() {
        return 2;
    }

    @Override
    protected RuntimeExceptionDao<ExhibitorModel, Integer> getDao(SQLiteDataHelper dbHelper) {
        return dbHelper.getExhibitorsDAO();
    }

    @Override
    protected void initData(SQLiteDataHelper dbHelper) {
        initBooths(dbHelper);
    }

    @Override
    protected void setData() {
        setDetailsHeader(model.getTitle(), model.getBriefDescription(), model.getImageId());
        showDetailsDescription(model.getFullDescription(), interactiveColor);

        addDetailsItem(itemsContainer, locations, R.id.locations, R.drawable.map, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getContactPerson(), -1, R.drawable.person, null, interactiveColor);
        addDetailsItem(itemsContainer, getDialNumber(model.getPhone()), R.id.telephone, R.drawable.phone, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getAddress(), R.id.address, R.drawable.address, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getEmail(), R.id.email, R.drawable.ic_details_email, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getWebsite(), R.id.website, R.drawable.web, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getBrochure(), R.id.link, R.drawable.content_file, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getLinkedin(), R.id.linkedin, R.drawable.ic_details_linkedin, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getTwitter(), R.id.twitter, R.drawable.ic_details_twitter, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getFacebook(), R.id.facebook, R.drawable.ic_details_facebook, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, tags, -1, R.drawable.tags, null, interactiveColor);

        addRelatedItems(itemsContainer, model.getEventId(), true, id, 2, 4, interactiveColor);
        addRelatedItems(itemsContainer, model.getEventId(), true, id, 2, 29, interactiveColor);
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
            case R.id.locations:
                showBooths();
                break;
            case R.id.telephone:
                ActivityUnits.makeCall(this, getDialNumber(model.getPhone()));
                break;
            case R.id.address:
                if (ViewUtils.isCoordinatesValid(model.getLatitude(), model.getLongitude())) {
                    ActivityUnits.goToMap(this, model.getLatitude(), model.getLongitude(), model.getTitle());
                }
                break;
            case R.id.email:
                ActivityUnits.writeEmail(this, model.getEmail());
                break;
            case R.id.website:
                ActivityUnits.goToWebSite(this, model.getWebsite());
                break;
            case R.id.link:
                ActivityUnits.goToWebSite(this, model.getBrochure());
                break;
            case R.id.linkedin:
                ActivityUnits.goToWebSite(this, model.getLinkedin());
                break;
            case R.id.twitter:
                ActivityUnits.goToWebSite(this, model.getTwitter());
                break;
            case R.id.facebook:
                ActivityUnits.goToWebSite(this, model.getFacebook());
                break;
        }
    }

    @Override
    protected ObjectToShare getShareMessage() {
        ObjectToShare message = new ObjectToShare(model.getTitle(), model.getBriefDescription(),
                model.getWebsite(), model.getTitle(), new ImageModel());
        message.setEmail(model.getEmail());
        message.setPhone(model.getPhone());
        message.setContactPerson(model.getContactPerson());
        message.setLocation(locations);
        message.setImageId(model.getImageId());
        return message;
    }
}
