/*
 * Syncs the local "my" flag of stored MyContent rows with the list of ids the server returns for
 * the authorized user. doInBackground sends an authorized GET and reads the "myContent" id array
 * into a set. It then rewrites every row already in the MyContent table, setting its flag by
 * membership in that set. Ids the server sends that have no local row are ignored, and no rows are
 * added.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MyContent;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMyContentTask extends BaseAsyncTask<Void> {

    public GetMyContentTask(Context context, boolean showProgressDialog) {
        super(context, showProgressDialog);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        ViewUtils.addAuthorization(httpHeaders);
        SQLiteDataHelper helper = OpenHelperManager.getHelper(
                getContext(), SQLiteDataHelper.class);
        try {
            NetworkResponse response = Network.doRequest(new NetworkRequest(
                    ApiUrls.get(helper, "meetandmatchsecure.svc/mycontent"),
                    null,
                    NetworkRequest.Method.GET,
                    httpHeaders
            ));

            JSONObject jsonObject = new JSONObject(response.readResponse());
            JSONArray jsonArray = jsonObject.getJSONArray("myContent");
            RuntimeExceptionDao<MyContent, Integer> myContentDAO = helper.getMyContentDAO();
            // The set makes the per-row check a hash lookup, and duplicate ids in the response
            // collapse into one entry.
            HashSet<Integer> set = new HashSet<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                set.add(jsonArray.getInt(i));
            }
            List<MyContent> list = myContentDAO.queryForAll();
            for (MyContent myContent : list) {
                // Example: the server sends [3, 8] and the table holds ids 3, 5 and 8, so rows 3
                // and 8 get true and row 5 gets false.
                boolean isMy = set.contains(myContent.getId());
                myContent.setMy(isMy);
                myContentDAO.createOrUpdate(myContent);
            }

        } catch (Exception e) {
            // Errors are only printed. Rows are saved one at a time with no transaction around the
            // loop, so a failure part way through leaves earlier rows updated and later ones
            // unchanged.
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }
}
