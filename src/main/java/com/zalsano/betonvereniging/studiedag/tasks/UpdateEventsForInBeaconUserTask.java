/*
 * Pushes the codes of all downloaded events to an external customer record in two requests.
 * doInBackground reads a bearer token from ConfigUnits and looks up the customer whose name is the
 * user token through IN_BEACON_GET_CUSTOMERS_URL. It takes the id of the first match, then PUTs
 * the event codes to IN_BEACON_UPDATE_CUSTOMERS_URL for that id. Both requests share one header
 * map, and the result is true only when the second reply is 2xx.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateEventsForInBeaconUserTask extends BaseAsyncTask<Boolean> {

	/**
	 * The %s placeholder receives the user token as the customer name.
	 */
	public static final String IN_BEACON_GET_CUSTOMERS_URL = "https://bapi.inbeacon.nl/bapi/v2/customer?name=%s";

	/**
	 * The %s placeholder receives the id read from the lookup reply.
	 */
	public static final String IN_BEACON_UPDATE_CUSTOMERS_URL = "https://bapi.inbeacon.nl/bapi/v2/customer/%s";

	private final HashMap<String, String> httpHeaders = new HashMap<>();

	public UpdateEventsForInBeaconUserTask(Context context) {
		super(context, false);
	}


	@Override
	protected Boolean doInBackground(Void... voids) {
		httpHeaders.put("Accept", "json");
		httpHeaders.put("Content-Type", "application/json");
		httpHeaders.put("Cache-Control", "no-cache");

		SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			// The token is read from local config through the database helper, so it must be
			// fetched before the helper is released in finally.
			String token = String.format("Bearer %s", ConfigUnits.getString(databaseHelper, "inBeaconAuthorizationToken"));
			httpHeaders.put("Authorization", token);
			String url = String.format(IN_BEACON_GET_CUSTOMERS_URL, NetworkingUtils.getUserToken());
			NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
			NetworkResponse response = Network.doRequest(request);
			String result = response.readResponse();

			JSONObject jsonObject = new JSONObject(result);
			// The reply must hold a data array with at least one object. An empty array makes
			// getJSONObject(0) throw, which is caught and yields false, and any further matches
			// are ignored.
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			jsonObject = jsonArray.getJSONObject(0);
			String id = jsonObject.getString("id");


			url = String.format(IN_BEACON_UPDATE_CUSTOMERS_URL, id);
			jsonObject = new JSONObject();
			// The prepared query returns all codes as one string, which is sent as a single
			// EventCode value rather than an array.
			String eventsCodes = databaseHelper.getPreparedQueries().getAllDownloadedEventsCodes(getContext());
			jsonObject.put("EventCode", eventsCodes);

			// The same header map, including Authorization, is reused for the update request.
			request = new NetworkRequest(url, null, NetworkRequest.Method.PUT, httpHeaders);
			request.setData(jsonObject.toString());

			response = Network.doRequest(request);
			int responseCode = response.getResponseCode();

			// Only the status of the update decides the result; the lookup's status is never
			// checked, only its body.
			return responseCode >= 200 && responseCode < 300;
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
