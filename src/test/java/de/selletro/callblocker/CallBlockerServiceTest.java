/*
 * Runs CallBlockerService under Robolectric against the ContactsFixture contacts and checks
 * blocking, the ongoing notification, switching by the time table, starting on boot and on
 * upgrade, and the log file. Each setUp marks the service as not stopped, fills the contacts
 * provider and saves Alice as the only allowed single contact through WhiteList, so a ring from
 * BOB or OTHER is off the white list. A call is simulated by setting the TelephonyManager shadow
 * to ringing with a number; the service's lastBlockedNumber field and the CallBlocker.log file
 * under LogFile.getFolderPath() show what it did.
 */
package de.selletro.callblocker;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import de.selletro.logging.LogFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallBlockerServiceTest {
    /**
     * A number that belongs to no fixture contact, so it is never on the white list.
     */
    private static final String OTHER = "0303333333";

    private Application application;
    private SharedPreferences settings;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(application);
        // commit writes synchronously, so the service created later in the test already reads
        // false.
        settings.edit().putBoolean("isServiceStoped", false).commit();
        notifications = shadowOf(application.getSystemService(NotificationManager.class));
        ContactsFixture.setUp();
        // Only the contact named Alice is allowed, so of the fixture numbers only ALICE passes.
        new WhiteList(application).setListAllowedSingeContacts(Collections.singletonList("Alice"));
    }

    /**
     * Setting the ringing state on the TelephonyManager shadow notifies the phone state listeners
     * registered with it, which is how the service hears of the call.
     */
    private void ring(String number) {
        shadowOf(application.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, number);
    }

    private String notificationText() {
        // Reads the text of the notification with id 1; if none is posted, getNotification returns
        // null and the extras access throws.
        return notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT);
    }

    private String logFile() throws Exception {
        // Reads the whole log file into a string in the platform's default charset; it throws if
        // the file was never created.
        return new String(Files.readAllBytes(new File(LogFile.getFolderPath(), "CallBlocker.log").toPath()));
    }

    @Test
    public void onlyNumbersOffTheWhiteListAreBlocked() throws Exception {
        // Logging is switched on before the service is created, so the log checks below have
        // entries to find.
        settings.edit().putBoolean("logging", true).commit();
        CallBlockerService service = Robolectric.buildService(CallBlockerService.class).create().get();
        ring(ContactsFixture.ALICE);
        // ALICE is on the white list, so nothing is blocked and lastBlockedNumber stays null.
        assertNull(service.lastBlockedNumber);
        ring(ContactsFixture.BOB);
        assertEquals(ContactsFixture.BOB, service.lastBlockedNumber);
        // this host has no end-call: the failure is logged
        assertTrue(logFile().contains("error on block number"));
        assertTrue(logFile().contains("tried to block number"));

        // Once the preference says stopped, a ring from OTHER is ignored and lastBlockedNumber
        // still holds BOB.
        settings.edit().putBoolean("isServiceStoped", true).commit();
        ring(OTHER);
        assertEquals(ContactsFixture.BOB, service.lastBlockedNumber);
    }

    @Test
    public void notificationShowsWhileRunningAndOnlyWithTheIconOption() {
        ServiceController<CallBlockerService> controller = Robolectric.buildService(CallBlockerService.class).create();
        // A fresh service without a time table posts the permanently_enabled text.
        assertEquals(application.getString(R.string.permanently_enabled), notificationText());
        // Tests the FLAG_ONGOING_EVENT bit by masking the flags, which keeps the notification from
        // being swiped away.
        assertTrue((notifications.getNotification(1).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Destroying removes the notification and stores isServiceStoped as true.
        controller.destroy();
        assertEquals(0, notifications.size());
        assertTrue(settings.getBoolean("isServiceStoped", false));

        // Clears the stopped flag again and turns the icon option off, so a new service posts no
        // notification at all.
        settings.edit().putBoolean("isServiceStoped", false).putBoolean("icon", false).commit();
        Robolectric.buildService(CallBlockerService.class).create();
        assertEquals(0, notifications.size());
    }

    /**
     * Creates the service with the timer on and one entry for the given day, all day long, and
     * waits for the time table task's first run on the timer thread.
     */
    private CallBlockerService createWithTimeTable(int weekDay) throws Exception {
        // The storage is saved before the service is built so that its creation reads the timer
        // flag and the single all-day entry.
        XmlDataStorage xmlDataStorage = new XmlDataStorage();
        xmlDataStorage.setUseTimeTable(true);
        xmlDataStorage.setTimeTable(Collections.singletonList(new TimeTableData(weekDay, "00:00", "23:59")));
        xmlDataStorage.save();
        CallBlockerService service = Robolectric.buildService(CallBlockerService.class).create().get();
        // A java.util.Timer runs its tasks one at a time on a single thread in order of their due
        // time, so this marker task, due 100 ms later, runs after any task that was due before it;
        // waiting up to 10 seconds for it lets the test read what the time table task has set.
        final CountDownLatch done = new CountDownLatch(1);
        service.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                done.countDown();
            }
        }, 100);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return service;
    }

    @Test
    public void timeTableSwitchesBlocking() throws Exception {
        // Calendar numbers the days 1 (SUNDAY) to 7 (SATURDAY), so today % 7 + 1 is tomorrow:
        // SATURDAY 7 gives 1, SUNDAY, and MONDAY 2 gives 3. The only entry thus misses today, the
        // table disables blocking and BOB rings through.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        CallBlockerService service = createWithTimeTable(today % 7 + 1);
        assertEquals(application.getString(R.string.disabled_by_time_table), notificationText());
        ring(ContactsFixture.BOB);
        assertNull(service.lastBlockedNumber);
        // onDestroy stores isServiceStoped as true, as the notification test shows, hence the
        // reset below before the second service is created.
        service.onDestroy();

        settings.edit().putBoolean("isServiceStoped", false).commit();
        // Now the one entry is for today from 00:00 to 23:59, so the table enables blocking and
        // BOB is blocked.
        service = createWithTimeTable(today);
        assertEquals(application.getString(R.string.enabled_by_time_table), notificationText());
        ring(ContactsFixture.BOB);
        assertEquals(ContactsFixture.BOB, service.lastBlockedNumber);
    }

    @Test
    public void bootAndUpgradeStartTheService() {
        // Each broadcast is delivered on the main looper, so it is idled before the started
        // service is read; getNextStartedService takes the entry off the queue, so each pass
        // checks only its own start.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            application.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CallBlockerService.class.getName(),
                    shadowOf(application).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void loggingWritesTheIncomingNumber() throws Exception {
        settings.edit().putBoolean("logging", true).commit();
        // the log folder does not exist yet
        new File(LogFile.getFolderPath(), "CallBlocker.xml").delete();
        // File.delete fails on a folder that still holds files, hence the storage file is deleted
        // first; assertTrue makes sure the folder is really gone, so the service has to create it
        // again before it can log.
        assertTrue(new File(LogFile.getFolderPath()).delete());
        Robolectric.buildService(CallBlockerService.class).create();
        ring(OTHER);
        // The log must hold the service's initialization entry as well as the number of the ring.
        assertTrue(logFile().contains("initializeAll()"));
        assertTrue(logFile().contains("incoming number: " + OTHER));
    }
}
