/*
 * Shows one novelty on the shared item-details screen. The model comes from the DAO that getDao
 * returns. initData prepares the booths and the visited flag with a database helper, and setData
 * builds the header, description, detail rows and related lists from the model. Each tappable row
 * carries a view id that onItemClick switches on, and getShareMessage builds the share payload
 * from the same model and booth locations.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.view.View;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NoveltiesModel;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * One novelty, by the "id" extra: image, description, booths on the floor map, link and video,
 * tags and the related exhibitors, speakers and sessions. Opening it marks it visited; it has
 * favourite and share actions.
 */
public class NoveltyDetailsActivity extends ItemDetailsActivity<NoveltiesModel> {

    @Override
    protected int getActionType() {
        // The same value is passed to addRelatedItems in setData, so the related lists are looked
        // up for this kind of item.
        return 13;
    }

    @Override
    protected RuntimeExceptionDao<NoveltiesModel, Integer> getDao(SQLiteDataHelper dbHelper) {
        return dbHelper.getNoveltiesDAO();
    }

    @Override
    protected void initData(SQLiteDataHelper dbHelper) {
        initBooths(dbHelper);
        // The update runs only on the first opening; later openings find the flag set and leave
        // the database untouched.
        if (!model.isVisited()) {
            model.setVisited(true);
            dbHelper.getNoveltiesDAO().update(model);
        }
    }

    @Override
    protected void setData() {
        setDetailsHeader(model.getTitle(), model.getBriefDescription(), model.getImageId());
        showDetailsDescription(model.getFullDescription(), interactiveColor);

        // Rows with a view id and onClickListener can be tapped and reach onItemClick. The
        // locations row opens the booths through showBooths. The tags row gets -1 and a null
        // listener, so it only shows text.
        addDetailsItem(itemsContainer, locations, R.id.locations, R.drawable.map, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getLink(), R.id.website, R.drawable.web, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, model.getYoutube(), R.id.link, R.drawable.content_link, onClickListener, interactiveColor);
        addDetailsItem(itemsContainer, tags, -1, R.drawable.tags, null, interactiveColor);

        // These three calls differ only in the last argument, so each adds one related list for
        // this novelty's id, in the order of the calls.
        addRelatedItems(itemsContainer, 0, true, id, 13, 2, interactiveColor);
        addRelatedItems(itemsContainer, 0, true, id, 13, 4, interactiveColor);
        addRelatedItems(itemsContainer, 0, true, id, 13, 1, interactiveColor);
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
        // Only the three ids given to rows in setData are handled; a tap on any other view does
        // nothing.
        switch (v.getId()) {
            case R.id.locations:
                showBooths();
                break;
            case R.id.website:
                ActivityUnits.goToWebSite(this, model.getLink());
                break;
            case R.id.link:
                ActivityUnits.goToWebSite(this, model.getYoutube());
                break;
        }
    }

    @Override
    protected ObjectToShare getShareMessage() {
        // The title is passed twice, and a new empty ImageModel is passed; the novelty's own image
        // reaches the message through setImageId below.
        ObjectToShare message = new ObjectToShare(model.getTitle(), model.getBriefDescription(),
                model.getLink(), model.getTitle(), new ImageModel());
        message.setLocation(locations);
        message.setImageId(model.getImageId());
        return message;
    }
}
