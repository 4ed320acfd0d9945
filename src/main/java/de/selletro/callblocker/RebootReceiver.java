package de.selletro.callblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class starts the main service when it receives a broadcast.
 * 
 * It is meant to start the service after rebooting this device
 * 
 */
public class RebootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
			// As in OnUpgradeReceiver, the stored "isServiceStoped" flag, not this start, decides
			// whether calls are blocked.
			Intent serviceIntent = new Intent(context, CallBlockerService.class);
			context.startService(serviceIntent);
	}
}
