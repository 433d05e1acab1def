/*
 * Fills the ItemDetailsActivity hooks for sponsors (action type 6), reading SponsorModel rows
 * through the sponsors DAO. initData passes the database helper to initBooths; setData then shows
 * the booth locations as the first row and builds the header, the description, the contact and
 * social rows and a tags row from the model. onItemClick acts on the view ids given to the
 * clickable rows: tapping the locations row calls showBooths, and the other rows dial, write an
 * email or open a web address.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.view.View;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SponsorModel;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * Details of one sponsor, by the "id" extra: logo, description, booths on the floor map and
 * contact rows, with a share action.
 */
public class SponsorDetailsActivity extends ItemDetailsActivity<SponsorModel> {

    @Override
    protected int getActionType() {
        return 6;
    }

    @Override
    protected RuntimeExceptionDao<SponsorModel, Integer> getDao(SQLiteDataHelper dbHelper) {
        return dbHelper.getSponsorsDAO();
    }

    @Override
    protected void initData(SQLiteDataHelper dbHelper) {
        // The booths are loaded while the helper is available; setData only reads the locations
        // and tags fields afterwards.
        initBooths(dbHelper);
    }

    @Override
    protected void setData() {
        // The brief description is the header subtitle and the full description goes in the body,
        // unlike the speaker screen, which uses either one for the body.
        setDetailsHeader(model.getTitle(), model.getBriefDescription(), model.getImageId());
        showDetailsDescription(model.getFullDescription(), interactiveColor);

        // The locations row comes first and is clickable; its tap opens the booths through
        // showBooths.
        addDetailsItem(itemsContainer, locations, R.id.locations, R.drawable.map, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getContactPerson(), -1, R.drawable.person, null, interactiveColor);
        // The same getDialNumber result is shown here and dialled in onItemClick.
        addDetailsItem(itemsContainer, getDialNumber(model.getPhone()), R.id.telephone, R.drawable.phone, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getAddress(), -1, R.drawable.address, null, interactiveColor);
        addDetailsItem(itemsContainer, model.getEmail(), R.id.email, R.drawable.ic_details_email, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getWebsite(), R.id.website, R.drawable.web, onClickListener, interactiveColor);
        // The brochure row uses the generic R.id.link id, and its value is opened as a web
        // address.
        addDetailsItem(itemsContainer, model.getBrochure(), R.id.link, R.drawable.content_file, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getLinkedin(), R.id.linkedin, R.drawable.ic_details_linkedin, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getTwitter(), R.id.twitter, R.drawable.ic_details_twitter, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getFacebook(), R.id.facebook, R.drawable.ic_details_facebook, onClickListener, interactiveColor);
        // The tags row gets -1 and no listener, so it is shown but not clickable, like the contact
        // person and address rows.
        addDetailsItem(itemsContainer, tags, -1, R.drawable.tags, null, interactiveColor);
    }

    @Override
    protected void onItemClick(View v) {
        // Every clickable row set up in setData has a case here; other ids fall through without
        // action.
        switch (v.getId()) {
            case R.id.locations:
                showBooths();
                break;
            case R.id.telephone:
                ActivityUnits.makeCall(this, getDialNumber(model.getPhone()));
                break;
            case R.id.email:
                // The email row is the only one here that opens an email app instead of a web
                // address or dialler.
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
        // The title fills both the first and fourth arguments and the website is the link. Email,
        // phone and image id are added afterwards; unlike the speaker share, no social links are
        // set.
        ObjectToShare message = new ObjectToShare(model.getTitle(), model.getBriefDescription(),
                model.getWebsite(), model.getTitle(), new ImageModel());
        message.setEmail(model.getEmail());
        message.setPhone(model.getPhone());
        message.setImageId(model.getImageId());
        return message;
    }
}
