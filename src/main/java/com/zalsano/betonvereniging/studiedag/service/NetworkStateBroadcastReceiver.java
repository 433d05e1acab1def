package com.zalsano.betonvereniging.studiedag.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalsano.betonvereniging.studiedag.core.CoreApplication;
import com.zalsano.betonvereniging.studiedag.network.Network;

/**
 * Hears connectivity changes. When the device comes back online, the work that waits for the
 * network is started again: the swipe ratings upload (scheduled as after a network change) and
 * the sending of the push registration for favourites.
 */
public class NetworkStateBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean available = Network.isNetworkAvailable(context);
		// Several broadcasts may come for one change; only a change of state counts.
		if (available == CoreApplication.getPrevNetworkAvailableState()) return;
		CoreApplication.setPrevNetworkAvailableState(available);
		if (available)
		{
			Intent upload = new Intent(context, UploadSuggestAndSwipeService.class);
			upload.putExtra(UploadSuggestAndSwipeService.ARG_START_SOURCE, UploadSuggestAndSwipeService.START_SOURCE_INET_CHANGE);
			context.startService(upload);
			context.startService(new Intent(context, FavoritesSendService.class));
		}
	}
}
