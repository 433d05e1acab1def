/*
 * Listens for screen-on and screen-off broadcasts and, 400 ms later, starts
 * LocationTrackingService with a start source that names the event. The delay is posted to a
 * handler on the main looper. The broadcast's context travels in the message and is used to start
 * the service.
 */
package com.zalsano.betonvereniging.studiedag.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class ScreenOnOffReceiver extends BroadcastReceiver
{
	private static final int MSG_ON = 1;
	private static final int MSG_OFF = 2;
	/**
	 * Bound to the main looper, so the delayed start runs on the main thread, whichever thread
	 * delivered the broadcast.
	 */
	private MyHandler mHandler = new MyHandler(Looper.getMainLooper());


	private final class MyHandler extends Handler
	{
		public MyHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_ON:
					Log.d("ScreenOnOffReceiver", "Screen ON");
					LocationTrackingService.startIt((Context) msg.obj, LocationTrackingService.START_SOURCE_SCREEN_ON);
					break;

				case MSG_OFF:
					Log.d("ScreenOnOffReceiver", "Screen OFF");
					LocationTrackingService.startIt((Context) msg.obj, LocationTrackingService.START_SOURCE_SCREEN_OFF);
					break;
			}
		}
	}


	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.w("ScreenOnOffReceiver", "onReceive()");
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
		{
			// Delays the start by 400 ms. Any action other than screen on or off is ignored.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ON, context), 400);
		}
		else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
		{
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_OFF, context), 400);
		}
	}
}
