package com.zalsano.betonvereniging.studiedag.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarm LocationTrackingService sets after each fix; takes the next fix.
 */
public class LocationTrackingAlarmReceiver extends BroadcastReceiver
{
	public static final String ACTION_NAME_FOR_INTENT = "ACTION_LOCATION_TRACKING_ALARM";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		LocationTrackingService.startIt(context, LocationTrackingService.START_SOURCE_ALARM);
	}
}
