/*
 * Unsubscribes this device's push registration on the server and clears the stored registration id
 * in some cases. The constructor fixes whether the unsubscribe is common. doInBackground reads the
 * id from Settings and posts it with that flag, adding account authorization only for a known
 * user. It then turns the response code into a Boolean and treats 400 as done after clearing the
 * id. The database helper only resolves the endpoint URL and is released in finally.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class UnRegisterUserNotifications extends BaseAsyncTask<Boolean> {
	private int userId;

	private boolean commonUnSubscribe;

	private boolean registerNewDevice;

	public UnRegisterUserNotifications(Context context, int userId, boolean commonUnSubscribe, boolean registerNewDevice) {
		super(context);
		this.userId = userId;
		// A user id of -1 forces a common unsubscribe whatever the argument says, so (-1, false,
		// ...) still sends commonUnsubscribe true.
		this.commonUnSubscribe = userId == -1 || commonUnSubscribe;
		this.registerNewDevice = registerNewDevice;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		super.onPostExecute(isSuccess);
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			HashMap<String, String> httpHeaders = new HashMap<String, String>();
			httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
			httpHeaders.put("Accept", "json");
			httpHeaders.put("Content-Type", "application/json");

			String regId = Settings.get().getString("GCM regId");

			NetworkRequest request = new NetworkRequest(ApiUrls.get(databaseHelper, "mobile.svc/integration/devices/unsubscribe"), null, NetworkRequest.Method.POST, httpHeaders);
			JSONObject data = new JSONObject();
			data.put("registration-id", regId);

			// Authorization is added only when the user id is not -1; otherwise the request
			// carries the event code header alone.
			if (userId != -1) {
				ViewUtils.addAuthorization(httpHeaders);
			}

			data.put("commonUnsubscribe", commonUnSubscribe);

			// The stored id is cleared before sending when a common unsubscribe comes with
			// registering a new device. It was already copied into the body, so the request still
			// carries it.
			if(commonUnSubscribe && registerNewDevice){
				Settings.get().putString("GCM regId", null);
			}

			request.setData(data.toString());
			NetworkResponse httpResult = Network.doRequest(request);

			int resultCode = httpResult.getResponseCode();
			// A 400 reply also clears the stored id and counts as success.
			if (resultCode == 400) {
				Settings.get().putString("GCM regId", null);
				return true;
			}

			// Integer division maps every 2xx code to 2, so 204 gives true while 301 / 100 == 3
			// gives false.
			return resultCode / 100 == 2;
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
