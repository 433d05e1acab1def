/*
 * Receives broadcasts but takes no action: onReceive has an empty body for every intent.
 */
package com.zalsano.betonvereniging.studiedag.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InBeaconMessageReceiver extends BroadcastReceiver  {

    @Override
    public void onReceive(Context context, final Intent intent) {
    }
}
