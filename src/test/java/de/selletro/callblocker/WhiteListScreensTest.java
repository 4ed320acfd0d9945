/*
 * Checks both white list screens against the ContactsFixture contacts: checking the first entry
 * and pausing saves it, a new screen shows it checked again, and WhiteList then lets only that
 * entry's number through. The single contact test also checks that saving contacts keeps the time
 * table flag already stored in XmlDataStorage.
 */
package de.selletro.callblocker;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WhiteListScreensTest {

    @Before
    public void setUp() {
        ContactsFixture.setUp();
    }

    /**
     * Checks the screen's first entry, which must be the given one, and lets the screen pause.
     */
    private void allowFirstEntry(Class<? extends Activity> screen, String first) {
        // Both screens list exactly two entries sorted by their column, so Family comes before
        // Work and Alice before Bob; nothing is saved yet, so the first is unchecked, and pause
        // runs onPause, which saves the checked names.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        ListView list = controller.get().findViewById(R.id.listViewWhiteList);
        assertEquals(2, list.getCount());
        assertEquals(first, list.getItemAtPosition(0));
        assertFalse(list.isItemChecked(0));
        list.setItemChecked(0, true);
        controller.pause();

        // the saved entry comes back checked
        list = Robolectric.setupActivity(screen).findViewById(R.id.listViewWhiteList);
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(1));
    }

    @Test
    public void checkedGroupLetsItsMembersNumbersThrough() {
        allowFirstEntry(SetGroupListActivity.class, "Family");

        WhiteList whiteList = new WhiteList(RuntimeEnvironment.getApplication());
        // ALICE's contact is in Family, so allowing that group lets her number through but not
        // BOB's, whose contact is in Work.
        assertTrue(whiteList.isNumberOnWhiteList(ContactsFixture.ALICE));
        assertFalse(whiteList.isNumberOnWhiteList(ContactsFixture.BOB));
    }

    @Test
    public void checkedContactLetsItsNumberThroughAndKeepsTheTimerFlag() {
        XmlDataStorage xmlDataStorage = new XmlDataStorage();
        xmlDataStorage.setUseTimeTable(true);
        xmlDataStorage.save();

        allowFirstEntry(SetSingleContactListActivity.class, "Alice");

        WhiteList whiteList = new WhiteList(RuntimeEnvironment.getApplication());
        assertTrue(whiteList.isNumberOnWhiteList(ContactsFixture.ALICE));
        assertFalse(whiteList.isNumberOnWhiteList(ContactsFixture.BOB));
        assertTrue(new XmlDataStorage().isUseTimeTable());
    }
}
