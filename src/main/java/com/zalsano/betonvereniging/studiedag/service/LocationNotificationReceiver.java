/*
 * Turns each location into geo-location actions. onReceive takes a position either from the
 * tracking broadcast's extras or from the newest last-known fix of any enabled provider. It passes
 * that position to checkGeoLocations, which reads all geo locations with their action columns in
 * one query. For each row it measures the distance, and only an outside-to-inside change that the
 * fired-time rule allows reaches fireAction. The inside flags and fire times live in Settings
 * across broadcasts, so each decision depends on what earlier fixes stored.
 */
package com.zalsano.betonvereniging.studiedag.service;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ActionModel;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.NotificationsUnits;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Runs the action of a geo location when the user walks into it. Each location fix
 * (ACTION_LOCATION_UPDATE from LocationTrackingService) is checked against the geo locations and
 * their radius; on entering one, its action is announced once, or again after its repeat
 * interval (minutes) when it is repeatable. Which locations the user is in, and when each fired,
 * are kept in Settings. At the app's start (ACTION_APPLICATION_WAS_STARTED) the last known
 * location is checked the same way.
 */
public class LocationNotificationReceiver extends BroadcastReceiver
{
	private static final String ACTION_APPLICATION_WAS_STARTED = "ACTION_APPLICATION_WAS_STARTED";
	/**
	 * Settings keys take the geo id as suffix, for example geo_location_inside_7, so each location
	 * keeps its own inside flag and fire time.
	 */
	private static final String KEY_INSIDE = "geo_location_inside_";
	private static final String KEY_FIRED = "geo_location_fired_";
	/** Notification ids of geo actions: this plus the action id. */
	private static final int NOTIFICATION_ID_OFFSET = 3000000;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action == null) return;
		// Both expected actions are built through buildCustomIntentAction, so a raw action name
		// never matches; any other action is ignored.
		if (action.equals(ActivityUnits.buildCustomIntentAction(context, LocationTrackingService.ACTION_LOCATION_UPDATE)))
		{
			Location location = new Location("tracking");
			location.setLatitude(intent.getDoubleExtra(LocationTrackingService.EXTRA_LATITUDE, 0));
			location.setLongitude(intent.getDoubleExtra(LocationTrackingService.EXTRA_LONGITUDE, 0));
			checkGeoLocations(context, location);
		}
		else if (action.equals(ActivityUnits.buildCustomIntentAction(context, ACTION_APPLICATION_WAS_STARTED)))
		{
			Location location = getLastKnownLocation(context);
			if (location != null) checkGeoLocations(context, location);
		}
	}

	private Location getLastKnownLocation(Context context)
	{
		// At least one of fine or coarse permission is needed; with neither, no position is
		// returned and nothing is checked.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return null;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return null;
		Location best = null;
		try
		{
			for (String provider : lm.getProviders(true))
			{
				Location location = lm.getLastKnownLocation(provider);
				// The newest fix wins: a network fix from 10:05 replaces a GPS fix from 09:50,
				// whatever their accuracy.
				if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
			}
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		return best;
	}

	private void checkGeoLocations(Context context, Location location)
	{
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		Cursor cursor = null;
		try
		{
			// The aliases geo_id and action_id are the names that the getColumnIndex calls below
			// and in fireAction look up.
			cursor = dbHelper.getPreparedQueries().getGeoLocations(-1, "GL._id AS geo_id", "latitude", "longitude", "radius",
					"A._id AS action_id", "A.title AS title", "A.message AS message", "A.type AS type", "A.link AS link",
					"A.contentPageId AS contentPageId", "A.repeatable AS repeatable", "A.repeat_interval AS repeat_interval",
					"A.moduleActionType AS moduleActionType", "A.moduleItemId AS moduleItemId");
			Settings settings = Settings.get(context);
			// One array is reused for every row; distanceBetween writes the distance in metres
			// into its first slot.
			float[] distance = new float[1];
			if (cursor.moveToFirst())
			{
				do
				{
					int geoId = cursor.getInt(cursor.getColumnIndex("geo_id"));
					Location.distanceBetween(location.getLatitude(), location.getLongitude(),
							cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude")), distance);
					// A fix exactly on the radius counts as inside.
					boolean inside = distance[0] <= cursor.getInt(cursor.getColumnIndex("radius"));
					boolean wasInside = settings.getBoolean(KEY_INSIDE + geoId, false);
					// The flag is stored before the skip, so leaving resets it and a later entry
					// can fire again. For example, outside, then inside fires, then inside again
					// skips.
					settings.putBoolean(KEY_INSIDE + geoId, inside);
					if (!inside || wasInside) continue;

					Long fired = settings.getLong(KEY_FIRED + geoId);
					boolean repeatable = cursor.getInt(cursor.getColumnIndex("repeatable")) > 0;
					// Minutes to milliseconds: 10 gives 600000.
					long interval = cursor.getInt(cursor.getColumnIndex("repeat_interval")) * 60 * 1000L;
					long now = System.currentTimeMillis();
					// Fires when never fired before. Otherwise it fires only for a repeatable
					// action whose interval has passed: with a 10-minute interval, 4 minutes after
					// the last fire is skipped. A non-repeatable action fires once ever.
					if (fired != null && fired > 0 && (!repeatable || now - fired < interval)) continue;
					// The time is stored before fireAction, so a run in which fireAction shows
					// nothing still counts as fired.
					settings.putLong(KEY_FIRED + geoId, now);
					fireAction(context, cursor);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			// The cursor and the helper taken at the start are released even when the query or a
			// row throws.
			if (cursor != null && !cursor.isClosed()) cursor.close();
			if (dbHelper != null) OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Module item actions open that item from a notification; every other action goes the way of
	 * a data push (NotificationsUnits.processDataNotification): a notification while the app is
	 * in the background, the content at once while it is in front.
	 */
	private void fireAction(Context context, Cursor cursor)
	{
		int actionId = cursor.getInt(cursor.getColumnIndex("action_id"));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String message = cursor.getString(cursor.getColumnIndex("message"));
		// Action 12 gives 3000012. This is also the PendingIntent request code, so each action
		// keeps its own notification and intent.
		int notificationId = NOTIFICATION_ID_OFFSET + actionId;
		if (type == ActionModel.ActionType.ACTION_OPEN_MODULE_ITEM.get())
		{
			Intent intent = NotificationsUnits.buildContentIntent(context, title,
					cursor.getInt(cursor.getColumnIndex("moduleActionType")), cursor.getString(cursor.getColumnIndex("moduleItemId")));
			// Without a content intent nothing is shown, although the fire time is already stored.
			if (intent == null) return;
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_notification)
					.setContentTitle(title)
					.setContentText(message)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentIntent(pendingIntent)
					.setAutoCancel(true);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
		}
		else
		{
			// The link and contentPageId columns are read only for these actions.
			NotificationsUnits.processDataNotification(context, type, notificationId, cursor.getString(cursor.getColumnIndex("link")),
					cursor.getInt(cursor.getColumnIndex("contentPageId")), title, message, true, false);
		}
	}
}
