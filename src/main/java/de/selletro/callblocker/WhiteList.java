/*
 * Builds an in-memory list of allowed phone numbers from the device contacts and answers whether
 * an incoming number is on it. A number is allowed when its contact belongs to a group whose title
 * is in the allowed group names, or when the contact's display name is in the allowed
 * single-contact names. Those names and the time-table entries come from one XmlDataStorage
 * instance at construction. Replacing either name list rebuilds the number list by querying the
 * contacts provider and writes everything back through the same storage object. Numbers are
 * formatted with the default locale's country and compared with PhoneNumberUtils.compare.
 */
package de.selletro.callblocker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class WhiteList {
    private TelephonyManager telephonyManager;
    private List<String> listAllowedGroups;
    private List<String> listAllowedSingleContacts;
    private List<String> listAllAllowedNumbers;
    /**
     * Time-table entries read from storage; this class does not change them, it only hands them
     * back on save.
     */
    private List<TimeTableData> listTimeTableData;
    private Context context;
    /**
     * The storage constructor already parses the XML file; save() also reads its current
     * useTimeTable flag.
     */
    private final XmlDataStorage xmlDataStorage;

    public WhiteList(Context context) {
        this.context = context;

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        xmlDataStorage = new XmlDataStorage();

        listAllowedGroups = new ArrayList<>();
        listAllowedSingleContacts = new ArrayList<>();
        listAllAllowedNumbers = new ArrayList<>();
        listTimeTableData = new ArrayList<>();

        // Replaces the group, contact and time-table lists created above with those from storage,
        // then builds the number list, so the contacts provider is queried during construction.
        loadFromXml();
    }

    /**
     * Only the group names are cleared; listAllAllowedNumbers keeps its numbers until
     * fillNumberList runs again, and nothing is written to storage here.
     */
    public void clearListAllowedGroups() {
        listAllowedGroups.clear();
    }

    /**
     * Rebuilding drops the numbers that came from single contacts; the change reaches the XML file
     * only with a later save().
     */
    public void clearListSingleContacts() {
        listAllowedSingleContacts.clear();
        fillNumberList();
    }

    public void setListAllowedGroups(List<String> list) {
        // The caller's list is kept by reference, so later changes the caller makes to it affect
        // this whitelist too.
        this.listAllowedGroups = list;
        fillNumberList();
        save();
    }

    public void setListAllowedSingeContacts(List<String> list) {
        this.listAllowedSingleContacts = list;
        fillNumberList();
        save();
    }

    public void save() {

        // The flag is taken from storage's own field, not from this class, so it is whatever
        // storage loaded or was last given.
        xmlDataStorage.save(listAllowedGroups,
                listAllowedSingleContacts,
                xmlDataStorage.isUseTimeTable(),
                listTimeTableData
        );
    }

    public List<String> getListAllAllowedNumbers() {
        return listAllAllowedNumbers;
    }

    public boolean isGroupExists(String group) {
        // Exact, case-sensitive match against the stored names.
        return (listAllowedGroups.indexOf(group) >= 0);
    }

    public boolean isContactExists(String contact) {
        return (listAllowedSingleContacts.indexOf(contact) >= 0);
    }

    private void loadFromXml() {
        listAllowedGroups = xmlDataStorage.getList(XmlDataStorage.XmlDataType.WHITE_GROUP);
        listAllowedSingleContacts = xmlDataStorage.getList(XmlDataStorage.XmlDataType.WHITE_CONTACT);
        listTimeTableData = xmlDataStorage.getTimeTable();
        fillNumberList();
    }

    /**
     * Rebuilds the allowed numbers from scratch in two passes, first members of allowed groups,
     * then phone rows whose display name is an allowed contact. A contact found by both passes has
     * its numbers added twice; lookups stop at the first match, so this does not change results.
     */
    public void fillNumberList() {
        int titleIndex, idIndex;
        String phoneNumber, groupName, groupId, contactName;
        Cursor cursorAllGroups, cursorAllContacts, cursorTemp, cursorContactIds;

        // Cleared first, so if the groups query fails below the list stays empty and every number
        // is treated as not allowed.
        listAllAllowedNumbers.clear();
        Uri phoneUri = ContactsContract.Data.CONTENT_URI;

        String[] GROUPS_COL = {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE};

        try {
            // Querying contacts without the read-contacts permission throws SecurityException; a
            // toast is shown and the method ends.
            cursorAllGroups = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, GROUPS_COL, null, null, null);
        } catch (SecurityException exception) {
            Toast.makeText(context, context.getString(R.string.NoReadContactsPermission), Toast.LENGTH_LONG).show();

            return;
        } catch (Exception exception) {
            Toast.makeText(context, "Problem: " + exception.getMessage(), Toast.LENGTH_LONG).show();

            return;
        }

        // All allowed groups
        while (cursorAllGroups.moveToNext()) {
            titleIndex = cursorAllGroups.getColumnIndex(ContactsContract.Groups.TITLE);
            groupName = cursorAllGroups.getString(titleIndex);

            idIndex = cursorAllGroups.getColumnIndex(ContactsContract.Groups._ID);
            groupId = cursorAllGroups.getString(idIndex);

            // Groups are matched by title, so two groups with the same allowed title both
            // contribute their members.
            if (listAllowedGroups.lastIndexOf(groupName) >= 0) {
                // Contains group
                String[] PROJECTION = new String[]{ContactsContract.Data.CONTACT_ID};

                // Data rows whose group-row id equals this group's _ID are its membership rows;
                // column 0 of each is the member's contact id.
                cursorContactIds = context.getContentResolver().query(phoneUri, PROJECTION, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupId, null, null);
                while (cursorContactIds.moveToNext()) {
                    // Every phone row of the member contact is fetched, so a contact with three
                    // numbers adds three entries.
                    cursorTemp = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{cursorContactIds.getString(0)},
                            null
                    );
                    while (cursorTemp.moveToNext()) {
                        phoneNumber = cursorTemp.getString(cursorTemp.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        listAllAllowedNumbers.add(formatPhoneNumber(phoneNumber));
                    }
                    cursorTemp.close();
                }
                cursorContactIds.close();
            }
        }
        cursorAllGroups.close();

        // All contacts with phone numbers
        cursorAllContacts = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                null,
                null,
                null
        );

        while (cursorAllContacts.moveToNext()) {
            contactName = cursorAllContacts.getString(cursorAllContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            phoneNumber = cursorAllContacts.getString(cursorAllContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            if (listAllowedSingleContacts.lastIndexOf(contactName) >= 0) {
                listAllAllowedNumbers.add(formatPhoneNumber(phoneNumber));
            }
        }

        cursorAllContacts.close();
    }

    public boolean isNumberOnWhiteList(String number) {
        // The incoming number is formatted the same way as the stored ones before comparing.
        number = formatPhoneNumber(number);

        // Linear scan; with an empty list the result is false.
        for (String phoneNumber : listAllAllowedNumbers) {
            if (PhoneNumberUtils.compare(context, number, phoneNumber)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Formats with the ISO country code of the default locale, not the SIM; if formatNumber
     * throws, the input is returned unchanged.
     */
    public String formatPhoneNumber(String num) {
        String result = num;

        try {
            result = PhoneNumberUtils.formatNumber(num, Locale.getDefault().getCountry());
        } catch (Exception exception) {
            // keep the unformatted number
        }

        return result;
    }

    public String getCountryCode() {
        // Country ISO code of the SIM as reported by TelephonyManager.
        return telephonyManager.getSimCountryIso();
    }
}
