/*
 * Applies a versioned diff of public events from the server to the local events, images,
 * localizations and tag relations. doInBackground sends the stored "curVersionEvents" number in
 * the URL and hands the parsed body to fetchPublicEvents. It stores the "last-version" that method
 * returns as the next version only when the whole apply finished without an exception.
 * fetchPublicEvents first handles deletions, then rebuilds each updated event while carrying over
 * the flags that exist only locally. Every method takes its own helper from OpenHelperManager and
 * releases it in finally; ORMLite counts these uses, so nested pairs share one open helper.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.EventLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPublicEventsTask extends BaseAsyncTask<Boolean> {

    public GetPublicEventsTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean success = false;
        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Content-Type", "application/json");
        SQLiteDataHelper helper = OpenHelperManager.getHelper(
                getContext(), SQLiteDataHelper.class);
       try {
            int currentVersion = ConfigUnits.getInt(helper, "curVersionEvents");
            // Example: a stored version of 12 produces
            // ".../mobile.svc/v3.2/accounts/public/update/12".
            String fullUrl = String.format("%s%s",
                    ApiUrls.get(helper, "mobile.svc/v3.2/accounts/public/update/"),
                    currentVersion);
            NetworkResponse response = Network.doRequest(new NetworkRequest(
                    fullUrl,
                    null,
                    NetworkRequest.Method.GET,
                    httpHeaders
            ));
            JSONObject jsonObject = new JSONObject(response.readResponse());
            // If fetchPublicEvents throws, the catch below skips saveToConfig, so the same version
            // is requested again on the next run. Changes written before the failure stay, since
            // nothing here wraps them in a transaction.
            int newVersionProposedByServer = fetchPublicEvents(jsonObject);
            ConfigUnits.saveToConfig(helper,
                    "curVersionEvents",
                    String.valueOf(newVersionProposedByServer),
                    true);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return success;
    }

    /**
     * Returns the body's "last-version", or 0 when it is absent, since optInt supplies 0. Both
     * "updated" and "deleted" arrays must be present; otherwise a JSONException stops the apply
     * before anything is changed.
     */
    private int fetchPublicEvents(JSONObject jsonObject) throws JSONException, ParseException, SQLException {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(
                getContext(), SQLiteDataHelper.class);
        try {
            JSONArray eventsToUpdateJSonArray = jsonObject.getJSONArray("updated");
            JSONArray eventsToDeleteJSonArray = jsonObject.getJSONArray("deleted");
            RuntimeExceptionDao<EventModel, Integer> publicEventsDAO = helper.getEventsDAO();
            RuntimeExceptionDao<ImageModel, Integer> imagesDAO = helper.getImageDAO();
            for (int i = 0; i < eventsToDeleteJSonArray.length(); i++) {
                final int id = eventsToDeleteJSonArray.getInt(i);
                final EventModel oldModel = publicEventsDAO.queryForId(id);
                // Only rows still marked public are removed; ids unknown locally or belonging to
                // non-public events are left alone.
                if (oldModel != null && oldModel.isPublic()) {
                    // For a downloaded event, DeleteEventTask first removes its data, then its
                    // notifications are unregistered by code. The event row, its localizations and
                    // its tag relations are deleted only in that second task's completion
                    // callback, so this removal finishes after fetchPublicEvents has returned.
                    if (oldModel.isDownload()) {
                        DeleteEventTask dataTask = new DeleteEventTask(getContext(), id) {
                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                new RegisterEventNotifications(
                                        getContext(),
                                        RegisterEventNotifications.Mode.DELETE,
                                        oldModel.getCode()) {
                                    @Override
                                    protected void onPostExecute(Boolean aBoolean) {
                                        super.onPostExecute(aBoolean);
                                        // The callback takes and releases its own helper rather
                                        // than using the one held by fetchPublicEvents.
                                        SQLiteDataHelper helper = OpenHelperManager.getHelper(
                                                getContext(), SQLiteDataHelper.class);
                                        try {
                                            helper.getEventsDAO().deleteById(id);
                                            removeLocalization(EventLocalization.class, id);
                                            helper.deleteTagsRelations(String.valueOf(id), 27);
                                        } finally {
                                            if (helper != null) {
                                                OpenHelperManager.releaseHelper();
                                            }
                                        }
                                    }
                                }.execute();
                            }
                        };
                        dataTask.execute();
                    } else {
                        // An event that was never downloaded has nothing more to clean up, so its
                        // row, localizations and tag relations are deleted at once.
                        publicEventsDAO.deleteById(id);
                        removeLocalization(EventLocalization.class, id);
                        helper.deleteTagsRelations(String.valueOf(id), 27);
                    }
                }
            }

            for (int i = 0; i < eventsToUpdateJSonArray.length(); i++) {
                JSONObject jSONObject = eventsToUpdateJSonArray.getJSONObject(i);
                // Each update builds a fresh model from the JSON rather than loading the stored
                // one; the local-only flags are restored from the old row just before saving.
                EventModel model = new EventModel();
                model.setId(jSONObject.optInt("id"));
                String date = jSONObject.optString("startTimeUtc");
                // Empty or missing times become null. A non-empty string that does not parse
                // throws ParseException and aborts the whole apply.
                Date startTime = TextUtils.isEmpty(date) ? null : DateUtils.getContentPagesUTC().parse(date);
                model.setStartTime(startTime);
                date = jSONObject.optString("endTimeUtc");
                Date endTime = TextUtils.isEmpty(date) ? null : DateUtils.getContentPagesUTC().parse(date);
                model.setEndTime(endTime);
                model.setActionBarColor(jSONObject.optString("actionBarColor"));
                model.setButtonsColor(jSONObject.optString("buttonColor"));
                model.setCode(jSONObject.optString("code"));
                model.setPrice(jSONObject.optString("price"));
                model.setIsPublic(true);
                // Passing null as the fallback keeps a missing link as null instead of the empty
                // string optString would otherwise return.
                String url = jSONObject.optString("registrationLink", null);
                model.setRegistrationUrl(url);
                // The address object is required, and an event without it throws and stops the
                // apply; missing coordinates default to 0.
                JSONObject addressJSonObject = jSONObject.getJSONObject("address");
                float longitude = (float) addressJSonObject.optDouble("longitude", 0);
                model.setLongitude(longitude);
                float latitude = (float) addressJSonObject.optDouble("latitude", 0);
                model.setLatitude(latitude);
                String street = addressJSonObject.optString("street");
                String postalCode = addressJSonObject.optString("postalCode");
                String city = addressJSonObject.optString("city");
                String country = addressJSonObject.optString("country");
                // Joins the non-empty address parts. Example: street "Kade 1", postal "1234 AB",
                // city "Town" and country "NL" build "Kade 1 - 1234 AB - Town, NL". With no city,
                // the postal code's trailing space gives "Kade 1 - 1234 AB , NL", which the
                // replaceAll below turns into "Kade 1 - 1234 AB, NL".
                String address = "";
                if (!street.isEmpty()) {
                    address += street;
                }
                if (!postalCode.isEmpty()) {
                    address += String.format(street.isEmpty() ? "%s " : " - %s ", postalCode);
                }
                if (!city.isEmpty()) {
                    address += String.format(
                            street.isEmpty() && postalCode.isEmpty() ? "%s" : postalCode.isEmpty() ? " - %s" : "- %s",
                            city);
                }
                if (!country.isEmpty()) {
                    address += String.format(
                            street.isEmpty() && postalCode.isEmpty() && city.isEmpty() ? "%s" : ", %s",
                            country);
                }
                model.setAddress(address.replaceAll(" ,", ","));
                model.setWithoutContent(jSONObject.optBoolean("withoutContent"));
                boolean isLoginRequired = jSONObject.optBoolean("loginRequired");
                model.setLoginRequired(isLoginRequired);
                if (jSONObject.has("image")) {
                    // Image problems are printed and ignored so that one bad image does not block
                    // the event. The event keeps the image id if setImage ran before the failure.
                    try {
                        JSONObject imageJsObj = jSONObject.getJSONObject("image");
                        int imageId = imageJsObj.optInt("id");
                        String imageUrl = imageJsObj.optString("url");
                        model.setImage(imageId);
                        ImageModel image = new ImageModel();
                        image.setId(imageId);
                        image.setUrl(imageUrl);
                        imagesDAO.createOrUpdate(image);
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }

                // Old localizations are cleared even when the update has no "localization" array,
                // so such an event ends up with none. Tag relations are dropped and then read
                // again from the event JSON, using the same 27 as the deletion paths.
                removeLocalization(EventLocalization.class, model.getId());
                helper.deleteTagsRelations(String.valueOf(jSONObject.optInt("id")), 27);
                DiffUpdateTask.fetchTagsRelations(27,
                        jSONObject.optInt("id"),
                        jSONObject,
                        helper);

                if (jSONObject.has("localization")) {
                    HashMap<String, EventLocalization> mapLoc = new HashMap<>();
                    JSONArray localizationJsonArray = jSONObject.getJSONArray("localization");
                    for (int j = 0; j < localizationJsonArray.length(); j++) {
                        JSONObject jSONObject2 = localizationJsonArray.getJSONObject(j);
                        String language = jSONObject2.optString("locale");
                        // Entries for one locale merge into one EventLocalization; locales outside
                        // Global.availableLanguages and fields other than title and description
                        // are dropped.
                        if (Global.availableLanguages.contains(language)) {
                            EventLocalization loc = mapLoc.get(language);
                            if (loc == null) {
                                loc = new EventLocalization();
                                loc.setOwnerId(model.getId());
                                loc.setLanguage(language);
                                mapLoc.put(language, loc);
                            }
                            String value = jSONObject2.optString("value");
                            String type = jSONObject2.optString("field");
                            if ("title".equals(type)) {
                                loc.setTitle(value);
                            } else if ("description".equals(type)) {
                                loc.setDescription(value);
                            }
                        }
                    }
                    saveLocalization(EventLocalization.class, mapLoc.values(), model.getId());
                }

                // createOrUpdate overwrites the whole stored row, so the download state, the
                // event-push connection flag and the favorite flag are copied from the old row. A
                // new event gets false for all three.
                final EventModel oldModel = publicEventsDAO.queryForId(model.getId());
                model.setIsDownload(oldModel != null && oldModel.isDownload());
                model.setIsConnectionBetweenEventAndPushNotDeleted(oldModel != null
                        && oldModel.isConnectionBetweenEventAndPushNotDeleted());
                model.setFavorite(oldModel != null && oldModel.isFavorite());
                publicEventsDAO.createOrUpdate(model);
            }
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return jsonObject.optInt("last-version");
    }

    /**
     * Deletes every stored row of this type for the owner and then writes the given ones, so the
     * owner ends up with exactly the given collection.
     */
    private <T extends BaseLocalization> void saveLocalization(Class<T> clazz, Collection<T> localizationList, int ownerId) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(
                getContext(), SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<T, Integer> dao = helper.getRuntimeExceptionDao(clazz);
            List<T> old = dao.queryForEq("owner", ownerId);
            dao.delete(old);
            for (T bl : localizationList) {
                dao.createOrUpdate(bl);
            }
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Deletes every localization row of the given type whose "owner" column equals ownerId; when
     * none are stored, nothing is deleted.
     */
    private <T extends BaseLocalization> void removeLocalization(Class<T> clazz, int ownerId) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(
                getContext(), SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<T, Integer> dao = helper.getRuntimeExceptionDao(clazz);
            List<T> old = dao.queryForEq("owner", ownerId);
            dao.delete(old);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }
}
