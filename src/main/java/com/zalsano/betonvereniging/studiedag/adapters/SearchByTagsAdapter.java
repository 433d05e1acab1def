/*
 * Renders one row per search result for a list that mixes model objects of nine kinds, using a
 * single row layout with one section per kind. getView hides every section, then fills and shows
 * only the section that matches the item's class. Each row caches its child views in a
 * SearchWrapper kept in the row's tag, and each image view remembers the image id it last
 * requested, so recycled rows reload pictures only when the id changes. Star views carry the item
 * id as their view id and the wrapper as their tag; their click listeners reload that record, flip
 * its favorite flag, save it and notify the hosting context through UpdateListener. Configuration
 * flags and favorite colors are read once in the constructor, while the location caches and the
 * available novelty order arrive through setters and are read on every getView call.
 */
package com.zalsano.betonvereniging.studiedag.adapters;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.BaseDBModel;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ExhibitorModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.FacilityModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NewsModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NoveltiesModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SpeakerModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SponsorModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TouristInfoModel;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Items are typed as Object because one list mixes several model classes; getView draws content
 * only for items that are BaseLocalizableModel instances.
 */
public class SearchByTagsAdapter extends ArrayAdapter<Object> {
    /**
     * Location subtitles keyed by item id: an empty string hides the subtitle, a non-empty string
     * is shown as its text, and a missing key leaves the subtitle as the recycled row had it.
     */
    private SparseArrayCompat<String> exhibitorsLocationCache = new SparseArrayCompat<String>();
    private SparseArrayCompat<String> sponsorsLocationCache = new SparseArrayCompat<String>();

    private LayoutInflater inflater = null;
    /**
     * The constructor's context, cast to the interface; told to update after every favorite
     * toggle.
     */
    private UpdateListener updateListener;

    /**
     * Record most recently loaded by one of the favorite click listeners; each click overwrites it
     * before reading it.
     */
    private BaseDBModel model;

    /**
     * Id of the item being bound, written by each branch of getView just before it is set on the
     * star and subtitle views, so between calls it holds the id of the last bound row.
     */
    private int id;

    /**
     * Same list instance that is handed to the ArrayAdapter superclass, so position lookups here
     * and in the superclass see the same items.
     */
    private final List<Object> list;

    /**
     * Order number of the novelty that may be visited next; it stays 0 until
     * setAvailableNoveltyOrder is called, and it is only compared when isShowNextNovelty is on.
     */
    private int availableNoveltyOrder;

    /**
     * These two flags and the ones below are read only in the constructor, so a configuration
     * change takes effect only in an adapter built afterwards.
     */
    private boolean isNoveltyVisitedEnabled;
    private boolean isShowNextNovelty;
    /**
     * Id of the signed-in user; the user row with this id gets no favorite star, since the star
     * would mark the user's own entry.
     */
    private int currentUserId;

    private boolean isExternalFavoritesEnabled;
    /**
     * Colors passed to StarView.setColor for favorite and non-favorite items, read from the
     * database once.
     */
    private int favoriteActive, favoriteInactive;

    /**
     * Requires a context that implements UpdateListener, because the favorite click listeners
     * report each change to it.
     */
    public SearchByTagsAdapter(Context context, final List<Object> list) {
        super(context, R.layout.search_by_tag_list_row, list);
        inflater = LayoutInflater.from(context);
        this.list = list;

        // Any other context fails fast with IllegalArgumentException, before any database access
        // is made.
        if (context instanceof UpdateListener) {
            updateListener = (UpdateListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }

        // Each OpenHelperManager.getHelper call is paired with releaseHelper in a finally block,
        // so the helper's usage count drops back even if reading a configuration value throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // All configuration reads happen while the helper is held; after the finally block
            // only the cached field values are used.
            isExternalFavoritesEnabled = ConfigUnits.getBoolean(dbHelper, "externalFavoritesEnabled");
            favoriteActive = LFUtils.getFavoriteListColor(true, dbHelper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, dbHelper, context);
            isNoveltyVisitedEnabled = ConfigUnits.getBoolean(dbHelper, "isVisitedNoveltyFunctionalityEnabled");
            isShowNextNovelty = ConfigUnits.getBoolean(dbHelper, "isShowNextNovelty");
            currentUserId = NetworkingUtils.getCurrentUserId();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Replaces the map reference rather than copying entries; it does not refresh rows, so visible
     * rows show the new entries only when getView runs for them again.
     */
    public void setExhibitorsLocationCache(SparseArrayCompat<String> cache) {
        exhibitorsLocationCache = cache;
    }

    /**
     * Same contract as setExhibitorsLocationCache, applied to sponsor rows.
     */
    public void setSponsorsLocationCache(SparseArrayCompat<String> cache) {
        sponsorsLocationCache = cache;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchWrapper searchWrapper;

        View row = convertView;
        // A recycled row already carries its wrapper, so the cached child views and their image
        // tags carry over to the new item.
        if (row == null) {
            row = inflater.inflate(R.layout.search_by_tag_list_row, parent, false);
            searchWrapper = new SearchWrapper(row);
            row.setTag(searchWrapper);
        } else {
            searchWrapper = (SearchWrapper) row.getTag();
        }

        // Items of any other type return the row untouched, which keeps whatever a recycled row
        // displayed before.
        if (list.get(position) instanceof BaseLocalizableModel) {

            // Every section is hidden first, because a recycled row may still show the section of
            // its previous item; each branch below then makes its own section visible again.
            searchWrapper.getExhibitorView().setVisibility(View.GONE);
            searchWrapper.getProgramsView().setVisibility(View.GONE);
            searchWrapper.getNewsView().setVisibility(View.GONE);
            searchWrapper.getSponsorsView().setVisibility(View.GONE);
            searchWrapper.getSpeakersView().setVisibility(View.GONE);
            searchWrapper.getNoveltiesView().setVisibility(View.GONE);
            searchWrapper.getFacilityView().setVisibility(View.GONE);
            searchWrapper.getTouristView().setVisibility(View.GONE);
            searchWrapper.getUsersView().setVisibility(View.GONE);

            BaseLocalizableModel model = (BaseLocalizableModel) list.get(position);

            // The branches are separate if statements rather than else-if, so each one tests the
            // same model independently.
            if (model instanceof ProgramModel) {
                id = model.getId();
                ProgramModel tempModel = (ProgramModel) model;
                // Builds "day month year | start - end", where the day part uses the full month
                // name in Global.currentLanguage, lowercased, and both times come from DateUtils
                // with the SCHEDULE type.
                searchWrapper.getProgramTitle()
                    .setText(String.format("%s | %s - %s",
                        new SimpleDateFormat("dd MMMM yyyy", new Locale(Global.currentLanguage))
                            .format(tempModel.getStartTime())
                            .toLowerCase(),
                        DateUtils
                            .format(getContext(),
                                DateUtils.Type.SCHEDULE,
                                tempModel.getStartTime(),
                                false,
                                null,
                                Global.currentLanguage),
                        DateUtils
                            .format(getContext(),
                                DateUtils.Type.SCHEDULE,
                                tempModel.getEndTime(),
                                false,
                                null,
                                Global.currentLanguage)));

                searchWrapper.getProgramSubTitle().setText(tempModel.getTitle());
                searchWrapper.getProgramsView().setVisibility(View.VISIBLE);

                // No star is shown for general programs or when favorites are handled externally;
                // only the remaining programs get the star wired to programFavoriteClickListener.
                if (isExternalFavoritesEnabled || tempModel.isGeneral()) {
                    searchWrapper.getProgramFavorite().setVisibility(View.GONE);
                } else {
                    searchWrapper.getProgramFavorite().setVisibility(View.VISIBLE);
                    searchWrapper.getProgramFavorite().setTag(searchWrapper);
                    // The star's view id is replaced by the item id so the click listener can read
                    // it back; this works because the wrapper finds the star by R.id.favorite once
                    // and then keeps the reference.
                    searchWrapper.getProgramFavorite().setId(id);
                    searchWrapper.getProgramFavorite().setOnClickListener(programFavoriteClickListener);
                    searchWrapper.getProgramFavorite().setColor(tempModel.isFavorite() ? favoriteActive : favoriteInactive);
                }

                // The image tag stores the last requested image id, so the check reduces to tag
                // missing or different; for example a row tagged 12 that is rebound to an item
                // with image 12 skips the reload, while image 15 triggers one.
                int imageId = model.getImageId();
                if ((searchWrapper.getProgramImage().getTag() == null) ||
                    (searchWrapper.getProgramImage().getTag() != null && (Integer) searchWrapper.getProgramImage().getTag() != imageId)) {

                    // The bitmap is cleared before the load so a recycled row does not keep
                    // showing the previous item's picture while the new one is fetched.
                    searchWrapper.getProgramImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getProgramImage(), imageId);
                    searchWrapper.getProgramImage().setTag(imageId);
                }
            }

            // Exhibitor stars are always shown and wired, with no check of
            // isExternalFavoritesEnabled.
            if (model instanceof ExhibitorModel) {
                id = model.getId();
                searchWrapper.getExhibitorTitle().setText(model.getTitle());

                searchWrapper.getExhibitorFavorite().setTag(searchWrapper);
                searchWrapper.getExhibitorFavorite().setId(id);
                searchWrapper.getExhibitorFavorite().setOnClickListener(exhibitorFavoriteClickListener);
                searchWrapper.getExhibitorFavorite().setColor(((ExhibitorModel) model).isFavorite() ? favoriteActive : favoriteInactive);

                int imageId = model.getImageId();
                if ((searchWrapper.getExhibitorImage().getTag() == null) ||
                    (searchWrapper.getExhibitorImage().getTag() != null && (Integer) searchWrapper.getExhibitorImage().getTag() != imageId)) {

                    searchWrapper.getExhibitorImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getExhibitorImage(), imageId);
                    searchWrapper.getExhibitorImage().setTag(imageId);
                }

                // The subtitle carries the item id as its plain tag, so code holding the view can
                // tell which exhibitor it currently belongs to.
                searchWrapper.getExhibitorSubTitle().setTag(id);
                // SparseArrayCompat.get returns null for a missing key, which skips the block and
                // leaves the subtitle's visibility and text unchanged.
                String cachedLocation = exhibitorsLocationCache.get(id);
                if (cachedLocation != null) {
                    if (TextUtils.isEmpty(cachedLocation)) {
                        searchWrapper.getExhibitorSubTitle().setVisibility(View.GONE);
                    } else {
                        searchWrapper.getExhibitorSubTitle().setVisibility(View.VISIBLE);
                        searchWrapper.getExhibitorSubTitle().setText(cachedLocation);
                    }
                }

                searchWrapper.getExhibitorView().setVisibility(View.VISIBLE);
            }
            // Sponsor rows have no favorite star; they show a title, an image and an optional
            // location subtitle from sponsorsLocationCache.
            if (model instanceof SponsorModel) {
                id = model.getId();
                searchWrapper.getSponsorsTitle().setText(model.getTitle());

                int imageId = model.getImageId();
                if ((searchWrapper.getSponsorsImage().getTag() == null) ||
                    (searchWrapper.getSponsorsImage().getTag() != null && (Integer) searchWrapper.getSponsorsImage().getTag() != imageId)) {

                    searchWrapper.getSponsorsImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getSponsorsImage(), imageId);
                    searchWrapper.getSponsorsImage().setTag(imageId);
                }

                // Same three cases as for exhibitors: null leaves the subtitle as it is, empty
                // hides it, and any other text is shown.
                String cachedLocation = sponsorsLocationCache.get(id);
                searchWrapper.getSponsorsSubTitle().setTag(id);

                if (cachedLocation != null) {
                    if (TextUtils.isEmpty(cachedLocation)) {
                        searchWrapper.getSponsorsSubTitle().setVisibility(View.GONE);
                    } else {
                        searchWrapper.getSponsorsSubTitle().setVisibility(View.VISIBLE);
                        searchWrapper.getSponsorsSubTitle().setText(cachedLocation);
                    }
                }

                searchWrapper.getSponsorsView().setVisibility(View.VISIBLE);
            }
            // News rows show a star, the title, a publication date subtitle and an image.
            if (model instanceof NewsModel) {
                id = model.getId();
                NewsModel tempModel = (NewsModel) model;

                searchWrapper.getNewsFavorite().setTag(searchWrapper);
                searchWrapper.getNewsFavorite().setId(id);
                searchWrapper.getNewsFavorite().setOnClickListener(newsFavoriteClickListener);
                searchWrapper.getNewsFavorite().setColor(tempModel.isFavorite() ? favoriteActive : favoriteInactive);

                searchWrapper.getNewsTitle().setText(tempModel.getTitle());
                // Formats the date as two-digit day, abbreviated month and year in the current
                // language, lowercased, with every dot removed, so an abbreviated month that ends
                // in a dot in some locales appears without it.
                searchWrapper.getNewsSubTitle()
                    .setText(new SimpleDateFormat("dd MMM yyyy", new Locale(Global.currentLanguage))
                        .format(tempModel.getDate())
                        .toLowerCase()
                        .replaceAll("\\.", ""));

                int imageId = model.getImageId();
                if ((searchWrapper.getNewsImage().getTag() == null) ||
                    (searchWrapper.getNewsImage().getTag() != null && (Integer) searchWrapper.getNewsImage().getTag() != imageId)) {

                    searchWrapper.getNewsImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getNewsImage(), imageId);
                    searchWrapper.getNewsImage().setTag(imageId);
                }

                searchWrapper.getNewsView().setVisibility(View.VISIBLE);
            }
            // User rows show the display name from getCurrentName(false), a position and company
            // subtitle, an image and a star.
            if (model instanceof MMUserModel) {
                id = model.getId();
                MMUserModel tempModel = (MMUserModel) model;
                searchWrapper.getUsersFavorite().setTag(searchWrapper);
                searchWrapper.getUsersFavorite().setId(id);
                searchWrapper.getUsersFavorite().setOnClickListener(usersFavoriteClickListener);
                searchWrapper.getUsersFavorite().setColor(tempModel.isFavorite() ? favoriteActive : favoriteInactive);
                // Visibility is set on every bind, because a recycled row that last showed the
                // current user has its star set to GONE.
                searchWrapper.getUsersFavorite().setVisibility(id != currentUserId ? View.VISIBLE : View.GONE);
                searchWrapper.getUsersTitle().setText(tempModel.getCurrentName(false));

                // Joins position and company with ", " only when both exist: position P with
                // company C gives "P, C", only C gives "C", and neither hides the subtitle.
                StringBuilder subTitle = new StringBuilder();
                if (!TextUtils.isEmpty(tempModel.getPosition()))
                    subTitle.append(tempModel.getPosition());

                String company = tempModel.getCompany();
                if (!TextUtils.isEmpty(company)) {
                    subTitle.append(subTitle.length() != 0 ? ", " : "").append(company);
                }

                if (!TextUtils.isEmpty(subTitle.toString())) {
                    searchWrapper.getUsersSubTitle().setText(subTitle);
                    searchWrapper.getUsersSubTitle().setVisibility(View.VISIBLE);
                } else {
                    searchWrapper.getUsersSubTitle().setVisibility(View.GONE);
                }

                int imageId = model.getImageId();
                if ((searchWrapper.getUsersImage().getTag() == null) ||
                    (searchWrapper.getUsersImage().getTag() != null && (Integer) searchWrapper.getUsersImage().getTag() != imageId)) {

                    searchWrapper.getUsersImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getUsersImage(), imageId);
                    searchWrapper.getUsersImage().setTag(imageId);
                }

                searchWrapper.getUsersView().setVisibility(View.VISIBLE);
            }
            // Speaker rows build their title from the name parts and their subtitle from position
            // and company name.
            if (model instanceof SpeakerModel) {
                SpeakerModel tempModel = (SpeakerModel) model;
                id = tempModel.getId();

                StringBuilder title = new StringBuilder();
                title.append(tempModel.getLastName());

                String insertion = tempModel.getInsertion();
                if (!TextUtils.isEmpty(insertion)) {
                    title.append(", ").append(insertion).append(' ');
                }

                if (!TextUtils.isEmpty(tempModel.getFirstName())) {
                    if (TextUtils.isEmpty(insertion)) {
                        title.append(", ");
                    }
                    title.append(tempModel.getFirstName());
                }
                searchWrapper.getSpeakerTitle().setText(title.toString());

                // Same joining rule as the user subtitle, here using getCompanyName; an empty
                // result hides the subtitle.
                StringBuilder subTitle = new StringBuilder();
                if (!TextUtils.isEmpty(((SpeakerModel) model).getPosition()))
                    subTitle.append(((SpeakerModel) model).getPosition());

                String company = ((SpeakerModel) model).getCompanyName();
                if (!TextUtils.isEmpty(company)) {
                    subTitle.append(subTitle.length() != 0 ? ", " : "").append(company);
                }

                if (!TextUtils.isEmpty(subTitle.toString())) {
                    searchWrapper.getSpeakerSubTitle().setText(subTitle);
                    searchWrapper.getSpeakerSubTitle().setVisibility(View.VISIBLE);
                } else {
                    searchWrapper.getSpeakerSubTitle().setVisibility(View.GONE);
                }

                searchWrapper.getSpeakerFavorite().setTag(searchWrapper);
                searchWrapper.getSpeakerFavorite().setId(id);
                searchWrapper.getSpeakerFavorite().setOnClickListener(speakerFavoriteClickListener);
                searchWrapper.getSpeakerFavorite().setColor(((SpeakerModel) model).isFavorite() ? favoriteActive : favoriteInactive);

                int imageId = model.getImageId();
                if ((searchWrapper.getSpeakerImage().getTag() == null) ||
                    (searchWrapper.getSpeakerImage().getTag() != null && (Integer) searchWrapper.getSpeakerImage().getTag() != imageId)) {

                    searchWrapper.getSpeakerImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getSpeakerImage(), imageId);
                    searchWrapper.getSpeakerImage().setTag(imageId);
                }

                searchWrapper.getSpeakersView().setVisibility(View.VISIBLE);
            }
            // Novelty rows show a title, an image, a star and, when the visited feature is on, a
            // status image whose drawable level picks the icon.
            if (model instanceof NoveltiesModel) {
                id = ((NoveltiesModel) model).getId();
                searchWrapper.getNoveltyTitle().setText(model.getTitle());

                searchWrapper.getNoveltyFavorite().setTag(searchWrapper);
                searchWrapper.getNoveltyFavorite().setId(id);
                searchWrapper.getNoveltyFavorite().setOnClickListener(noveltyFavoriteClickListener);
                searchWrapper.getNoveltyFavorite().setColor(((NoveltiesModel) model).isFavorite() ? favoriteActive : favoriteInactive);

                int imageId = model.getImageId();
                if ((searchWrapper.getNoveltyImage().getTag() == null) ||
                    (searchWrapper.getNoveltyImage().getTag() != null && (Integer) searchWrapper.getNoveltyImage().getTag() != imageId)) {

                    searchWrapper.getNoveltyImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getNoveltyImage(), imageId);
                    searchWrapper.getNoveltyImage().setTag(imageId);
                }

                searchWrapper.getNoveltiesView().setVisibility(View.VISIBLE);

                // The status image is hidden entirely when the visited feature is off.
                if (isNoveltyVisitedEnabled) {

					/* Status images: 
					 * 1 - visited novelties
					 * 2 - available for visit novelty
					 * 3 - not available for visit novelty */
                    if (isShowNextNovelty) {
                        // Visited is checked first; for example, with an available order of 4, an
                        // unvisited novelty of order 4 gets level 2, order 5 gets level 3, and a
                        // visited one of order 5 gets level 1.
                        int level = ((NoveltiesModel) model).isVisited() ? 1 : ((NoveltiesModel) model).getOrder() == getAvailableNoveltyOrder() ? 2 : 3;
                        searchWrapper.getNoveltyVisitedStatus().getBackground().setLevel(level);
                    } else {
                        // Without next-novelty tracking there are only two states, so every
                        // unvisited novelty gets level 2 regardless of its order.
                        searchWrapper.getNoveltyVisitedStatus().getBackground().setLevel(((NoveltiesModel) model).isVisited() ? 1 : 2);
                    }

                    searchWrapper.getNoveltyVisitedStatus().setVisibility(View.VISIBLE);

                } else {
                    searchWrapper.getNoveltyVisitedStatus().setVisibility(View.GONE);
                }
            }
            // Facility rows carry only a title and an image; they have no star, no subtitle and no
            // status.
            if (model instanceof FacilityModel) {
                searchWrapper.getFacilityTitle().setText(model.getTitle());

                int imageId = model.getImageId();
                if ((searchWrapper.getFacilityImage().getTag() == null) ||
                    (searchWrapper.getFacilityImage().getTag() != null && (Integer) searchWrapper.getFacilityImage().getTag() != imageId)) {

                    searchWrapper.getFacilityImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getFacilityImage(), imageId);
                    searchWrapper.getFacilityImage().setTag(imageId);
                }

                searchWrapper.getFacilityView().setVisibility(View.VISIBLE);
            }
            // Tourist rows show a star, a title, an image and an optional status icon.
            if (model instanceof TouristInfoModel) {
                id = model.getId();
                searchWrapper.getTouristFavorite().setTag(searchWrapper);
                searchWrapper.getTouristFavorite().setId(id);
                searchWrapper.getTouristFavorite().setOnClickListener(touristFavoriteClickListener);
                searchWrapper.getTouristFavorite().setColor(((TouristInfoModel) model).isFavorite() ? favoriteActive : favoriteInactive);

                searchWrapper.getTouristTitle().setText(model.getTitle());

                int imageId = model.getImageId();
                if ((searchWrapper.getTouristImage().getTag() == null) ||
                    (searchWrapper.getTouristImage().getTag() != null && (Integer) searchWrapper.getTouristImage().getTag() != imageId)) {

                    searchWrapper.getTouristImage().setImageBitmap(null);
                    AsyncImageLoader.displayImage(searchWrapper.getTouristImage(), imageId);
                    searchWrapper.getTouristImage().setTag(imageId);
                }

                // A status of 0 hides the icon; any other value is used directly as the drawable
                // level of the status background.
                int status = ((TouristInfoModel) model).getStatus();
                if (status != 0) {
                    searchWrapper.getTouristStatus().getBackground().setLevel(status);
                    searchWrapper.getTouristStatus().setVisibility(View.VISIBLE);
                } else {
                    searchWrapper.getTouristStatus().setVisibility(View.GONE);
                }

                searchWrapper.getTouristView().setVisibility(View.VISIBLE);
            }
        }

        // The same row view is returned whether it was inflated or recycled.
        return row;
    }

    /**
     * Read inside getView for every novelty row; a change takes effect for rows that are bound
     * after it.
     */
    public int getAvailableNoveltyOrder() {
        return availableNoveltyOrder;
    }

    /**
     * Changes no rows on its own; rows pick up the new order only when getView runs for them
     * again.
     */
    public void setAvailableNoveltyOrder(int availableNoveltyOrder) {
        this.availableNoveltyOrder = availableNoveltyOrder;
    }

    /**
     * Each favorite listener reads the item id from the clicked star's view id and the
     * SearchWrapper from its tag, both set in getView.
     */
    private View.OnClickListener exhibitorFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The helper is taken for the duration of one click and released in finally, matching
            // the usage counting in OpenHelperManager.
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                // The record is reloaded by id instead of being taken from the list, so the toggle
                // starts from the stored favorite value.
                model = dbHelper.getExhibitorsDAO().queryForId(view.getId());

                boolean favorite = ((ExhibitorModel) model).isFavorite();

                ((SearchWrapper) view.getTag()).getExhibitorFavorite().setColor(!favorite ? favoriteActive : favoriteInactive);
                ((ExhibitorModel) model).setFavorite(!favorite);
                // The star color is changed before the record is saved, so the user sees the new
                // state even while the write is in progress.
                dbHelper.getExhibitorsDAO().update((ExhibitorModel) model);
                // Runs after the write so the listener sees the saved state when it reacts.
                updateListener.update();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Works like the exhibitor listener, but leaves general programs unchanged.
     */
    private View.OnClickListener programFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = dbHelper.getProgramsDAO().queryForId(view.getId());
                // Repeats the getView rule that general programs cannot be favorites, checked
                // against the freshly loaded record.
                if (!((ProgramModel) model).isGeneral()) {
                    boolean favorite = ((ProgramModel) model).isFavorite();

                    ((SearchWrapper) view.getTag()).getProgramFavorite().setColor(!favorite ? favoriteActive : favoriteInactive);
                    ((ProgramModel) model).setFavorite(!favorite);
                    dbHelper.getProgramsDAO().update((ProgramModel) model);
                    updateListener.update();
                }
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Same reload, recolor, save and notify sequence as the exhibitor listener, for speakers.
     */
    private View.OnClickListener speakerFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = dbHelper.getSpeakersDAO().queryForId(view.getId());

                boolean favorite = ((SpeakerModel) model).isFavorite();

                ((SearchWrapper) view.getTag()).getSpeakerFavorite().setColor(!favorite ? favoriteActive : favoriteInactive);
                ((SpeakerModel) model).setFavorite(!favorite);
                dbHelper.getSpeakersDAO().update((SpeakerModel) model);
                updateListener.update();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Same sequence for novelties; it toggles only the favorite flag, not the visited state shown
     * by the status image.
     */
    private View.OnClickListener noveltyFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = dbHelper.getNoveltiesDAO().queryForId(view.getId());

                boolean favorite = ((NoveltiesModel) model).isFavorite();

                ((SearchWrapper) view.getTag()).getNoveltyFavorite().setColor(!favorite ? favoriteActive : favoriteInactive);
                ((NoveltiesModel) model).setFavorite(!favorite);
                dbHelper.getNoveltiesDAO().update((NoveltiesModel) model);
                updateListener.update();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Same sequence for tourist info records; the status icon is not touched here.
     */
    private View.OnClickListener touristFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = dbHelper.getTouristDAO().queryForId(view.getId());

                boolean favorite = ((TouristInfoModel) model).isFavorite();

                ((SearchWrapper) view.getTag()).getTouristFavorite().setColor(!favorite ? favoriteActive : favoriteInactive);
                ((TouristInfoModel) model).setFavorite(!favorite);
                dbHelper.getTouristDAO().update((TouristInfoModel) model);
                updateListener.update();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Same sequence for news, with a two-argument setter.
     */
    private View.OnClickListener newsFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = dbHelper.getNewsDAO().queryForId(view.getId());

                // The second argument passed to setFavorite is the record's own current
                // isFavoriteSetFromBackEnd value, so only the favorite flag is flipped.
                boolean favorite = ((NewsModel) model).isFavorite();

                ((SearchWrapper) view.getTag()).getNewsFavorite().setColor(!favorite ? favoriteActive : favoriteInactive);
                ((NewsModel) model).setFavorite(!favorite, ((NewsModel) model).isFavoriteSetFromBackEnd());
                dbHelper.getNewsDAO().update((NewsModel) model);
                updateListener.update();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Same sequence for users; a star exists only on rows other than the current user's, so this
     * listener is never reached for the user's own entry.
     */
    private View.OnClickListener usersFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
            try {
                model = dbHelper.getMMUserDAO().queryForId(view.getId());

                boolean favorite = ((MMUserModel) model).isFavorite();

                ((SearchWrapper) view.getTag()).getUsersFavorite().setColor(!favorite ? favoriteActive : favoriteInactive);
                ((MMUserModel) model).setFavorite(!favorite);
                dbHelper.getMMUserDAO().update((MMUserModel) model);
                updateListener.update();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    /**
     * Implemented by the context that creates the adapter; update is called once after each saved
     * favorite toggle.
     */
    public interface UpdateListener {
        void update();
    }

    /**
     * View holder kept as each row's tag: every getter looks its view up on first use and then
     * returns the cached reference for as long as the row is recycled.
     */
    public class SearchWrapper {
        private View base;

        /**
         * Private, so only the adapter creates wrappers, one for each inflated row.
         */
        private SearchWrapper(View base) {
            this.base = base;
        }

        /**
         * Each block of fields belongs to one section of the row layout: the section container
         * followed by its children.
         */
        private LinearLayout exhibitorView;
        private TextView exhibitorTitle;
        private TextView exhibitorSubTitle;
        private ImageView exhibitorImage;
        private StarView exhibitorFavorite;

        private LinearLayout programView;
        private TextView programTitle;
        private TextView programSubTitle;
        private ImageView programImage;
        private StarView programFavorite;

        private LinearLayout newsView;
        private TextView newsTitle;
        private TextView newsSubTitle;
        private ImageView newsImage;
        private StarView newsFavorite;

        private LinearLayout usersView;
        private TextView usersTitle;
        private TextView usersSubTitle;
        private ImageView usersImage;
        private StarView usersFavorite;

        private LinearLayout sponsorsView;
        private TextView sponsorsTitle;
        private TextView sponsorsSubTitle;
        private ImageView sponsorsImage;

        private LinearLayout speakerView;
        private TextView speakerTitle;
        private TextView speakerSubTitle;
        private StarView speakerFavorite;
        private ImageView speakerImage;

        private LinearLayout noveltyView;
        private TextView noveltyTitle;
        private TextView noveltySubTitle;
        private StarView noveltyFavorite;
        private ImageView noveltyImage;
        private ImageView noveltyVisitedStatus;

        private LinearLayout facilityView;
        private TextView facilityTitle;
        private ImageView facilityImage;

        private LinearLayout touristView;
        private TextView touristTitle;
        private ImageView touristImage;
        private ImageView touristStatus;
        private StarView touristFavorite;

        /**
         * Section containers are searched from the row root, using an id that is unique to each
         * section.
         */
        private LinearLayout getExhibitorView() {
            if (exhibitorView == null) {
                exhibitorView = (LinearLayout) base.findViewById(R.id.exhibitor_row);
            }

            return exhibitorView;
        }

        private TextView getExhibitorTitle() {
            if (exhibitorTitle == null) {
                // Children are searched inside their own section because every section reuses the
                // same ids, such as R.id.title; a search from the row root could return another
                // section's view.
                exhibitorTitle = (TextView) getExhibitorView().findViewById(R.id.title);
            }

            return exhibitorTitle;
        }

        private TextView getExhibitorSubTitle() {
            if (exhibitorSubTitle == null) {
                exhibitorSubTitle = (TextView) getExhibitorView().findViewById(R.id.sub_title);
                // A keyed tag under R.id.action_type is set once, on first lookup; it is separate
                // from the plain tag that getView later sets to the exhibitor id.
                exhibitorSubTitle.setTag(R.id.action_type, 2);
            }

            return exhibitorSubTitle;
        }

        private ImageView getExhibitorImage() {
            if (exhibitorImage == null) {
                exhibitorImage = (ImageView) getExhibitorView().findViewById(R.id.image);
            }

            return exhibitorImage;
        }

        private StarView getExhibitorFavorite() {
            if (exhibitorFavorite == null) {
                exhibitorFavorite = (StarView) getExhibitorView().findViewById(R.id.favorite);
            }

            return exhibitorFavorite;
        }

        /**
         * Same lazy lookup pattern for the program section, which getView reaches through
         * getProgramsView.
         */
        private LinearLayout getProgramsView() {
            if (programView == null) {
                programView = (LinearLayout) base.findViewById(R.id.program_row);
            }

            return programView;
        }

        private TextView getProgramTitle() {
            if (programTitle == null) {
                programTitle = (TextView) getProgramsView().findViewById(R.id.title);
            }

            return programTitle;
        }

        private TextView getProgramSubTitle() {
            if (programSubTitle == null) {
                programSubTitle = (TextView) getProgramsView().findViewById(R.id.sub_title);
            }

            return programSubTitle;
        }

        private ImageView getProgramImage() {
            if (programImage == null) {
                programImage = (ImageView) getProgramsView().findViewById(R.id.image);
            }

            return programImage;
        }

        /**
         * Found by R.id.favorite before getView replaces the star's id with a program id, so the
         * cached reference stays valid after that change.
         */
        private StarView getProgramFavorite() {
            if (programFavorite == null) {
                programFavorite = (StarView) getProgramsView().findViewById(R.id.favorite);
            }

            return programFavorite;
        }

        /**
         * News section container; its children below are scoped to it in the same way.
         */
        private LinearLayout getNewsView() {
            if (newsView == null) {
                newsView = (LinearLayout) base.findViewById(R.id.news_row);
            }

            return newsView;
        }

        private TextView getNewsTitle() {
            if (newsTitle == null) {
                newsTitle = (TextView) getNewsView().findViewById(R.id.title);
            }

            return newsTitle;
        }

        private TextView getNewsSubTitle() {
            if (newsSubTitle == null) {
                newsSubTitle = (TextView) getNewsView().findViewById(R.id.sub_title);
            }

            return newsSubTitle;
        }

        private ImageView getNewsImage() {
            if (newsImage == null) {
                newsImage = (ImageView) getNewsView().findViewById(R.id.image);
            }

            return newsImage;
        }

        private StarView getNewsFavorite() {
            if (newsFavorite == null) {
                newsFavorite = (StarView) getNewsView().findViewById(R.id.favorite);
            }

            return newsFavorite;
        }

        /**
         * User section container; its star is the one getView hides for the current user.
         */
        private LinearLayout getUsersView() {
            if (usersView == null) {
                usersView = (LinearLayout) base.findViewById(R.id.user_row);
            }

            return usersView;
        }

        private TextView getUsersTitle() {
            if (usersTitle == null) {
                usersTitle = (TextView) getUsersView().findViewById(R.id.title);
            }

            return usersTitle;
        }

        private TextView getUsersSubTitle() {
            if (usersSubTitle == null) {
                usersSubTitle = (TextView) getUsersView().findViewById(R.id.sub_title);
            }

            return usersSubTitle;
        }

        private ImageView getUsersImage() {
            if (usersImage == null) {
                usersImage = (ImageView) getUsersView().findViewById(R.id.image);
            }

            return usersImage;
        }

        private StarView getUsersFavorite() {
            if (usersFavorite == null) {
                usersFavorite = (StarView) getUsersView().findViewById(R.id.favorite);
            }

            return usersFavorite;
        }

        /**
         * Sponsor section container; this section has no favorite star getter.
         */
        private LinearLayout getSponsorsView() {
            if (sponsorsView == null) {
                sponsorsView = (LinearLayout) base.findViewById(R.id.sponsors_row);
            }

            return sponsorsView;
        }

        private TextView getSponsorsTitle() {
            if (sponsorsTitle == null) {
                sponsorsTitle = (TextView) getSponsorsView().findViewById(R.id.title);
            }

            return sponsorsTitle;
        }

        private TextView getSponsorsSubTitle() {
            if (sponsorsSubTitle == null) {
                sponsorsSubTitle = (TextView) getSponsorsView().findViewById(R.id.sub_title);
            }

            return sponsorsSubTitle;
        }

        private ImageView getSponsorsImage() {
            if (sponsorsImage == null) {
                sponsorsImage = (ImageView) getSponsorsView().findViewById(R.id.image);
            }

            return sponsorsImage;
        }

        /**
         * Speaker section container, found from the row root like the others.
         */
        private LinearLayout getSpeakersView() {
            if (speakerView == null) {
                speakerView = (LinearLayout) base.findViewById(R.id.speakers_row);
            }

            return speakerView;
        }

        private TextView getSpeakerTitle() {
            if (speakerTitle == null) {
                speakerTitle = (TextView) getSpeakersView().findViewById(R.id.title);
            }

            return speakerTitle;
        }

        private TextView getSpeakerSubTitle() {
            if (speakerSubTitle == null) {
                speakerSubTitle = (TextView) getSpeakersView().findViewById(R.id.sub_title);
            }

            return speakerSubTitle;
        }

        private StarView getSpeakerFavorite() {
            if (speakerFavorite == null) {
                speakerFavorite = (StarView) getSpeakersView().findViewById(R.id.favorite);
            }

            return speakerFavorite;
        }

        private ImageView getSpeakerImage() {
            if (speakerImage == null) {
                speakerImage = (ImageView) getSpeakersView().findViewById(R.id.image);
            }

            return speakerImage;
        }

        /**
         * Novelty section container; its status image is looked up by R.id.status inside the
         * section.
         */
        private LinearLayout getNoveltiesView() {
            if (noveltyView == null) {
                noveltyView = (LinearLayout) base.findViewById(R.id.novelty_row);
            }

            return noveltyView;
        }

        private TextView getNoveltyTitle() {
            if (noveltyTitle == null) {
                noveltyTitle = (TextView) getNoveltiesView().findViewById(R.id.title);
            }

            return noveltyTitle;
        }

        /**
         * Looked up the same way as the other subtitles, although getView does not call it.
         */
        private TextView getNoveltySubTitle() {
            if (noveltySubTitle == null) {
                noveltySubTitle = (TextView) getNoveltiesView().findViewById(R.id.sub_title);
            }

            return noveltySubTitle;
        }

        private StarView getNoveltyFavorite() {
            if (noveltyFavorite == null) {
                noveltyFavorite = (StarView) getNoveltiesView().findViewById(R.id.favorite);
            }

            return noveltyFavorite;
        }

        private ImageView getNoveltyImage() {
            if (noveltyImage == null) {
                noveltyImage = (ImageView) getNoveltiesView().findViewById(R.id.image);
            }

            return noveltyImage;
        }

        /**
         * The image whose background drawable level getView sets to choose the visited status
         * icon.
         */
        private ImageView getNoveltyVisitedStatus() {
            if (noveltyVisitedStatus == null) {
                noveltyVisitedStatus = (ImageView) getNoveltiesView().findViewById(R.id.status);
            }

            return noveltyVisitedStatus;
        }

        /**
         * Facility section container, which holds only a title and an image.
         */
        private LinearLayout getFacilityView() {
            if (facilityView == null) {
                facilityView = (LinearLayout) base.findViewById(R.id.facility_row);
            }

            return facilityView;
        }

        private TextView getFacilityTitle() {
            if (facilityTitle == null) {
                facilityTitle = (TextView) getFacilityView().findViewById(R.id.title);
            }

            return facilityTitle;
        }

        private ImageView getFacilityImage() {
            if (facilityImage == null) {
                facilityImage = (ImageView) getFacilityView().findViewById(R.id.image);
            }

            return facilityImage;
        }

        /**
         * Tourist section container, which holds a title, image, star and status icon.
         */
        private LinearLayout getTouristView() {
            if (touristView == null) {
                touristView = (LinearLayout) base.findViewById(R.id.tourist_row);
            }

            return touristView;
        }

        private TextView getTouristTitle() {
            if (touristTitle == null) {
                touristTitle = (TextView) getTouristView().findViewById(R.id.title);
            }

            return touristTitle;
        }

        private ImageView getTouristImage() {
            if (touristImage == null) {
                touristImage = (ImageView) getTouristView().findViewById(R.id.image);
            }

            return touristImage;
        }

        private StarView getTouristFavorite() {
            if (touristFavorite == null) {
                touristFavorite = (StarView) getTouristView().findViewById(R.id.favorite);
            }

            return touristFavorite;
        }

        /**
         * Shares the R.id.status id with the novelty status image; the lookup stays correct
         * because it is scoped to the tourist section.
         */
        private ImageView getTouristStatus() {
            if (touristStatus == null) {
                touristStatus = (ImageView) getTouristView().findViewById(R.id.status);
            }

            return touristStatus;
        }
    }
}
