package de.selletro.callblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class starts the main service when it receives a broadcast.
 * 
 *         It is meant to start the service after re-installing or updating
 *         this app.
 * 
 */
public class OnUpgradeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
			// Starts the service unconditionally; the stored "isServiceStoped" flag decides
			// whether it blocks calls or shows a notification.
			Intent serviceIntent = new Intent(context, CallBlockerService.class);
			context.startService(serviceIntent);
	}
}
