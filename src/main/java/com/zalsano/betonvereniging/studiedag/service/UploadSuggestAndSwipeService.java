/*
 * Uploads swipe ratings that are committed but not yet uploaded, and retries through an exact
 * alarm. onHandleIntent uses the start source to choose whether to upload now and how long to wait
 * before the next start. doWork posts the pending ratings as a JSON array, marks them uploaded,
 * and returns how many are still pending. rechargeAlarm schedules a broadcast that
 * UploadSuggestAndSwipeAlarmReceiver turns back into a start with the alarm source, which forms a
 * loop. The loop ends once doWork returns 0 after an upload.
 */
package com.zalsano.betonvereniging.studiedag.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserRatingsModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadSuggestAndSwipeService extends IntentService
{
	public static final String ARG_START_SOURCE = "start_source";
	public static final String START_SOURCE_MANUAL = "manual";
	public static final String START_SOURCE_START_APP = "application_start";
	public static final String START_SOURCE_ALARM = "alarm";
	public static final String START_SOURCE_INET_CHANGE = "inet_change";


	public UploadSuggestAndSwipeService()
	{
		super("UploadSuggestAndSwipeResultsService");
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		String startSource = null;
		if (intent.getExtras() != null) startSource = intent.getExtras().getString(ARG_START_SOURCE);
		// A missing extra or source becomes an empty string so the equals calls below cannot
		// throw. An empty or unknown source keeps the defaults: upload now, then retry in 20 s.
		if (startSource == null) startSource = "";
		boolean executeWork = true;

		long nextStartTime = 20000;

		// Alarm uploads and retries in 120 s; internet change waits 12 s and app start waits 30 s
		// before uploading; manual uploads and retries in 20 s.
		if (startSource.equals(START_SOURCE_ALARM))
		{
			executeWork = true;
			nextStartTime = 120000;
		}
		else if (startSource.equals(START_SOURCE_INET_CHANGE))
		{
			executeWork = false;
			nextStartTime = 12000;
		}
		else if (startSource.equals(START_SOURCE_START_APP))
		{
			executeWork = false;
			nextStartTime = 30000;
		}
		else if (startSource.equals(START_SOURCE_MANUAL))
		{
			executeWork = true;
			nextStartTime = 20000;
		}

		int nLeftForUpload = 0;
		if (executeWork) nLeftForUpload = doWork();
		// The alarm is armed when upload was deferred or items remain. Example: an app start arms
		// 30 s, that alarm uploads, and if 2 items fail the next alarm comes 120 s later.
		if (!executeWork || nLeftForUpload != 0) rechargeAlarm(nextStartTime);
	}


	private void rechargeAlarm(long startTime)
	{
		// The same action and request code 0 with FLAG_UPDATE_CURRENT give an equal PendingIntent
		// each time, so cancel drops any earlier alarm and only one stays scheduled.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ActivityUnits.buildCustomIntentAction(getApplicationContext(), UploadSuggestAndSwipeAlarmReceiver.ACTION_NAME_FOR_INTENT)), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
		// From KitKat on, AlarmManager.set may be deferred and batched, so setExact is used to
		// keep the delay.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// Wall-clock time offset from now; RTC_WAKEUP wakes the device when the alarm is due.
			am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + startTime, pi);
		}
		else
		{
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + startTime, pi);
		}
	}

	/**
	 * return - count items that not upload (with error);
	 */
	private int doWork()
	{
		// OpenHelperManager counts references to the helper; the finally block releases it on
		// every return path.
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getApplicationContext(), SQLiteDataHelper.class);
		try
		{
			List<MMUserRatingsModel> list = dbHelper.getMMUserRatingsDAO().queryBuilder().where().eq("committed", true).and().eq("status_uploaded", false).query();
			// Nothing pending returns 0, which stops the alarm loop. Without a network the full
			// count is returned so the caller re-arms.
			if (list.size() == 0) return 0;
			if (!Network.isNetworkAvailable(getApplicationContext())) return list.size();
			JSONArray jData = new JSONArray();
			for (MMUserRatingsModel model : list)
			{
				JSONObject jItem = new JSONObject();
				// Each item pairs the other user's id with the like status in its API JSON form.
				jItem.put("id", model.getOtherUserId().getId());
				jItem.put("state", model.getLikeStatus().getApiJsonValue());
				jData.put(jItem);
			}
			final int currentUserId;
			try
			{
				currentUserId = NetworkingUtils.getCurrentUserId();
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				// A failed or -1 user id returns 0, so no alarm is armed, and the ratings stay
				// pending until the service is started again.
				return 0;
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				return 0;
			}
			if(currentUserId == -1) return 0;

			HashMap<String, String> httpHeaders = new HashMap<>();
			httpHeaders.put("Accept", "json");
			httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
			httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
			ViewUtils.addAuthorization(httpHeaders);

			NetworkRequest nRequest = new NetworkRequest(ApiUrls.get(dbHelper, "ey.svc/swipe/rate"), null, NetworkRequest.Method.POST, httpHeaders);
			nRequest.setData(jData.toString());
			NetworkResponse nResp = Network.doRequest(nRequest);
			int responseCode = nResp.getResponseCode();
			// Any 2xx code counts as success.
			if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE)
			{
				// Collects the other users' ids in list order, the same ids that were sent in the
				// payload.
				int[] idsForUpdate = new int[list.size()];
				for (int i = 0; i < idsForUpdate.length; i++)
				{
					idsForUpdate[i] = list.get(i).getOtherUserId().getId();
				}

				int nUploadedCount = dbHelper.getPreparedQueries().setUploadedForSuggestions(currentUserId, idsForUpdate);
				// Returns what is still pending. Example: 5 sent and 5 rows updated gives 0 and
				// ends the loop; 3 updated gives 2 and re-arms.
				return idsForUpdate.length - nUploadedCount;
			}
			// On a non-2xx code the body is parsed as JSON for the error handler. A body that is
			// not JSON throws and ends in the catch below.
			Network.handleAndShowError(this, new JSONObject(nResp.readResponse()));
			return list.size();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception returns 1, so the caller re-arms the alarm.
			return 1;
		}
		finally
		{
			if (dbHelper != null) OpenHelperManager.releaseHelper();
		}
	}
}
