package com.zalsano.betonvereniging.studiedag.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.tasks.DiffUpdateTask;

/**
 * Started when an update begins. It does no work of its own but stays alive with the task, so
 * that when the app is swiped away from the recent apps during the update, the update's progress
 * notification, which no one would finish any more, is taken away.
 */
public class CancelDiffUpdateNotificationService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Not restarted by the system: it has meaning only while the app's task lives.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		// Removed only while an update is still running; a finished one leaves its notification.
		if (DiffUpdateTask.isUpdateRun)
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(Global.EO_EVENT_CODE, DiffUpdateTask.DIFF_UPDATE_NOTIFICATION);
		}
		stopSelf();
	}
}
