package de.selletro.callblocker;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * White list screen for contact groups. Lists the titles of the phone's contact groups, the
 * allowed ones checked; what is checked is saved to the white list when the screen pauses.
 */
public class SetGroupListActivity extends Activity {
    WhiteList whiteList;

    private ListView listViewWhiteList;

    //###### activity stuff ######//

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setlistactivity);

        //load data
        whiteList = new WhiteList(this);
        List<String> names = loadNames();

        //fill the ListView and check the allowed entries
        listViewWhiteList = (ListView) findViewById(R.id.listViewWhiteList);
        listViewWhiteList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < names.size(); i++) {
            listViewWhiteList.setItemChecked(i, isAllowed(names.get(i)));
        }
    }

    @Override
    public void onPause() {
        // settings are saved whenever the activity is paused
        List<String> checkedNames = new ArrayList<>();
        for (int i = 0; i < listViewWhiteList.getCount(); i++) {
            if (listViewWhiteList.isItemChecked(i)) {
                checkedNames.add((String) listViewWhiteList.getItemAtPosition(i));
            }
        }
        save(checkedNames);
        super.onPause();
    }

    //###### self defined methods ######//

    List<String> loadNames() {
        return queryNames(ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups.TITLE);
    }

    boolean isAllowed(String name) {
        return whiteList.isGroupExists(name);
    }

    void save(List<String> names) {
        whiteList.setListAllowedGroups(names);
    }

    /**
     * Reads one column of the contacts storage, sorted, each value once
     */
    List<String> queryNames(Uri uri, String column) {
        List<String> names = new ArrayList<>();
        Cursor cursor = getContentResolver().query(uri, new String[]{column}, null, null, column);
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        cursor.close();
        return names;
    }
}
