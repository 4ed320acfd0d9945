package de.selletro.callblocker;

import android.provider.ContactsContract;

import java.util.List;

/**
 * White list screen for single contacts. Lists the names of the contacts that have a phone number,
 * as WhiteList matches them; works as the group screen does.
 */
public class SetSingleContactListActivity extends SetGroupListActivity {

    @Override
    List<String> loadNames() {
        return queryNames(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
    }

    @Override
    boolean isAllowed(String name) {
        return whiteList.isContactExists(name);
    }

    @Override
    void save(List<String> names) {
        whiteList.setListAllowedSingeContacts(names);
    }
}
