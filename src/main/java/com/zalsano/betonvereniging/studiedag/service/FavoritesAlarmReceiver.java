/*
 * Starts FavoritesSendService each time it receives a broadcast. The repeating retry alarm that
 * service schedules is one such broadcast.
 */
package com.zalsano.betonvereniging.studiedag.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FavoritesAlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_SEND_FAVORITES_ALARM = "ACTION_SEND_FAVORITES_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, FavoritesSendService.class));
    }
}
