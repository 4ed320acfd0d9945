/*
 * Checks the option screens under Robolectric: SettingsActivity showing and saving its values,
 * AddTimeTableEntryActivity refusing incomplete or reversed entries, TimeTableActivity listing and
 * deleting entries, and XmlDataStorage writing and reading back its whole content. The check boxes
 * keep their values in the default shared preferences, while groups, contacts, the timer flag and
 * the time table live in XmlDataStorage, where every new XmlDataStorage() reads back what was
 * saved.
 */
package de.selletro.callblocker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import de.selletro.callblocker_AddTimeTableEntryActivity.AddTimeTableEntryActivity;
import de.selletro.callblocker_SettingsActivity.SettingsActivity;
import de.selletro.callblocker_TimeTableActivity.TimeTableActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionScreensTest {

    @Test
    public void settingsShowStoredValuesAndSaveOnPause() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // outgoingCalls is stored as true, yet the screen shows it unchecked and disabled and
        // stores false on pause, as the checks below show.
        settings.edit().putBoolean("icon", false).putBoolean("logging", true).putBoolean("outgoingCalls", true).commit();
        // The timer flag is kept in XmlDataStorage, not in the preferences, so it is saved there
        // for the screen to read.
        XmlDataStorage xmlDataStorage = new XmlDataStorage();
        xmlDataStorage.setUseTimeTable(true);
        xmlDataStorage.save();

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        CheckBox icon = activity.findViewById(R.id.checkBoxNotificationIcon);
        CheckBox showBlockedCallers = activity.findViewById(R.id.checkBoxShowBlockedCallers);
        CheckBox timer = activity.findViewById(R.id.checkBoxEnableTimer);
        CheckBox logging = activity.findViewById(R.id.checkBoxEnableLogging);
        CheckBox outgoingCalls = activity.findViewById(R.id.checkBoxCheckOutgoingCalls);
        assertFalse(icon.isChecked());
        // showBlockedCallers was never written, so it shows as checked.
        assertTrue(showBlockedCallers.isChecked());
        assertTrue(timer.isChecked());
        assertTrue(logging.isChecked());
        assertFalse(outgoingCalls.isChecked());
        assertFalse(outgoingCalls.isEnabled());

        // The clicks flip icon, showBlockedCallers and the timer, and leave logging and
        // outgoingCalls alone; controller.pause runs onPause, where the screen saves.
        icon.performClick();
        showBlockedCallers.performClick();
        timer.performClick();
        controller.pause();
        assertTrue(settings.getBoolean("icon", false));
        assertFalse(settings.getBoolean("showBlockedCallers", true));
        assertTrue(settings.getBoolean("logging", false));
        assertFalse(settings.getBoolean("outgoingCalls", true));
        assertFalse(new XmlDataStorage().isUseTimeTable());
    }

    /**
     * Fills the add screen (day position, or -1 for none) and presses save; true if it closed.
     */
    private boolean addEntry(int dayPosition, int startHour, int endHour) {
        // dayPosition is the index of the child in the weekday radio group; -1 leaves no day
        // chosen.
        AddTimeTableEntryActivity activity = Robolectric.setupActivity(AddTimeTableEntryActivity.class);
        RadioGroup days = activity.findViewById(R.id.radioGroup_weekdays);
        if (dayPosition >= 0) {
            ((RadioButton) days.getChildAt(dayPosition)).setChecked(true);
        }
        TimePicker start = activity.findViewById(R.id.timePickerStartTime);
        // Start minute 30 against end minute 5: with equal hours, such as 9:30 to 9:05, the end
        // lies before the start.
        start.setHour(startHour);
        start.setMinute(30);
        TimePicker end = activity.findViewById(R.id.timePickerEndTime);
        end.setHour(endHour);
        end.setMinute(5);
        activity.findViewById(R.id.buttonSave).performClick();
        // True only if pressing save closed the screen, which means the entry was accepted.
        return activity.isFinishing();
    }

    @Test
    public void addedEntryIsListedAndLongPressDeletesIt() {
        // An entry with no day, and one from 9:30 to 9:05, are both refused and nothing is stored;
        // position 2 from 8:30 to 17:05 is accepted.
        assertFalse(addEntry(-1, 8, 17));
        assertFalse(addEntry(2, 9, 9));
        assertTrue(new XmlDataStorage().getTimeTable().isEmpty());
        assertTrue(addEntry(2, 8, 17));

        TimeTableActivity activity = Robolectric.setupActivity(TimeTableActivity.class);
        ListView list = activity.findViewById(R.id.listViewTimeTable);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Radio position 2 is listed as Wednesday, and the times have two-digit hours and minutes,
        // so hour 8 and minute 30 read 08:30.
        assertEquals("Wednesday", ((TextView) row.findViewById(R.id.ListViewItemWeekDay)).getText().toString());
        assertEquals("08:30", ((TextView) row.findViewById(R.id.ListViewItemStartTime)).getText().toString());
        assertEquals("17:05", ((TextView) row.findViewById(R.id.ListViewItemEndTime)).getText().toString());

        // Calls the long-click listener directly, then confirms the dialog with its positive
        // button; idling the main looper lets the list refresh before its count is read.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
        // The deletion is saved, not only taken out of the list.
        assertTrue(new XmlDataStorage().getTimeTable().isEmpty());
    }

    @Test
    public void xmlStorageRoundTrip() {
        List<TimeTableData> timeTable = Collections.singletonList(new TimeTableData(Calendar.MONDAY, "08:00", "12:30"));
        // Saves all four values in one call; a fresh instance must read each back unchanged and in
        // the same order.
        new XmlDataStorage().save(Arrays.asList("Family", "Work"), Collections.singletonList("Alice"), true, timeTable);

        XmlDataStorage loaded = new XmlDataStorage();
        assertEquals(Arrays.asList("Family", "Work"), loaded.getGroups());
        assertEquals(Collections.singletonList("Alice"), loaded.getSingleContacts());
        assertTrue(loaded.isUseTimeTable());
        TimeTableData entry = loaded.getTimeTable().get(0);
        assertEquals(Calendar.MONDAY, entry.getWeekDay());
        assertEquals("08:00", entry.getStartTime());
        assertEquals("12:30", entry.getEndTime());
    }
}
