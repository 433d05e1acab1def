/*
 * Lets the user check tags from every module that uses them and lists the matching items from
 * those modules in one list, split into titled sections. onCreate reads section titles, per-module
 * sort orders and DAOs from the database, loads the tags with their saved checked state, then
 * calls initUI, which wires the tag list, the sectioned result list and the first search. Every
 * change in the checked tags goes through refreshSearchResult, which cancels any running
 * ResultRefresher and starts a new one. The task gathers each module's matches via findItems,
 * orders the modules by their configured sort order and, in onPostExecute, replaces the shared
 * resultList. Tapping a result opens its details screen with request code 10001, and
 * onActivityResult reruns the search when that screen reports a change.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.SearchByTagsAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.TagsAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.Sectionizer;
import com.zalsano.betonvereniging.studiedag.adapters.sectionadapter.SimpleSectionAdapter;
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
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TagModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TouristInfoModel;
import com.zalsano.betonvereniging.studiedag.models.relations.TagsRelations;
import com.zalsano.betonvereniging.studiedag.tasks.BaseAsyncTask;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.LocalizationUtils;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;
import com.zalsano.betonvereniging.studiedag.widgets.PinnedSectionListView;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements SearchByTagsAdapter.UpdateListener so the result adapter can call update(), which
 * reruns the search with the current tag selection.
 */
@SuppressWarnings("unchecked")
public class SearchByTagsActivity extends BaseActivity implements SearchByTagsAdapter.UpdateListener{

    /**
     * The search task currently running, if any. Set when a task starts and cleared in
     * onPostExecute, so a non-null value means a search has not yet finished and must be cancelled
     * before a new one starts.
     */
    private ResultRefresher currentRefresher;
    /**
     * Backing list of SearchByTagsAdapter. It is only changed in place (clear then addAll), so the
     * adapter keeps the same reference for the activity's whole life.
     */
    private final List<Object> resultList = new ArrayList<>();
    /**
     * Tags used by any of the nine searched action types. Their checked flags are the only input
     * to each search.
     */
    private List<TagModel> allTags;
    private TagsAdapter tagAdapter;
    private SearchByTagsAdapter adapter;
    private TextView emptyTextView;
    private SimpleSectionAdapter<Object> resultAdapter;
    /**
     * Section header texts, one per module. Each is set to an empty string when the configured
     * title is null or empty, so the sectionizer never returns null.
     */
    private String scheduleTitle;
    private String exhibitorsTitle;
    private String newsTitle;
    private String sponsorsTitle;
    private String speakersTitle;
    private String noveltyTitle;
    private String facilityTitle;
    private String touristTitle;
    private String usersTitle;
    /**
     * Configured sort orders, used as TreeMap keys in doInBackground. Lower values put that
     * module's section higher in the list.
     */
    private int orderExhibitors;
    private int orderSponsors;
    private int orderSchedules;
    private int orderNews;
    private int orderTourist;
    private int orderSpeakers;
    private int orderNovelty;
    private int orderFacility;
    private int orderUsers;
    /**
     * Location strings keyed by item id, filled while findItems runs and handed to the adapter in
     * onPostExecute. Entries outlive a single search, so an item found again is not queried again.
     */
    private SparseArrayCompat<String> exhibitorsLocationCache = new SparseArrayCompat<>();
    private SparseArrayCompat<String> sponsorsLocationCache = new SparseArrayCompat<>();
    /**
     * DAOs fetched once in onCreate. findItems picks one of them by action type.
     */
    private RuntimeExceptionDao<ProgramModel, Integer> schedulesDao;
    private RuntimeExceptionDao<NewsModel, Integer> newsDao;
    private RuntimeExceptionDao<ExhibitorModel, Integer> exhibitorsDao;
    private RuntimeExceptionDao<SponsorModel, Integer> sponsorsDao;
    private RuntimeExceptionDao<TouristInfoModel, Integer> poiDao;
    private RuntimeExceptionDao<SpeakerModel, Integer> speakersDao;
    private RuntimeExceptionDao<NoveltiesModel, Integer> noveltyDao;
    private RuntimeExceptionDao<MMUserModel, Integer> usersDao;
    private RuntimeExceptionDao<FacilityModel, Integer> facilityDao;

    @Override
    public int getContentViewId() {
        return R.layout.search_by_tags;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title extra wins. When it is missing or empty, the title of look-and-feel record 103
        // is used instead.
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = dbHelper.getLooknFeelDAO().queryForId(103).getTitle();
            }
            setTitle(title);

            // Each action type here is the same number that fetchLocalizedTagList and findItems
            // use for that module. For example, 1 is the program module, whose title heads the
            // ProgramModel section.
            scheduleTitle = !TextUtils.isEmpty(LFUtils.getTitle(1, dbHelper)) ? LFUtils.getTitle(1, dbHelper) : "";
            newsTitle = !TextUtils.isEmpty(LFUtils.getTitle(5, dbHelper)) ? LFUtils.getTitle(5, dbHelper) : "";
            sponsorsTitle = !TextUtils.isEmpty(LFUtils.getTitle(6, dbHelper)) ? LFUtils.getTitle(6, dbHelper) : "";
            exhibitorsTitle = !TextUtils.isEmpty(LFUtils.getTitle(2, dbHelper)) ? LFUtils.getTitle(2, dbHelper) : "";
            speakersTitle = !TextUtils.isEmpty(LFUtils.getTitle(4, dbHelper)) ? LFUtils.getTitle(4, dbHelper) : "";
            noveltyTitle = !TextUtils.isEmpty(LFUtils.getTitle(13, dbHelper)) ? LFUtils.getTitle(13, dbHelper) : "";
            facilityTitle = !TextUtils.isEmpty(LFUtils.getTitle(29, dbHelper)) ? LFUtils.getTitle(29, dbHelper) : "";
            touristTitle = !TextUtils.isEmpty(LFUtils.getTitle(15, dbHelper)) ? LFUtils.getTitle(15, dbHelper) : "";
            usersTitle = !TextUtils.isEmpty(LFUtils.getTitle(62, dbHelper)) ? LFUtils.getTitle(62, dbHelper) : "";

            // Must run before initUI: TagsAdapter is built on allTags, and the first refresh reads
            // their checked flags.
            allTags = fetchLocalizedTagList(dbHelper);
            orderExhibitors = ConfigUnits.getInt(dbHelper, "exhibSortOrder");
            orderSponsors = ConfigUnits.getInt(dbHelper, "sponsorSortOrder");
            orderSchedules = ConfigUnits.getInt(dbHelper, "programSortOrder");
            orderNews = ConfigUnits.getInt(dbHelper, "newsSortOrder");
            orderTourist = ConfigUnits.getInt(dbHelper, "touristSortOrder");
            orderNovelty = ConfigUnits.getInt(dbHelper, "noveltySortOrder");
            orderFacility = ConfigUnits.getInt(dbHelper, "facilitySortOrder");
            orderSpeakers = ConfigUnits.getInt(dbHelper, "speakersSortOrder");
            orderUsers = ConfigUnits.getInt(dbHelper, "participantsUsersSortOrder");

            // Assigned before initUI because initUI triggers the first search, and findItems
            // dereferences these DAOs.
            poiDao = dbHelper.getTouristDAO();
            newsDao = dbHelper.getNewsDAO();
            exhibitorsDao = dbHelper.getExhibitorsDAO();
            speakersDao = dbHelper.getSpeakersDAO();
            schedulesDao = dbHelper.getProgramsDAO();
            sponsorsDao = dbHelper.getSponsorsDAO();
            noveltyDao = dbHelper.getNoveltiesDAO();
            facilityDao = dbHelper.getFacilitiesDao();
            usersDao = dbHelper.getMMUserDAO();

            initUI(dbHelper);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        } finally {
            // The helper is released on both the success and the failure path. That is why later
            // refreshes acquire their own helper in the no-argument refreshSearchResult.
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Collects the tag ids for one action type into a set. Only the flag argument that depends on
     * the action is true, and only for action type 1.
     */
    private HashSet<Integer> getTagsByActionType(int action, SQLiteDataHelper dbHelper) {
        HashSet<Integer> result = new HashSet<>();
        result.addAll(dbHelper.getPreparedQueries().tagsByActionType(action, null, null, 0, Global.currentLanguage, false, false, action == 1, false, null));
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        } else if  (requestCode == 10001 && resultCode == 10001 && data != null) {
            if (data.getBooleanExtra("favorite_is_changed", false)) {
                refreshSearchResult();
            }
        }
    }

    /**
     * Builds the union of tag ids over all nine action types, so a tag shared by several modules
     * appears once. It then loads those tags with an IN clause on the comma-joined ids; for
     * example, ids 3 and 7 give "3, 7". Finally it filters them for localization and sorts them by
     * order, then by title.
     */
    private List<TagModel> fetchLocalizedTagList(SQLiteDataHelper dbHelper) throws SQLException {
        HashSet<Integer> tagsList = getTagsByActionType(5, dbHelper);
        tagsList.addAll(getTagsByActionType(2, dbHelper));
        tagsList.addAll(getTagsByActionType(4, dbHelper));
        tagsList.addAll(getTagsByActionType(1, dbHelper));
        tagsList.addAll(getTagsByActionType(6, dbHelper));
        tagsList.addAll(getTagsByActionType(13, dbHelper));
        tagsList.addAll(getTagsByActionType(29, dbHelper));
        tagsList.addAll(getTagsByActionType(15, dbHelper));
        tagsList.addAll(getTagsByActionType(62, dbHelper));

        List<TagModel> models = dbHelper.getTagsDAO().queryBuilder().where().in("_id", TextUtils.join(", ", tagsList)).query();
        LocalizationUtils.filter(models);
        Collections.sort(models, TagModel.getComparator(TagModel.SortParameter.BY_ORDER, TagModel.SortParameter.BY_TITLE));

        // Restores each tag's saved checked state, so the first search in initUI already runs with
        // the previous selection.
        for (TagModel tagel : models) {
            tagel.setChecked(isSaved(tagel.getId(), dbHelper));
        }

        return models;
    }

    private void initUI(SQLiteDataHelper dbHelper) {
        ListView tags = (ListView) findViewById(R.id.search_by_tags_tags);
        PinnedSectionListView result = (PinnedSectionListView) findViewById(R.id.found_by_tags);

        // One header color serves both the pinned-header shadow and the section separators, so the
        // two always match.
        int separatorColor = LFUtils.getListHeaderColor(dbHelper, 0);
        result.setShadowColor(separatorColor);

        emptyTextView = (TextView) findViewById(R.id.no_data);
        // The empty view's text is switched in refreshSearchResult to tell "no tag checked" apart
        // from "no matches".
        result.setEmptyView(emptyTextView);

        // The value 1005 is the same one isSaved passes to isTagSaved. Changes from the adapter
        // reach tagsListener, which reruns the search.
        tagAdapter = new TagsAdapter(this, allTags, false, 1005, LFUtils.getInteractiveColor(dbHelper));
        tagAdapter.setListener(tagsListener);
        tags.setAdapter(tagAdapter);

        tags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row clicks are forwarded to TagsAdapter rather than handled here. The search is
                // rerun only through the adapter's listener callback.
                tagAdapter.clickOnItem(view);
            }
        });
        // SimpleSectionAdapter wraps the item adapter and inserts header rows from
        // alphabetSectionizer. List positions therefore include headers, which is why the click
        // listener maps them back to resultList indexes.
        adapter = new SearchByTagsAdapter(this, resultList);
        adapter.setAvailableNoveltyOrder(getAvailableNoveltyOrder(dbHelper));
        resultAdapter = new SimpleSectionAdapter<>(this, adapter, R.layout.list_header, R.id.title, alphabetSectionizer, separatorColor, R.id.divider, false);
        result.setAdapter(resultAdapter);
        result.setOnItemClickListener(resultClickListener);

        // The first search reuses the helper that onCreate already holds.
        refreshSearchResult(dbHelper);
    }

    /**
     * Fires whenever the tag adapter reports a change. It re-queries with a freshly acquired
     * helper.
     */
    private TagsAdapter.TagsListener tagsListener = new TagsAdapter.TagsListener() {
        @Override
        public void onChanged() {
            refreshSearchResult();
        }
    };

    /**
     * Entry point for refreshes that happen after onCreate: tag changes, update() and returns from
     * detail screens. It acquires a helper for the call and releases it in finally.
     */
    private void refreshSearchResult() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            refreshSearchResult(dbHelper);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void refreshSearchResult(SQLiteDataHelper dbHelper) {
        // Cancelling the old task stops a search for an older selection from overwriting newer
        // results in its onPostExecute. A cancelled AsyncTask runs onCancelled instead.
        if (currentRefresher != null) {
            currentRefresher.cancel(true);
            currentRefresher = null;
        }

        // A result matches if any one of these tags is linked to it. findItems runs one relation
        // query per checked tag.
        List<TagModel> checkedTags = new ArrayList<>();
        for (TagModel t : allTags) {
            if (t.isChecked()) {
                checkedTags.add(t);
            }
        }

        // With no tag checked, nothing is queried. The list is emptied at once, the novelty order
        // is refreshed and the "no data by tag" message is shown.
        if (checkedTags.isEmpty()) {
            resultList.clear();
            if (adapter != null) {
                adapter.setAvailableNoveltyOrder(getAvailableNoveltyOrder(dbHelper));
            }
            resultAdapter.notifyDataSetChanged();
            emptyTextView.setText(getString(R.string.no_data_by_tag));
        } else {
            // This text becomes visible only if the new search returns nothing.
            emptyTextView.setText(getString(R.string.nothing_to_show));
            currentRefresher = new ResultRefresher(checkedTags, this, dbHelper);
            currentRefresher.execute();
        }
    }

    /**
     * Runs one search for a fixed snapshot of checked tags. doInBackground gathers results into
     * its own list, and only onPostExecute touches resultList and the adapters.
     */
    private class ResultRefresher extends BaseAsyncTask<Void> {
        private List<TagModel> checkedTags;
        private CustomProgressDialog dialog;
        private SQLiteDataHelper dbHelper;
        /**
         * Private to the task, so a cancelled task's partial results never reach resultList.
         */
        private final List<Object> found = new ArrayList<>();

        private ResultRefresher (List<TagModel> checkedTags, Context context, SQLiteDataHelper dbHelper) {
            this.checkedTags = checkedTags;
            dialog = new CustomProgressDialog(context);
            // The dialog cannot be dismissed by the user. Only onCancelled or onPostExecute
            // dismisses it.
            dialog.setCancelable(false);
            this.dbHelper = dbHelper;
        }

        /**
         * Two modules with the same sort order share one bucket, in the order of the addSection
         * calls. For example, if exhibitors and sponsors both have order 3, the sponsors list is
         * appended after the exhibitors list.
         */
        private void addSection(Map<Integer, ArrayList<Object>> map, int order, ArrayList<Object> items) {
            ArrayList<Object> existing = map.get(order);
            if (existing == null) {
                map.put(order, items);
            } else {
                existing.addAll(items);
            }
        }

        @Override
        protected void onCancelled() {
            dialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // sections are ordered by the configured sort order of each module
            Map<Integer, ArrayList<Object>> tempMap = new TreeMap<>();
            addSection(tempMap, orderExhibitors, findItems(2, checkedTags, dbHelper));
            addSection(tempMap, orderSponsors, findItems(6, checkedTags, dbHelper));
            addSection(tempMap, orderSchedules, findItems(1, checkedTags, dbHelper));
            addSection(tempMap, orderNews, findItems(5, checkedTags, dbHelper));
            addSection(tempMap, orderTourist, findItems(15, checkedTags, dbHelper));
            addSection(tempMap, orderNovelty, findItems(13, checkedTags, dbHelper));
            addSection(tempMap, orderFacility, findItems(29, checkedTags, dbHelper));
            addSection(tempMap, orderSpeakers, findItems(4, checkedTags, dbHelper));
            addSection(tempMap, orderUsers, findItems(62, checkedTags, dbHelper));

            // The TreeMap yields buckets in ascending key order. With news at 1 and exhibitors at
            // 2, the news items come first even though exhibitors were added first.
            for (ArrayList<Object> list : tempMap.values()) {
                found.addAll(list);
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            // Cleared so the next refresh does not cancel a task that has already finished.
            currentRefresher = null;
            // Hands over the location caches that findItems filled, before the list is refreshed
            // and rows are rendered.
            adapter.setExhibitorsLocationCache(exhibitorsLocationCache);
            adapter.setSponsorsLocationCache(sponsorsLocationCache);

            // Replaced in place, because the adapter holds this same list instance.
            resultList.clear();
            resultList.addAll(found);
            resultAdapter.notifyDataSetChanged();
            dialog.dismiss();
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Object> findItems(int actionType, List<TagModel> checkedTags, SQLiteDataHelper dbHelper) {
        HashSet<Object> set = new HashSet<>();
        try {
            List<TagsRelations> list = new ArrayList<>();
            for (TagModel t : checkedTags) {
                list.addAll(
                        dbHelper.getTagsRelationsDAO().queryBuilder().distinct().selectColumns("itemId").where()
                                .eq("tagId", t.getId())
                                .and()
                                .eq("actionType", actionType)
                                .query()
                );
            }

            // distinct applies within one tag's query only. An item linked to two checked tags
            // appears twice in this list and is loaded twice.
            for (TagsRelations tr : list) {
                int id = tr.getItemId();
                BaseDBModel model = null;
                // Picks the DAO for the action type. A type with no case leaves model null, and
                // its item is skipped.
                switch (actionType) {
                    case 2:
                        model = exhibitorsDao.queryForId(id);
                        break;
                    case 5:
                        model = newsDao.queryForId(id);
                        break;
                    case 4:
                        model = speakersDao.queryForId(id);
                        break;
                    case 1:
                        model = schedulesDao.queryForId(id);
                        break;
                    case 6:
                        model = sponsorsDao.queryForId(id);
                        break;
                    case 15:
                        model = poiDao.queryForId(id);
                        break;
                    case 29:
                        model = facilityDao.queryForId(id);
                        break;
                    case 13:
                        model = noveltyDao.queryForId(id);
                        break;
                    case 62:
                        model = usersDao.queryForId(id);
                        break;
                }

                // Every loaded model is cast to BaseLocalizableModel, and only visible ones are
                // kept.
                if (model != null && ((BaseLocalizableModel) model).isVisible()) {
                    // Module-specific exclusions: private programs, sponsors that are not on the
                    // list, and hidden users never reach the results.
                    if (actionType == 1 && ((ProgramModel)model).isPrivate()) {
                        continue;
                    }

                    if (actionType == 6 && !((SponsorModel) model).isOnList()) {
                        continue;
                    }

                    if (actionType == 62 && ((MMUserModel) model).isHidden()) {
                        continue;
                    }

                    // Only sponsors and exhibitors get location strings. These are precomputed
                    // here, outside the row rendering, and kept by item id.
                    if (actionType == 6 || actionType == 2) {
                        String cache = null;
                        switch (actionType) {
                            case 6:
                                cache = sponsorsLocationCache.get(id);
                                break;
                            case 2:
                                cache = exhibitorsLocationCache.get(id);
                                break;
                        }

                        // The location query runs only on a cache miss. An empty result is not
                        // stored, so that id is queried again on the next search.
                        if (cache == null) {
                            cache = dbHelper.getPreparedQueries().getItemLocationsList(true, actionType, Global.currentLanguage, id, false);
                            if (!TextUtils.isEmpty(cache)) {
                                switch (actionType) {
                                    case 6:
                                        sponsorsLocationCache.put(id, cache);
                                        break;
                                    case 2:
                                        exhibitorsLocationCache.put(id, cache);
                                        break;
                                }
                            }
                        }
                    }

                    set.add(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The set is copied to a list, so the output order comes only from the comparator chosen
        // below.
        ArrayList<Object> result = new ArrayList<>();
        result.addAll(set);

        // Programs are sorted by start time then title, news newest first then by title, novelties
        // by order then title, and users by current name. Every other type falls back to a
        // case-insensitive title order.
        switch (actionType) {
            case 1:
                Collections.sort(result, ProgramModel.getComparator(ProgramModel.SortParameter.BY_START_TIME, ProgramModel.SortParameter.BY_TITLE));
                break;
            case 5:
                Collections.sort(result, NewsModel.getComparator(NewsModel.SortParameter.BY_DATE_DESC, NewsModel.SortParameter.BY_TITLE));
                break;
            case 13:
                Collections.sort(result, NoveltiesModel.getComparator(NoveltiesModel.SortParameter.BY_ORDER, NoveltiesModel.SortParameter.BY_TITLE));
                break;
            case 4:
                // Speakers use SpeakerModel's own compareTo. The wrapper only adapts it to a
                // Comparator of Object.
                Collections.sort(result, new Comparator<Object>() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return ((SpeakerModel)lhs).compareTo((SpeakerModel) rhs);
                    }
                });
                break;
            case 62:
                Collections.sort(result, MMUserModel.getComparator(MMUserModel.SortParameter.BY_CURRENT_NAME));
                break;
            default:
                Collections.sort(result, new ByTitleComparator());
                break;
        }

        return result;
    }

    /**
     * Queried for the current language. The result is passed to SearchByTagsAdapter on first setup
     * and whenever the selection becomes empty.
     */
    private int getAvailableNoveltyOrder(SQLiteDataHelper dbHelper) {
        return dbHelper.getPreparedQueries().getAvailableNoveltyOrder(Global.currentLanguage);
    }

    /**
     * Reads the persisted checked state of a tag, under the same 1005 value that TagsAdapter is
     * created with.
     */
    private boolean isSaved(int tagId, SQLiteDataHelper dbHelper) {
        return dbHelper.getPreparedQueries().isTagSaved(tagId, 1005, 0);
    }

    /**
     * Case-insensitive title order. It throws ClassCastException for objects that are not
     * BaseLocalizableModel and NullPointerException when the left title is null.
     */
    public static class ByTitleComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            return ((BaseLocalizableModel)lhs).getTitle().compareToIgnoreCase(
                    ((BaseLocalizableModel)rhs).getTitle()
            );
        }
    }

    /**
     * The clicked position counts header rows, so getIndexForPosition converts it to a resultList
     * index. Each known model type starts its details screen with request code 10001, and
     * onActivityResult relies on that code. A model of any other type starts nothing.
     */
    private AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object model = resultList.get(resultAdapter.getIndexForPosition(position));
            boolean finish = false;
            Intent intent = null;
            if (model instanceof ProgramModel) {
                intent = new Intent(SearchByTagsActivity.this, ProgramDetailsActivity.class)
                        .putExtra("id", ((ProgramModel) model).getId());
                ((BaseActivity) view.getContext()).startActivityForResult(intent, 10001);
            }
            if (model instanceof NewsModel) {
                intent = new Intent(SearchByTagsActivity.this, NewsDetailsActivity.class)
                        .putExtra("id", ((NewsModel) model).getId());
                ((BaseActivity) view.getContext()).startActivityForResult(intent, 10001);
            }
            if (model instanceof NoveltiesModel) {
                intent = new Intent(SearchByTagsActivity.this, NoveltyDetailsActivity.class)
                        .putExtra("id", ((NoveltiesModel) model).getId());
                ((BaseActivity) view.getContext()).startActivityForResult(intent, 10001);
            }
            if (model instanceof FacilityModel) {
                intent = new Intent(SearchByTagsActivity.this, FacilityDetailsActivity.class)
                        .putExtra("id", ((FacilityModel) model).getId());
                ((BaseActivity) view.getContext()).startActivityForResult(intent, 10001);
            }
            if (model instanceof TouristInfoModel) {
                // Tells the tourist details screen that it was opened from another module.
                intent = new Intent(SearchByTagsActivity.this, TouristInfoDetailsActivity.class)
                        .putExtra("id", ((TouristInfoModel)model).getId())
                        .putExtra("came_from_other_module", true);
                ((BaseActivity) view.getContext()).startActivityForResult(intent, 10001);
            }
            // The event id is forwarded from this activity's own intent, defaulting to 0, and the
            // users section title is passed as the profile screen's title.
            if (model instanceof MMUserModel) {
                intent = new Intent(SearchByTagsActivity.this, NetworkingProfileActivity.class)
                        .putExtra("event_id", getIntent().getIntExtra("event_id", 0))
                        .putExtra("user_id", ((MMUserModel)model).getId())
                        .putExtra("current_user_from_list", true)
                        .putExtra("title", usersTitle);
                ((BaseActivity) view.getContext()).startActivityForResult(intent, 10001);
            }
            if (model instanceof ExhibitorModel) {
                intent = new Intent(SearchByTagsActivity.this, ExhibitorDetailsActivity.class)
                        .putExtra("id", ((ExhibitorModel)model).getId());
                ((BaseActivity) view.getContext()).startActivityForResult(intent, 10001);
            }
            if (model instanceof SpeakerModel) {
                intent = new Intent(SearchByTagsActivity.this, SpeakerDetailsActivity.class)
                        .putExtra("id", ((SpeakerModel)model).getId());
                ((BaseActivity) view.getContext()).startActivityForResult(intent, 10001);
            }
            if (model instanceof SponsorModel) {
                intent = new Intent(SearchByTagsActivity.this, SponsorDetailsActivity.class)
                        .putExtra("id", ((SponsorModel)model).getId());
                ((BaseActivity) view.getContext()).startActivityForResult(intent, 10001);
            }
            if (finish && model instanceof BaseDBModel) {
                startActivity(intent);
            }
        }
    };

    /**
     * Maps each result to its module's section title by class. Any unknown type gets an empty
     * header title.
     */
    private Sectionizer<Object> alphabetSectionizer = new Sectionizer<Object>() {
        @Override
        public String getSectionTitleForItem(Object instance) {
            return instance instanceof ProgramModel ? scheduleTitle :
                    instance instanceof NewsModel ? newsTitle :
                            instance instanceof SponsorModel ? sponsorsTitle :
                                    instance instanceof ExhibitorModel ? exhibitorsTitle :
                                            instance instanceof SpeakerModel ? speakersTitle :
                                                    instance instanceof NoveltiesModel ? noveltyTitle :
                                                            instance instanceof FacilityModel ? facilityTitle :
                                                                    instance instanceof TouristInfoModel ? touristTitle :
                                                                            instance instanceof MMUserModel ? usersTitle : "";
        }
    };

    @Override
    public void update() {
        refreshSearchResult();
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
