/*
 * Ends phone calls from numbers that are not on the white list. A PhoneStateListener sends each
 * ringing number, and each off-hook number when "outgoingCalls" is set, to WhiteList. Calls are
 * ended through an ITelephony object obtained by reflection. One Timer thread runs two kinds of
 * task: a one-shot task 3 s after a block that deletes that number from the call log, and a task
 * every minute that switches isServiceActivated by the time table. Every notification change
 * broadcasts SERVICE_STARTED or SERVICE_STOPPED so the main activity can update its toggle.
 */
package de.selletro.callblocker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import de.selletro.logging.LogFile;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This service listens to call state changes and ends calls from numbers
 * that are not on the white list.
 * 
 */

public class CallBlockerService extends Service {
	/**
	 * Deletes every call-log row whose number equals lastBlockedNumber, then resets the field to
	 * "". If the delete throws, for example without call-log permission, the reset is skipped and
	 * the field keeps its value.
	 */
	class MyClearLogTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				Uri callUri = Uri.parse("content://call_log/calls");
				// The number is read when the task runs, not when it was scheduled, so it is
				// whichever number was blocked last by that moment.
				getContentResolver().delete(callUri,"number=?", new String[] { lastBlockedNumber });
				lastBlockedNumber = "";
			} catch (Exception e) {
			}
		}
	}
	/**
	 * The notification is replaced only on a change of state. For example, with one entry for
	 * today from 08:00 to 12:00, a run at 09:30 activates the service, and the first run after
	 * 12:00 deactivates it and shows the disabled message.
	 */
	class MyTimeTableTimerTask extends TimerTask {
		@Override
		public void run() {
			try{
				boolean isInTimeRange = false;
				// An empty time table finds no match, so the service is deactivated.
				for (int i = 0; i < timeTable.size(); i++) {
					TimeTableData timeTableData = timeTable.get(i);
					if (timeTableData.isCurrentTimeInRange()) {
						isInTimeRange = true;
						if (!isServiceActivated) {
							deleteNotification();
							setNotification(getString(R.string.enabled_by_time_table));
						}
						isServiceActivated = true;
						// The first entry in range is enough, and later entries are not checked.
						break;
					}
				}
				if (!isInTimeRange) {
					if (isServiceActivated) {
						deleteNotification();
						setNotification(getString(R.string.disabled_by_time_table));
					}
					isServiceActivated = false;
				}
			} catch (Exception e) {
				// Whatever exception is thrown we just want to continue
			}
		}
	}

	/**
	 * One background thread runs both the tidy-up tasks and the time table tasks. It is cancelled
	 * in onDestroy, which also drops pending tidy-ups.
	 */
	Timer timer;
	XmlDataStorage xmlDataStorage;
	List<TimeTableData> timeTable;
	TimerTask checkUpTimeTable;
	TimerTask tidyUp;
	public class LocalBinder extends Binder {
		CallBlockerService getService() {
			return CallBlockerService.this;
		}
	}

	/**
	 * setNotification and deleteNotification share this id, so each one replaces or cancels the
	 * same notification.
	 */
	private static final int NOTIFICATION_ID = 1;
	PhoneStateListener listener;
	Method getITelephonyMethod;
	ITelephony telephonyService;
	private SharedPreferences settings;
	/**
	 * Written on the listener's thread in checkIncomingNumber, and read and cleared on the timer
	 * thread.
	 */
	String lastBlockedNumber;
	/**
	 * Set to true in initializeAll and switched by the time table task. The call listener acts
	 * only while it is true.
	 */
	boolean isServiceActivated;
	boolean loggingActivated;
	private WhiteList whiteList;
	TelephonyManager telephonyManager;
	String currentCallerContactId;
	String currentCallerName;
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before the listener is registered, because it assigns telephonyManager and
		// settings.
		initializeAll();

        // Instanciate a Listener object
		listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
					case TelephonyManager.CALL_STATE_RINGING:
						// Both conditions are needed: the stop flag, whose default of true means
						// stopped, and time table activation. The number is logged whether or not
						// it was checked.
						if (!settings.getBoolean("isServiceStoped", true)&& isServiceActivated) { // only check number if activated 
							checkIncomingNumber(incomingNumber);
						}
						LogFile.append("incoming number: " + incomingNumber, loggingActivated);
						break;
					// Off-hook covers any active call, including an answered incoming one. It is
					// checked only when the "outgoingCalls" preference is true.
					case TelephonyManager.CALL_STATE_OFFHOOK:
						LogFile.append("outgoing number : " + incomingNumber, loggingActivated);
						if (!settings.getBoolean("isServiceStoped", true)&& isServiceActivated
								&& settings.getBoolean("outgoingCalls", false)) {
							checkIncomingNumber(incomingNumber); // If outgoing calls should be treated, check them like incoming ones
						}
						break;
				}
			}
		};
		// Register for call state events
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * A listed number does nothing. Otherwise the call is ended first and the number is stored
	 * next, well before the tidy-up task runs 3 s later.
	 */
	public void checkIncomingNumber(String incomingNumber) {
		if (whiteList.isNumberOnWhiteList(incomingNumber) ) // Do accept the call
		;
			else {
				blockCall();
				lastBlockedNumber = incomingNumber;
			}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogFile.append("onDestroy() Service", loggingActivated);
		// Stops call-state callbacks so that no block runs after the service is gone.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		timer.cancel();
		// Also broadcasts SERVICE_STOPPED, which unchecks the activity's toggle.
		deleteNotification();
		settings.edit().putBoolean("isServiceStoped", true).commit();
		isServiceActivated = false;
		stopSelf(); 
	}

	/**
	 * If reflection failed, telephonyService is null, and the resulting exception is caught and
	 * logged like a LinkageError. With "showBlockedCallers", default true, the call-log entry is
	 * kept.
	 */
	private void blockCall() {
		try {
				telephonyService.endCall();
				if(!settings.getBoolean("showBlockedCallers",true) ) {
					historyTidyUp();
				}
		} catch (Exception | LinkageError e) {
			LogFile.append("error on block number: " + e.getMessage(), loggingActivated);
		}
		LogFile.append("tried to block number ", loggingActivated);
	}

	private void historyTidyUp() {
		tidyUp = new MyClearLogTimerTask();
		// A one-shot task delayed by 3000 ms on the shared timer.
		timer.schedule(tidyUp, 3000);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private void initializeAll() {
		LogFile.append("initializeAll() start", loggingActivated);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		loggingActivated = settings.getBoolean("logging", false);
		LogFile.append("initializeAll()", loggingActivated);
		
		// Get internal phone interface
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Looks up the declared getITelephony method on the runtime class of telephonyManager,
			// makes it accessible, and invokes it. Any failure leaves telephonyService null.
			getITelephonyMethod = Class
					.forName(telephonyManager.getClass().getName())
					.getDeclaredMethod("getITelephony");
			getITelephonyMethod.setAccessible(true);
			telephonyService = (ITelephony) getITelephonyMethod
					.invoke(telephonyManager);
		} catch (Exception e) {
		}
		xmlDataStorage = new XmlDataStorage();
		// Loaded only once. The timer task reads this list, so edits made later are not seen until
		// the service is created again.
		timeTable = xmlDataStorage.getTimeTable();

		whiteList = new WhiteList(this);

		// Starts activated. When the time table is in use, its first run at delay 0 sets the real
		// value.
		isServiceActivated = true;
		timer = new Timer();
		currentCallerContactId = "-1";
		currentCallerName = "";

		if (xmlDataStorage.isUseTimeTable()) {
			setNotification(getString(R.string.enabled_by_time_table));
			checkTimeTable();
		} else {
			setNotification(getString(R.string.permanently_enabled));
		}
	}

	/**
	 * set notification for the call blocker service
	 */
	private void setNotification(String message) {
		// A notification is shown only when the service is not flagged as stopped and the "icon"
		// preference is true.
		if (!settings.getBoolean("isServiceStoped", true)
				&& settings.getBoolean("icon", true)) {

			String appName = getString(R.string.app_name);

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			String id = "0815";
			// Android O and later require a notification channel. The id is shared with the
			// builder below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence name = "WhiteList Running Service";
				String description = "Running Service";
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel mChannel = new NotificationChannel(id, name, importance);
				// Configure the notification channel.
				mChannel.setDescription(description);
				mChannel.enableLights(true);
				mChannel.setLightColor(Color.RED);
				mChannel.enableVibration(true);
				mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
				mChannel.setShowBadge(false);
				mNotificationManager.createNotificationChannel(mChannel);
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this, id)
					.setSmallIcon(R.drawable.ic_launcher).setContentTitle(
							appName).setContentText(message).setOngoing(true);
			Intent resultIntent = new Intent(this, CallBlockerActivity.class);
			// Builds a back stack, so tapping the notification opens the main activity with its
			// parents in place.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(CallBlockerActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder
					.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(resultPendingIntent);
			mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		}
		
		// Sent even when no notification is shown, so the activity's toggle still becomes checked.
		sendStateBroadcast("SERVICE_STARTED");
	}
	private void sendStateBroadcast(String state) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(state);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * delete notification
	 */
	private void deleteNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);
		sendStateBroadcast("SERVICE_STOPPED");
	}

	/**
	 * check time table data
	 */
	private void checkTimeTable() {
		checkUpTimeTable = new MyTimeTableTimerTask();
		// Runs immediately and then every 60000 ms, that is, once a minute.
		timer.schedule(checkUpTimeTable, 0, 60000);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	public void onReceive(Context context, Intent intent) {
		Log.d("APP", "ACTION:" + intent.getAction());
		if ("android.intent.action.NEW_OUTGOING_CALL".equals(intent.getAction())) {
			String outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			Log.d("APP", "outgoing,ringing:" + outgoingNumber);
		}
	}
}
