/*
 * Downloads the favorite news ids listed for the user by the user news endpoint and copies them
 * onto the locally stored news rows. doInBackground sends an authorized GET request and reads the
 * "news" array of integer ids into a set. It then walks every stored NewsModel and writes each one
 * back with its favorite flag set by whether the set holds its id. The database helper is obtained
 * at the start and released in the finally block on every path. Any failure is printed and yields
 * false.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NewsModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchFavoriteNewsTask extends BaseAsyncTask<Boolean> {

    public FetchFavoriteNewsTask(Context context, boolean showProgressDialog) {
        super(context, showProgressDialog);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        SQLiteDataHelper client = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            HashMap<String, String> httpHeaders = new HashMap<>();
            httpHeaders.put("Accept", "json");
            httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
            ViewUtils.addAuthorization(httpHeaders);
            NetworkRequest request = new NetworkRequest(ApiUrls.get(client, "meetandmatchsecure.svc/user/news"), null, NetworkRequest.Method.GET, httpHeaders);

            String userData = Network.doRequest(request).readResponse();
            JSONObject json = new JSONObject(userData);
            JSONArray jNews = json.getJSONArray("news");
            RuntimeExceptionDao<NewsModel, Integer> newsDAO = client.getNewsDAO();
            // Ids go into a set so each row's membership test is a hash lookup; a duplicate id in
            // the response collapses to one entry.
            Set<Integer> favorites = new HashSet<>();
            for (int i = 0; i < jNews.length(); i++) {
                favorites.add(jNews.getInt(i));
            }
            boolean updated = false;
            List<NewsModel> newsList = newsDAO.queryForAll();
            for (NewsModel news : newsList) {
                // The two branches together cover every row, so every stored row is rewritten and
                // the result is true as soon as one news row exists; with no stored news it stays
                // false. The first argument is the row's own current isFavorite value, the second
                // is whether the server listed the id.
                if (favorites.contains(news.getId())) {
                    news.setFavorite(news.isFavorite(), true);
                    newsDAO.createOrUpdate(news);
                    updated = true;
                } else if (!favorites.contains(news.getId())) {
                    news.setFavorite(news.isFavorite(), false);
                    newsDAO.createOrUpdate(news);
                    updated = true;
                }
            }
            return updated;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (client != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return false;
    }
}
