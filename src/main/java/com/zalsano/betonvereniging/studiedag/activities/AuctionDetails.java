/*
 * Fills a details screen for one auction lot through the hooks of ItemDetailsActivity. getDao
 * names the lot's table, and initData looks up the titles of the lot's exhibitor and facility.
 * setData turns those titles into rows and relies on initData having filled them first. Taps on
 * the rows reach onItemClick, which tells them apart by the view ids that setData gave them and
 * opens the matching details screen.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.view.View;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.AuctionModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.sharing.ObjectToShare;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * One auction lot, by the "id" extra: image, title and description, and the exhibitor or facility
 * that offers it, each opening its own details, with a share action.
 */
public class AuctionDetails extends ItemDetailsActivity<AuctionModel> {

    private String exhibitorTitle;
    private String facilityTitle;

    @Override
    protected int getActionType() {
        // The same action type that AuctionsActivity passes to LFUtils.getTitle for this module's
        // title.
        return 9;
    }

    @Override
    protected RuntimeExceptionDao<AuctionModel, Integer> getDao(SQLiteDataHelper dbHelper) {
        return dbHelper.getAuctionDAO();
    }

    @Override
    protected void initData(SQLiteDataHelper dbHelper) {
        // The lot holds its exhibitor and facility by id only; their titles are read here.
        if (model.getExhibitor() != null) {
            exhibitorTitle = dbHelper.getExhibitorsDAO().queryForId(model.getExhibitor().getId()).getTitle();
        }
        if (model.getFacility() != null) {
            facilityTitle = dbHelper.getFacilitiesDao().queryForId(model.getFacility().getId()).getTitle();
        }
    }

    @Override
    protected void setData() {
        setDetailsHeader(model.getTitle(), null, model.getImageId());
        showDetailsDescription(model.getDescription(), interactiveColor);

        if (model.getExhibitor() != null) {
            // The row gets the id R.id.company so that onItemClick can tell it apart;
            // addDetailsItem adds no row at all when the title is empty.
            addDetailsItem(itemsContainer, exhibitorTitle, R.id.company, R.drawable.company, onClickListener, interactiveColor);
        }
        if (model.getFacility() != null) {
            addDetailsItem(itemsContainer, facilityTitle, R.id.location, R.drawable.map, onClickListener, interactiveColor);
        }
        // With id -1 the row keeps its layout id, and with no listener it is drawn in the plain
        // details colour; empty tags add no row.
        addDetailsItem(itemsContainer, tags, -1, R.drawable.tags, null, interactiveColor);
    }

    @Override
    protected void onItemClick(View v) {
        switch (v.getId()) {
            case R.id.company:
                // Request code 10001, as in BaseActivity's openDetails, so the opened screen's
                // result comes back through onActivityResult.
                startActivityForResult(new Intent(this, ExhibitorDetailsActivity.class)
                        .putExtra("id", model.getExhibitor().getId()), 10001);
                break;
            case R.id.location:
                startActivityForResult(new Intent(this, FacilityDetailsActivity.class)
                        .putExtra("id", model.getFacility().getId()), 10001);
                break;
        }
    }

    @Override
    protected ObjectToShare getShareMessage() {
        // The share image is set from the lot's image id, the same image that setDetailsHeader
        // shows.
        ObjectToShare message = new ObjectToShare(model.getTitle(), model.getDescription(),
                null, model.getTitle(), new ImageModel());
        message.setImageId(model.getImageId());
        return message;
    }
}
