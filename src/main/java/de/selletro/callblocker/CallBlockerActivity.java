/*
 * Runs the main screen, where a toggle button starts and stops CallBlockerService and the options
 * menu opens the settings, group list, single contact list and time table screens. The toggle
 * shows the service's real state: at creation it comes from a running-services query, and
 * afterwards from the SERVICE_STARTED and SERVICE_STOPPED broadcasts that the service sends.
 * Starting or stopping the service also writes the shared "isServiceStoped" preference, which the
 * service reads before it blocks any call. Sub-screens open only while the toggle is unchecked.
 * Missing permissions are requested at creation, and a grant restarts the whole process.
 */
package de.selletro.callblocker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.selletro.callblocker_SettingsActivity.SettingsActivity;
import de.selletro.callblocker_TimeTableActivity.TimeTableActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the main activity for the white list app. Here you can access all the
 * submenus to set up your white list.
 * 
 */
public class CallBlockerActivity extends Activity {
	/**
	 * Checked or unchecked by the two broadcast receivers and by the running-services query in
	 * onCreate, not only by user clicks.
	 */
	private ToggleButton toggleButtonServiceStarted;
	/**
	 * Hidden at creation, but startService and stopService still disable and enable it.
	 */
	ToggleButton toggleButtonUseTimeTable;
	/**
	 * Loaded from the "iconEnabled" preference, with a default of true, and written back on every
	 * pause through saveAllSettings.
	 */
	boolean iconEnabled;

	/**
	 * The same explicit intent is used to start and to stop the service, so both calls address the
	 * one CallBlockerService instance.
	 */
	Intent myServiceIntent;
	SetGroupListActivity setGroupListActivity;
	SetSingleContactListActivity setSingleContactListActivity;

	SharedPreferences settings;
	/**
	 * Both are registered in onCreate and unregistered in onDestroy, and the two steps must stay
	 * paired.
	 */
	BroadcastReceiver serviceStartedReceiver, serviceStoppedReceiver;

	protected ServiceConnection mServerConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Register for service start and stop broadcasts
		serviceStartedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs on the main thread when the service's setNotification sends
				// SERVICE_STARTED.
				toggleButtonServiceStarted.setChecked(true);
			}
		};
		IntentFilter intentFilterStart = new IntentFilter();
		// This action string must match exactly the one CallBlockerService passes to
		// sendStateBroadcast.
		intentFilterStart.addAction("SERVICE_STARTED");
		// Registered before toggleButtonServiceStarted is assigned. Delivery happens on the main
		// thread, so no broadcast can arrive until onCreate has returned and the field is set.
		registerReceiver(serviceStartedReceiver, intentFilterStart);

		serviceStoppedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// SERVICE_STOPPED comes from the service's deleteNotification, which its onDestroy
				// also calls.
				toggleButtonServiceStarted.setChecked(false);
			}
		};
		IntentFilter intentFilterStop = new IntentFilter();
		intentFilterStop.addAction("SERVICE_STOPPED");
		registerReceiver(serviceStoppedReceiver, intentFilterStop);

		setGroupListActivity = new SetGroupListActivity();
		setSingleContactListActivity = new SetSingleContactListActivity();
		toggleButtonServiceStarted = (ToggleButton) findViewById(R.id.toggleButtonServiceStart);
		toggleButtonUseTimeTable = (ToggleButton) findViewById(R.id.toggleButtonTimeTable);
		toggleButtonUseTimeTable.setVisibility(View.GONE);

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		iconEnabled = settings.getBoolean("iconEnabled", true);

		myServiceIntent = new Intent(CallBlockerActivity.this,
				CallBlockerService.class);
		// Broadcasts sent before the receivers were registered are lost, so the starting state is
		// queried directly.
		toggleButtonServiceStarted.setChecked(isServiceRunning());

		// button to start and stop the white list service
		toggleButtonServiceStarted.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The click has already flipped the toggle, so the decision uses the actual
				// service state and not isChecked.
				if (!isServiceRunning())
					startService();
				else
					stopService();
			}
		});
		initializeAdView();
		checkPermissions();
	}

	/**
	 * Collects only the permissions that are not yet granted. When all are granted, nothing is
	 * requested, so no dialog appears and onRequestPermissionsResult is not called.
	 */
	private void checkPermissions() {
		int hasWriteStoragePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int hasReadContactsPermission = checkSelfPermission(android.Manifest.permission.READ_CONTACTS);
		int hasCallPhonePermission = checkSelfPermission(android.Manifest.permission.CALL_PHONE);
		List<String> permissions = new ArrayList<String>();

		if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (hasReadContactsPermission != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.READ_CONTACTS);

		if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED)
			permissions.add(android.Manifest.permission.CALL_PHONE);

		if (!permissions.isEmpty())
			requestPermissions(permissions.toArray(new String[permissions.size()]), Common.REQUEST_CODE_FEATURE_PERMISSIONS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case Common.REQUEST_CODE_FEATURE_PERMISSIONS:
				// Only the first entry of grantResults is looked at. If it is granted, the process
				// restarts; otherwise a warning toast appears.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					restart();
				} else {
					Toast.makeText(this, getString(R.string.PermissionWarning), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	/**
	 * Schedules a PendingIntent that relaunches this activity through AlarmManager and then ends
	 * the process with System.exit(0). The alarm is held by the system, so it still fires after
	 * the process is gone. FLAG_CANCEL_CURRENT replaces any earlier pending intent that uses the
	 * same request code.
	 */
	private void restart() {
		int mPendingIntentId = 123456;
	    PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    new Intent(this, CallBlockerActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    // RTC uses wall-clock time, so the relaunch is due 100 ms after the current time.
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
	    System.exit(0);
	}

	@Override
	public void onPause() {
		// settings are saved whenever the activity is paused
		saveAllSettings();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Undoes both registrations from onCreate. Leaving either one registered would leak the
		// receiver past the activity.
		unregisterReceiver(serviceStartedReceiver);
		unregisterReceiver(serviceStoppedReceiver);
		super.onDestroy();
	}

	/**
	 * save all current settings
	 */
	public void saveAllSettings(){
		// commit writes to storage synchronously before it returns.
		settings.edit().putBoolean("iconEnabled", iconEnabled).commit();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// fill context menu
		menu.clear();
		// The toast appears every time the menu is prepared while the service runs. The items are
		// still added, and any selection is refused in onOptionsItemSelected.
		if (isServiceRunning())
			Toast.makeText(this, getString(R.string.stop_service_first),
					Toast.LENGTH_LONG).show();
		// Item ids come from ContextMenuIndex and must match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, ContextMenuIndex.SETTINGS, Menu.NONE,
				getString(R.string.settings)).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, ContextMenuIndex.CHANGE_GROUP_LIST, Menu.NONE,
				getString(R.string.change_group_list)).setIcon(
				android.R.drawable.ic_input_get);
		menu.add(Menu.NONE, ContextMenuIndex.CHANGE_SINGLE_CONTACT_LIST,
				Menu.NONE, getString(R.string.change_single_contact_list))
				.setIcon(android.R.drawable.ic_input_get);
		menu.add(Menu.NONE, ContextMenuIndex.CHANGE_TIME_TABLE, Menu.NONE,
				getString(R.string.timetable)).setIcon(
				android.R.drawable.ic_lock_idle_alarm);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The gate checks the toggle state, not isServiceRunning. A refused selection still
		// returns true, so the item counts as handled.
		if(toggleButtonServiceStarted.isChecked()){
			Toast.makeText(this, getString(R.string.disable_service_first), Toast.LENGTH_LONG).show();
		} else {
			switch (item.getItemId()) { // which item was pressed
			// starts activities for settings and change lists
			case ContextMenuIndex.SETTINGS:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case ContextMenuIndex.CHANGE_GROUP_LIST:
				startActivity(new Intent(this, SetGroupListActivity.class));
				return true;
			case ContextMenuIndex.CHANGE_SINGLE_CONTACT_LIST:
				startActivity(new Intent(this,
						SetSingleContactListActivity.class));
				return true;
			case ContextMenuIndex.CHANGE_TIME_TABLE:
				startActivity(new Intent(this, TimeTableActivity.class));
				return true;
			default:
				// Ids that no case matches are passed on to the framework.
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * check if the call blocker service is currently running in this app
	 * 
	 * @return true when service is currently running in this app
	 */
	public boolean isServiceRunning() {
		// Integer.MAX_VALUE asks for every running service. A match is decided only by comparing
		// the fully qualified class name.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (CallBlockerService.class.getName().equals(
					service.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * start main service if not AdBlocker is running
	 */
	public void startService() {
		// If any line of /etc/hosts contains "admob", the service is not started and a short toast
		// is shown.
		if (!AdBlockerExists()) {
			// Clears the stop flag before the service starts. Both its call listener and
			// setNotification treat a missing flag as stopped, because their default is true.
			settings.edit().putBoolean("isServiceStoped", false).commit();
			toggleButtonUseTimeTable.setEnabled(false);
			saveAllSettings();
			CallBlockerActivity.this.startService(myServiceIntent);
		} else
			Toast.makeText(this, getString(R.string.AdBlocker),
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * stop main service
	 */
	public void stopService() {
		// Sets the flag before stopping. The service's onDestroy writes the same value again.
		settings.edit().putBoolean("isServiceStoped", true).commit();
		toggleButtonUseTimeTable.setEnabled(true);
		CallBlockerActivity.this.stopService(myServiceIntent);
	}

	/**
	 * check whether an admob entry is in the hosts file or not
	 * 
	 * @return true if a line of the hosts file contains "admob"
	 */
	private boolean AdBlockerExists() {
		// try-with-resources closes the reader on every path, including the early return.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(
					"/etc/hosts")))) {
			String line = "";
			while ((line = in.readLine()) != null) {
				// contains is case-sensitive, so a line holding "AdMob" does not match.
				if (line.contains("admob"))
					return true;
			}
		} catch (Exception e) {
		}
		// Any read error, including a missing file, counts as no entry, and the service is allowed
		// to start.
		return false;
	}

	/**
	 * Initializes and load the AdView, which contains a banner ad.
	 */
	private void initializeAdView() {
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		// loadAd runs asynchronously, and the banner fills in when the request completes.
		adView.loadAd(adRequest);
	}
}
