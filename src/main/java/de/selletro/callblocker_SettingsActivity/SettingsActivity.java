/*
 * Shows checkboxes for the notification icon, the blocked-caller display, logging, timetable use
 * and outgoing-call checking, and writes their states back when the screen pauses. Four flags live
 * in the default shared preferences under the keys icon, showBlockedCallers, logging and
 * outgoingCalls. The timetable flag is kept in the XML storage. There is no save button: onPause
 * is the only place changes are written.
 */
package de.selletro.callblocker_SettingsActivity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import de.selletro.callblocker.R;
import de.selletro.callblocker.XmlDataStorage;

public class SettingsActivity extends Activity {
    private XmlDataStorage xmlDataStorage;

    private SharedPreferences settings;

    private CheckBox checkBoxNotificationIcon;
    private CheckBox checkBoxShowBlockedCallers;
    private CheckBox checkBoxEnableLogging;
    private CheckBox checkBoxCheckOutgoingCalls;
    private CheckBox checkBoxEnableTimer;

    //###### activity stuff ######//

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingactivity);

        //load data
        xmlDataStorage = new XmlDataStorage();
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // checkbox checked->show icon in notification bar
        checkBoxNotificationIcon = (CheckBox) findViewById(R.id.checkBoxNotificationIcon);
        // These are the defaults when a key has never been written: icon and showBlockedCallers
        // on, logging off.
        checkBoxNotificationIcon.setChecked(settings.getBoolean("icon", true));

        // checkbox checked->show blocked callers in notification bar
        checkBoxShowBlockedCallers = (CheckBox) findViewById(R.id.checkBoxShowBlockedCallers);
        checkBoxShowBlockedCallers.setChecked(settings.getBoolean("showBlockedCallers", true));

        // checkbox checked->use timer
        checkBoxEnableTimer = (CheckBox) findViewById(R.id.checkBoxEnableTimer);
        checkBoxEnableTimer.setChecked(xmlDataStorage.isUseTimeTable());

        // checkbox checked->enable logging
        checkBoxEnableLogging = (CheckBox) findViewById(R.id.checkBoxEnableLogging);
        checkBoxEnableLogging.setChecked(settings.getBoolean("logging", false));

        // checking outgoing calls is always off and cannot be changed
        checkBoxCheckOutgoingCalls = (CheckBox) findViewById(R.id.checkBoxCheckOutgoingCalls);
        // The box is forced off and disabled, so save always stores false under outgoingCalls.
        checkBoxCheckOutgoingCalls.setChecked(false);
        checkBoxCheckOutgoingCalls.setEnabled(false);
    }

    @Override
    public void onPause() {
        // Saving before super.onPause keeps the changes whenever the user leaves or the screen is
        // covered.
        save();
        super.onPause();
    }

    //###### self defined methods ######//

    private void save() {
        // Each flag gets its own editor and a synchronous commit.
        settings.edit().putBoolean("icon", checkBoxNotificationIcon.isChecked()).commit();
        settings.edit().putBoolean("showBlockedCallers", checkBoxShowBlockedCallers.isChecked()).commit();
        settings.edit().putBoolean("logging", checkBoxEnableLogging.isChecked()).commit();
        settings.edit().putBoolean("outgoingCalls", checkBoxCheckOutgoingCalls.isChecked()).commit();

        // The timetable flag goes to the XML storage instead of the preferences and is followed by
        // a save call on that storage.
        xmlDataStorage.setUseTimeTable(checkBoxEnableTimer.isChecked());
        xmlDataStorage.save();
    }
}
