/*
 * Registers ContactsStandIn as the provider for the contacts authority and inserts two contacts,
 * each with its own group, a group membership row and a phone row, so tests can read groups and
 * phone numbers through the usual ContactsContract URIs.
 */
package de.selletro.callblocker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import com.android.providers.contacts.ContactsStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Fills the contacts stand-in: Alice in the group Family, Bob in the group Work.
 */
class ContactsFixture {
    static final String ALICE = "0301111111";
    static final String BOB = "0302222222";

    static void setUp() {
        // Must come before the inserts, since until it is registered the resolver has no provider
        // for ContactsContract.AUTHORITY.
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        add(resolver, 1, "Family", "Alice", ALICE);
        add(resolver, 2, "Work", "Bob", BOB);
    }

    /**
     * id serves both as the group's _id and as the contact id, so contact 1 belongs to group 1.
     * GroupMembership.GROUP_ROW_ID and Phone.NUMBER both name the data1 column that
     * ContactsStandIn keeps; only the MIMETYPE tells the membership row from the phone row.
     */
    private static void add(ContentResolver resolver, long id, String group, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Groups._ID, id);
        values.put(Groups.TITLE, group);
        resolver.insert(Groups.CONTENT_URI, values);

        values = new ContentValues();
        values.put(Data.CONTACT_ID, id);
        values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        values.put(GroupMembership.GROUP_ROW_ID, id);
        resolver.insert(Data.CONTENT_URI, values);

        values = new ContentValues();
        values.put(Data.CONTACT_ID, id);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, values);
    }
}
