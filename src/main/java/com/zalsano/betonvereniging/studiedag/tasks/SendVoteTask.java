/*
 * Posts one poll vote from a background task and reports whether the server accepted it. The
 * constructor stores the user, poll and answer ids. doInBackground picks the auth header from the
 * user id, resolves the poll URL through ApiUrls with the database helper, sends the answer id as
 * a JSON body, and maps the response code to a Boolean.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

public class SendVoteTask extends BaseAsyncTask<Boolean> {

	private final HashMap<String, String> httpHeaders = new HashMap<>();
	private int userId;
	private int answerId;
	private int pollId;

	public SendVoteTask(Context context, int userId, int pollId, int answerId) {
		super(context, true);
		this.userId = userId;
		this.answerId = answerId;
		this.pollId = pollId;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		// A user id of -1 is folded into 0, so the single check below sends the User-Token header
		// instead of the account authorization.
		if (userId == -1) {
			userId = 0;
		}
		// OpenHelperManager reference-counts the helper, and the finally block releases it on
		// every exit, including after an exception.
		SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			httpHeaders.put("Accept", "json");
			httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
			if (userId == 0) {
				httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
			} else {
				ViewUtils.addAuthorization(httpHeaders);
			}
			// The {pollId} placeholder is filled after ApiUrls resolves the path, so poll 12
			// yields .../polls/12/vote.
			String url = ApiUrls.get(databaseHelper,"meetandmatchsecure.svc/polls/{pollId}/vote")
					.replace("{pollId}", String.valueOf(pollId));
			NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
			// For answer 7 this body is {"answerId": 7}.
			String data = String.format("{\"answerId\": %d}", answerId);
			request.setData(data);
			NetworkResponse response = Network.doRequest(request);
			int responseCode = response.getResponseCode();
			// Both 201 and 400 count as true; any other code, or an exception caught below, gives
			// false.
			return responseCode == 201 || responseCode == 400;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return false;
	}
}
