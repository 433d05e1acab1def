/*
 * Reports device and app details to a statistics endpoint and returns whether the server answered
 * 200. doInBackground sets JSON headers and reads the app version from the package manager and the
 * screen size from the default display. It puts these, with the OS release and model, into one
 * JSON object and sends it by PUT to a path resolved through ApiUrls. The database helper is used
 * only for that URL lookup and is released in finally.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class StatisticTask extends BaseAsyncTask<Boolean> {
	private final HashMap<String, String> headers = new HashMap<String, String>();

	public StatisticTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean doInBackground(Void... voids) {

		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		headers.put("EO-Event-Code", Global.EO_EVENT_CODE);

		SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

		try {
			// getPackageInfo throws a checked exception for an unknown package name. That
			// exception, like any JSON or network error, is caught below and yields false.
			PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			// getSize fills the point with the display size in its current rotation, so width and
			// height swap when the device is turned.
			display.getSize(size);
			int width  = size.x, height = size.y;
			JSONObject statisticObject = new JSONObject();
			statisticObject.put("app-version", pInfo.versionName);
			statisticObject.put("os-version", Build.VERSION.RELEASE);
			statisticObject.put("device-name", Build.MODEL);

			statisticObject.put("screen-width", width);
			statisticObject.put("screen-height", height);
			// platform and environment are fixed numbers sent unchanged on every call.
			statisticObject.put("platform", 2);
			statisticObject.put("environment", 1);

			NetworkRequest request = new NetworkRequest(ApiUrls.get(databaseHelper, "mobile.svc/v3/statistic"), null, NetworkRequest.Method.PUT, headers);
			request.setData(statisticObject.toString());

			NetworkResponse httpResponse = Network.doRequest(request);
			// Only exactly 200 counts as success, so a 201 or 204 reply returns false.
			return httpResponse.getResponseCode() == 200;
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
