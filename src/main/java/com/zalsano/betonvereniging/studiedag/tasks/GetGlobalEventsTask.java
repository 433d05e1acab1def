/*
 * Synchronises global events and content pages from the server into local tables, together with
 * their images and per-language texts. doInBackground requests only the changes since the saved
 * global_events_timestamp and passes a non-304 body to fetch. fetch first deletes the listed ids
 * and their localizations. It then rebuilds each updated event: it upserts the image row, replaces
 * the localization rows, keeps the locally stored favorite flag, and upserts the event. Every
 * method acquires and releases its own reference to the database helper.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.GlobalEventLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.GlobalEventModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGlobalEventsTask extends BaseAsyncTask<Boolean> {

    public GetGlobalEventsTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Content-Type", "application/json");
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // Null means no earlier sync, so the URL gets no t parameter and the full list is
            // requested.
            String timestamp = Settings.get().getString("global_events_timestamp");
            final String url = String.format("%s%s",
                    String.format("%s", ApiUrls.get(dbHelper, "globalevents.svc/events")),
                    timestamp == null ? "" : "?t=" + timestamp);
            final NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
            final NetworkResponse response = Network.doRequest(request);
            final int responseCode = response.getResponseCode();
            // The body is read before the status check, even for a 304 where it is not used.
            final String dataResponse = response.readResponse();
            if (responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                // fetch reads "updated" and "deleted" with getJSONArray, so the body must be an
                // object with both arrays. A missing key throws JSONException, and the task
                // returns false.
                final JSONObject jsonData = new JSONObject(dataResponse);
                fetch(jsonData);
                // Saved only after fetch returned, so a failed batch is requested again next time
                // from the old timestamp.
                Settings.get().putString("global_events_timestamp",
                        response.connection.getHeaderField("EO-Timestamp"));
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any failure returns false. Changes that fetch made before the failure remain,
            // because no transaction wraps them.
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return false;
    }

    private void fetch(JSONObject jsonObject) throws JSONException, ParseException, SQLException {
        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            final JSONArray updated = jsonObject.getJSONArray("updated");
            final JSONArray deleted = jsonObject.getJSONArray("deleted");
            final RuntimeExceptionDao<GlobalEventModel, Integer> dao = dbHelper.getGlobalEventsDAO();
            final RuntimeExceptionDao<ImageModel, Integer> imagesDAO = dbHelper.getImageDAO();
            // Deletions run before updates, so an id in both lists is removed and then recreated
            // from its updated entry.
            for (int i = 0; i < deleted.length(); i++) {
                final int id = deleted.getInt(i);
                dao.deleteById(id);
                removeLocalization(GlobalEventLocalization.class, id);
            }
            for (int i = 0; i < updated.length(); i++) {
                final JSONObject item = updated.getJSONObject(i);
                final GlobalEventModel model = new GlobalEventModel();
                model.setId(item.optInt("id"));
                final String startString = item.optString("startTimeUtc");
                // A missing or empty time becomes null. A malformed time throws ParseException and
                // stops the remaining items.
                final Date startTime = !TextUtils.isEmpty(startString) ? DateUtils.getContentPagesUTC().parse(startString) : null;
                model.setStartTime(startTime);
                final String endString = item.optString("endTimeUtc");
                // A missing order defaults to Integer.MAX_VALUE. A type of 1, or no type, means
                // EVENT, and any other value means CONTENT_PAGE.
                model.setOrder(item.optInt("order", Integer.MAX_VALUE));
                model.setType(item.optInt("type", 1) == 1 ? GlobalEventModel.ContentType.EVENT : GlobalEventModel.ContentType.CONTENT_PAGE);
                model.setCode(item.optString("code"));
                final Date endTime = !TextUtils.isEmpty(endString) ? DateUtils.getContentPagesUTC().parse(endString) : null;
                model.setEndTime(endTime);
                // A missing imageId gives 0 and a missing imageUrl gives an empty string. An image
                // row is upserted either way, so every event without an image points to image row
                // 0.
                final int imageId = item.optInt("imageId");
                final String imageUrl = item.optString("imageUrl");
                model.setImage(imageId);
                ImageModel imageModel = new ImageModel();
                imageModel.setId(imageId);
                imageModel.setUrl(imageUrl);
                imagesDAO.createOrUpdate(imageModel);
                // Stored localizations are cleared even when the item carries none, so an update
                // without "localization" leaves the event with no texts.
                removeLocalization(GlobalEventLocalization.class, model.getId());
                if (item.has("localization")) {
                    // The server sends one entry per locale and field, e.g. {locale nl, field
                    // title} and {locale nl, field description}. These are merged into one
                    // localization object per locale. Locales outside Global.availableLanguages
                    // are dropped, and fields other than title and description are ignored.
                    final HashMap<String, GlobalEventLocalization> localizationList = new HashMap<>();
                    final JSONArray localizations = item.getJSONArray("localization");
                    for (int j = 0; j < localizations.length(); j++) {
                        final JSONObject fieldData = localizations.getJSONObject(j);
                        final String locale = fieldData.optString("locale");
                        if (Global.availableLanguages.contains(locale)) {
                            GlobalEventLocalization localization = localizationList.get(locale);
                            if (localization == null) {
                                localization = new GlobalEventLocalization();
                                localization.setOwnerId(model.getId());
                                localization.setLanguage(locale);
                                localizationList.put(locale, localization);
                            }
                            final String value = fieldData.optString("value");
                            final String field = fieldData.optString("field");
                            if ("title".equals(field)) {
                                localization.setTitle(value);
                            } else if ("description".equals(field)) {
                                localization.setDescription(value);
                            }
                        }
                    }
                    // saveLocalization deletes by owner again before inserting, so the earlier
                    // removeLocalization matters only when the item has no localization array.
                    saveLocalization(GlobalEventLocalization.class, localizationList.values(), model.getId());
                }
                // The favorite flag exists only locally. It is copied from the stored row before
                // the upsert so that server data does not reset it, and a new event starts as not
                // favorite.
                final GlobalEventModel oldModel = dao.queryForId(model.getId());
                model.setFavorite(oldModel != null && oldModel.isFavorite());
                dao.createOrUpdate(model);
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Replaces all rows of the given localization type whose owner column equals ownerId with the
     * supplied entities. An empty collection just deletes those rows.
     */
    private <T extends BaseLocalization> void saveLocalization(
            Class<T> type,
            Collection<T> localizationList,
            int ownerId) {
        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(),
                SQLiteDataHelper.class);
        try {
            final RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(type);
            // Delete old localization for current object.
            dao.delete(dao.queryForEq("owner", ownerId));
            for (T entity : localizationList) {
                dao.createOrUpdate(entity);
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Deletes every row of the given localization type owned by ownerId. It is used for deleted
     * events and before an updated event's texts are rebuilt.
     */
    private <T extends BaseLocalization> void removeLocalization(
            Class<T> type,
            int ownerId) {
        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(),
                SQLiteDataHelper.class);
        try {
            final RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(type);
            // Delete old localization for current object.
            dao.delete(dao.queryForEq("owner", ownerId));
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
