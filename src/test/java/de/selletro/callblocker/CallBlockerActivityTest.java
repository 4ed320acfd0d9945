/*
 * Drives the main CallBlockerActivity under Robolectric and checks what it does on its own: which
 * runtime permissions it asks for, how its toggle button starts and stops CallBlockerService and
 * records that in the default shared preferences, how the SERVICE_STARTED and SERVICE_STOPPED
 * broadcasts set the toggle until the screen is destroyed, and which screens the options menu
 * opens. Each test builds its own activity, while setUp only fetches the application and its
 * default preferences, which the toggle test reads back under the key isServiceStoped.
 */
package de.selletro.callblocker;

import android.Manifest.permission;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;

import de.selletro.callblocker_SettingsActivity.SettingsActivity;
import de.selletro.callblocker_TimeTableActivity.TimeTableActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallBlockerActivityTest {
    private Application application;
    private SharedPreferences settings;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(application);
    }

    /**
     * Looks the toggle up in the activity it is given, so a test that builds a second activity
     * reads that screen's button and not the first one's.
     */
    private ToggleButton toggle(CallBlockerActivity activity) {
        return activity.findViewById(R.id.toggleButtonServiceStart);
    }

    @Test
    public void mainScreenAsksOnlyForMissingPermissions() {
        // Only READ_CONTACTS is granted here, so the request expected below holds just the other
        // two permissions, in that order; assertArrayEquals compares position by position, so a
        // change in request order fails the test too.
        shadowOf(application).grantPermissions(permission.READ_CONTACTS);
        CallBlockerActivity activity = Robolectric.setupActivity(CallBlockerActivity.class);
        assertFalse(toggle(activity).isChecked());
        // Only proves that a view with the id adView was inflated into the main layout.
        assertNotNull(activity.findViewById(R.id.adView));
        assertArrayEquals(new String[]{permission.WRITE_EXTERNAL_STORAGE, permission.CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // With all three permissions granted, a newly built activity has nothing left to ask for,
        // so its own shadow records no request and getLastRequestedPermission stays null.
        shadowOf(application).grantPermissions(permission.WRITE_EXTERNAL_STORAGE, permission.CALL_PHONE);
        activity = Robolectric.setupActivity(CallBlockerActivity.class);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deniedPermissionShowsWarning() {
        CallBlockerActivity activity = Robolectric.setupActivity(CallBlockerActivity.class);
        // Calls the result callback directly, as the system would after the dialog, with the
        // activity's feature request code and one denied result.
        activity.onRequestPermissionsResult(Common.REQUEST_CODE_FEATURE_PERMISSIONS,
                new String[]{permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.PermissionWarning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toggleStartsAndStopsTheService() {
        CallBlockerActivity activity = Robolectric.setupActivity(CallBlockerActivity.class);
        // The first click, while the ActivityManager lists no running service, must start
        // CallBlockerService and store isServiceStoped as false; the default true passed to
        // getBoolean makes a key that was never written fail the check.
        toggle(activity).performClick();
        assertEquals(CallBlockerService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
        assertFalse(settings.getBoolean("isServiceStoped", true));

        // the host lists the service as running
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Registers CallBlockerService as running in the shadow ActivityManager, which before this
        // listed none; the second click below is expected to take the stop path once the service
        // is listed.
        running.service = new ComponentName(application, CallBlockerService.class);
        shadowOf((ActivityManager) application.getSystemService(ActivityManager.class))
                .setServices(Collections.singletonList(running));
        toggle(activity).performClick();
        assertEquals(CallBlockerService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
        // The default false means the check passes only if the stop wrote isServiceStoped as true.
        assertTrue(settings.getBoolean("isServiceStoped", false));
    }

    @Test
    public void serviceBroadcastsSetTheToggle() {
        // Keeps the controller, not only the activity, so the very same screen can be destroyed
        // further down.
        ActivityController<CallBlockerActivity> controller = Robolectric.buildActivity(CallBlockerActivity.class).setup();
        CallBlockerActivity activity = controller.get();
        activity.sendBroadcast(new Intent("SERVICE_STARTED"));
        // sendBroadcast only queues the delivery on the main looper; idling it runs the receiver
        // before the toggle is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toggle(activity).isChecked());
        activity.sendBroadcast(new Intent("SERVICE_STOPPED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toggle(activity).isChecked());
        // After destroy the receiver must be gone: the next SERVICE_STARTED broadcast leaves the
        // toggle unchecked, where a receiver still registered would check it.
        controller.destroy();
        // the destroyed screen no longer listens
        activity.sendBroadcast(new Intent("SERVICE_STARTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toggle(activity).isChecked());
    }

    @Test
    public void menuItemsOpenTheirScreensOnlyWhileTheToggleIsOff() {
        CallBlockerActivity activity = Robolectric.setupActivity(CallBlockerActivity.class);
        ShadowActivity shadowActivity = shadowOf(activity);
        // Drops whatever was started during setup, so each getNextStartedActivity below returns
        // only what a menu click started.
        shadowActivity.clearNextStartedActivities();
        // The options menu must hold exactly four items.
        assertEquals(4, shadowActivity.getOptionsMenu().size());
        // screens[i] is the activity expected for the menu item items[i], so both arrays must keep
        // the same length and order.
        Class<?>[] screens = {SettingsActivity.class, SetGroupListActivity.class,
                SetSingleContactListActivity.class, TimeTableActivity.class};
        int[] items = {ContextMenuIndex.SETTINGS, ContextMenuIndex.CHANGE_GROUP_LIST,
                ContextMenuIndex.CHANGE_SINGLE_CONTACT_LIST, ContextMenuIndex.CHANGE_TIME_TABLE};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowActivity.clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowActivity.getNextStartedActivity().getComponent().getClassName());
        }

        // Checking the toggle directly changes no service state, yet the menu now refuses: the
        // settings item starts no activity and the disable_service_first toast is shown instead.
        toggle(activity).setChecked(true);
        assertTrue(shadowActivity.clickMenuItem(ContextMenuIndex.SETTINGS));
        assertNull(shadowActivity.getNextStartedActivity());
        assertEquals(activity.getString(R.string.disable_service_first), ShadowToast.getTextOfLatestToast());
    }
}
