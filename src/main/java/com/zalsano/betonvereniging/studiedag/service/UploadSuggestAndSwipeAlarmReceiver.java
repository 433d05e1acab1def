/*
 * Turns the alarm set by UploadSuggestAndSwipeService.rechargeAlarm into a new start of that
 * service with the alarm source. The alarm source makes the service upload, and it re-arms while
 * items remain.
 */
package com.zalsano.betonvereniging.studiedag.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadSuggestAndSwipeAlarmReceiver extends BroadcastReceiver
{
    public static final String ACTION_NAME_FOR_INTENT = "ACTION_UPLOAD_SUGGEST_AND_SWIPE_ALARM";

    @Override
    public void onReceive(Context context, Intent intent)
    {
		Intent i = new Intent(context, UploadSuggestAndSwipeService.class);
	    i.putExtra(UploadSuggestAndSwipeService.ARG_START_SOURCE, UploadSuggestAndSwipeService.START_SOURCE_ALARM);
        context.startService(i);
    }
}
