/*
 * Fills the ItemDetailsActivity hooks for speakers (action type 4), reading SpeakerModel rows
 * through the speakers DAO. setData builds the header, the description, the contact rows, a tags
 * row and two related-item lists from the loaded model. onItemClick acts on the view ids that
 * setData gives the clickable rows. The favourite hooks read and write the model's flag.
 * getShareMessage packs the same name and contact fields for sharing.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.text.TextUtils;
import android.view.View;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SpeakerModel;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * Details of one speaker, by the "id" extra: name, position and company, biography, contact rows,
 * tags and the speaker's sessions, with favourite and share actions.
 */
public class SpeakerDetailsActivity extends ItemDetailsActivity<SpeakerModel> {

    @Override
    protected int getActionType() {
        return 4;
    }

    @Override
    protected RuntimeExceptionDao<SpeakerModel, Integer> getDao(SQLiteDataHelper dbHelper) {
        return dbHelper.getSpeakersDAO();
    }

    /**
     * Joins title, first name, insertion and last name through the base getPersonName; both the
     * header and the share message use it, so they show the same name.
     */
    private String getName() {
        return getPersonName(model.getNameTitle(), model.getFirstName(), model.getInsertion(), model.getLastName());
    }

    @Override
    protected void setData() {
        setDetailsHeader(getName(), getPositionAndCompany(model.getPosition(), model.getCompanyName()), model.getImageId());
        // The full description wins; the brief one is shown when the full one is null or empty.
        showDetailsDescription(TextUtils.isEmpty(model.getFullDescription()) ? model.getBriefDescription()
                : model.getFullDescription(), interactiveColor);

        // The phone goes through getDialNumber both here and in onItemClick, so the number shown
        // is the number dialled. Rows passed -1 and a null listener, such as the address, are not
        // clickable.
        addDetailsItem(itemsContainer, getDialNumber(model.getPhone()), R.id.telephone, R.drawable.phone, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getAddress(), -1, R.drawable.address, null, interactiveColor);
        addDetailsItem(itemsContainer, model.getWebsite(), R.id.website, R.drawable.web, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getLinkedinUrl(), R.id.linkedin, R.drawable.ic_details_linkedin, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getTwitterUrl(), R.id.twitter, R.drawable.ic_details_twitter, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, tags, -1, R.drawable.tags, null, interactiveColor);

        // Two related lists for this speaker's id within its event; they differ only in the fifth
        // argument (1, then 2), and the 4 matches getActionType.
        addRelatedItems(itemsContainer, model.getEventId(), false, id, 1, 4, interactiveColor);
        addRelatedItems(itemsContainer, model.getEventId(), false, id, 2, 4, interactiveColor);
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
        // Changes only the flag on the in-memory model.
        model.setFavorite(favorite);
    }

    @Override
    protected void onItemClick(View v) {
        // Views without a case here, such as the address or tags rows, do nothing when tapped.
        switch (v.getId()) {
            case R.id.telephone:
                ActivityUnits.makeCall(this, getDialNumber(model.getPhone()));
                break;
            case R.id.website:
                ActivityUnits.goToWebSite(this, model.getWebsite());
                break;
            case R.id.linkedin:
                ActivityUnits.goToWebSite(this, model.getLinkedinUrl());
                break;
            case R.id.twitter:
                ActivityUnits.goToWebSite(this, model.getTwitterUrl());
                break;
        }
    }

    @Override
    protected ObjectToShare getShareMessage() {
        // The name is passed as both the first and fourth arguments and the website as the link;
        // an empty ImageModel is passed, and the speaker's image id is set on the message
        // afterwards.
        ObjectToShare message = new ObjectToShare(getName(), model.getBriefDescription(),
                model.getWebsite(), getName(), new ImageModel());
        message.setPhone(model.getPhone());
        message.setLinkedIn(model.getLinkedinUrl());
        message.setTwitter(model.getTwitterUrl());
        message.setImageId(model.getImageId());
        return message;
    }
}
