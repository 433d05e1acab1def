/*
 * Sends the codes of every downloaded event to the signed-in user's account list on the server.
 * doInBackground checks the current user id and adds authorization. It queries the events table
 * for rows flagged isDownload and posts their codes as accountCodes to a URL resolved by ApiUrls.
 * The database helper serves both the query and the URL lookup and is released in finally.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateEventsListTask extends BaseAsyncTask<Boolean> {

	public UpdateEventsListTask(Context context, boolean displayProgress) {
		super(context, displayProgress);
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		HashMap<String, String> httpHeaders = new HashMap<>();
		httpHeaders.put("Accept", "json");
		httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);

		SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			int userId = NetworkingUtils.getCurrentUserId();
			// Only a positive id counts as signed in. An id of 0 or -1 skips the request, and the
			// method falls through to return true.
			if (userId > 0) {
				ViewUtils.addAuthorization(httpHeaders);
				JSONObject data = new JSONObject();
				JSONArray eventCodesArray = new JSONArray();
				// An in clause with a single value matches rows whose isDownload column equals
				// true.
				List<EventModel> eventModels = databaseHelper.getEventsDAO().queryBuilder().where().in("isDownload", true).query();
				// With downloaded events, accountCodes is an array, so codes A and B give
				// ["A","B"]. With none, it is an empty string rather than an empty array.
				if (eventModels.size() > 0) {
					for (int i = 0; i < eventModels.size(); i++) {
						eventCodesArray.put(eventModels.get(i).getCode());
					}
					data.put("accountCodes", eventCodesArray);
				} else {
					data.put("accountCodes", "");
				}

				String url = ApiUrls.get(databaseHelper,"meetandmatchsecure.svc/user/accounts");
				NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
				request.setData(data.toString());

				NetworkResponse response = Network.doRequest(request);
				int responseCode = response.getResponseCode();

				// Any 2xx reply counts as success, and other codes give false.
				return responseCode >= 200 && responseCode < 300;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return true;
	}
}
