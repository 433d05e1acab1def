/*
 * Brings the favorite flag of locally stored programs in line with the schedule ids the server
 * lists for the user. doInBackground fills the header map and obtains the database helper. It then
 * fetches the "schedules" array of integer ids and flips the flag only on rows whose stored value
 * disagrees with that list, saving just those rows. It returns true when at least one row changed,
 * and false when nothing changed or any step in the try block threw. The helper is released in the
 * finally block.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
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

public class FetchFavoriteSchedulesTask extends BaseAsyncTask<Boolean> {

    /**
     * Filled on each doInBackground call; put replaces existing keys, so a repeated run does not
     * grow the map.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    public FetchFavoriteSchedulesTask(Context context, boolean showProgressDialog) {
        super(context, showProgressDialog);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // These header steps run outside the try block, so their exceptions reach the caller
        // instead of turning into a false result.
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        ViewUtils.addAuthorization(httpHeaders);

        SQLiteDataHelper client = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            NetworkRequest request = new NetworkRequest(ApiUrls.get(client, "meetandmatchsecure.svc/user/schedules"), null, NetworkRequest.Method.GET, httpHeaders);

            String userData = Network.doRequest(request).readResponse();
            JSONObject json = new JSONObject(userData);
            JSONArray jSchedules = json.getJSONArray("schedules");
            RuntimeExceptionDao<ProgramModel, Integer> programDAO = client.getProgramsDAO();
            Set<Integer> favorites = new HashSet<>();
            for (int i = 0; i < jSchedules.length(); i++) {
                favorites.add(jSchedules.getInt(i));
            }
            boolean updated = false;
            List<ProgramModel> programs = programDAO.queryForAll();
            for (ProgramModel program : programs) {
                // Example: with server ids {3, 8}, an unflagged row 3 becomes a favorite and a
                // flagged row 5 loses the flag. A flagged row 8 or an unflagged row 6 is left
                // unwritten and does not set updated.
                if (!program.isFavorite() && favorites.contains(program.getId())) {
                    program.setFavorite(true);
                    programDAO.createOrUpdate(program);
                    updated = true;
                } else if (program.isFavorite() && !favorites.contains(program.getId())) {
                    program.setFavorite(false);
                    programDAO.createOrUpdate(program);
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
