/*
 * Lists the stored timetable entries, opens the add-entry screen from a button, and deletes an
 * entry after a long press and a confirmation dialog. Storage is reloaded and the list rebuilt in
 * onResume, so entries added on the other screen appear on return. The same rebuild runs again
 * after each deletion. Deletion removes by list position, which works because the adapter is
 * filled in the same order as the stored list.
 */
package de.selletro.callblocker_TimeTableActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import de.selletro.callblocker.R;
import de.selletro.callblocker.TimeTableData;
import de.selletro.callblocker.XmlDataStorage;
import de.selletro.callblocker_AddTimeTableEntryActivity.AddTimeTableEntryActivity;

import java.util.List;

public class TimeTableActivity extends Activity {
    private ListView listViewTimeTable;
    private XmlDataStorage xmlDataStorage;

    //###### activity stuff ######//

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timetableactivity);

        //load data
        xmlDataStorage = new XmlDataStorage();

        //get ListView
        listViewTimeTable = (ListView) findViewById(R.id.listViewTimeTable);

        //add time table entry
        Button btnAddTimeTableEntry = (Button) findViewById(R.id.buttonAddTimeTableEntry);
        btnAddTimeTableEntry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(TimeTableActivity.this, AddTimeTableEntryActivity.class);
                TimeTableActivity.this.startActivity(myIntent);
            }
        });

        //listener for long touch on the listViewTimeTable
        listViewTimeTable.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // posId is final so the dialog listener, which runs later, can use it to pick the
            // entry to remove.
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int posId, long l) {

                //prepare the dialog question and add buttons
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //delete the entry
                                xmlDataStorage.getTimeTable().remove(posId);
                                xmlDataStorage.save();

                                //show changes on screen
                                loadListView();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                //create the dialog which are asking if data should be deleted
                AlertDialog.Builder builder = new AlertDialog.Builder(TimeTableActivity.this);
                builder.setMessage(getString(R.string.Confirm_Delete)).setPositiveButton(getString(R.string.Yes), dialogClickListener).setNegativeButton(getString(R.string.No), dialogClickListener).show();
                // Returning false leaves the long click unconsumed for the list view.
                return false;
            }
        });
        // The hint is shown each time the screen is created.
        Toast.makeText(this, getString(R.string.LongClickToDelete), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on first show and again on return from the add screen, so the list reflects any entry
     * saved there.
     */
    @Override
    public void onResume() {
        super.onResume();
        //load data
        loadListView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //###### self defined methods and classes ######//

    /**
     * Reloads the storage and shows the time table on screen
     */
    private void loadListView() {

        //Update the XmlDataStorage
        xmlDataStorage.load();

        //Fill the ListView
        TimeTableListEntryAdapter dataAdapter = new TimeTableListEntryAdapter(this, R.layout.new_time_table_item);

        //get the time table
        List<TimeTableData> timeTable = xmlDataStorage.getTimeTable();

        //fill to the adapter
        for (int i = 0; i < timeTable.size(); i++) {
            // Entries are added in list order, keeping adapter positions equal to storage indices.
            dataAdapter.add(timeTable.get(i));
        }
        // A fresh adapter replaces the old one on every reload instead of updating it.
        listViewTimeTable.setAdapter(dataAdapter);

    }

    class CheckBoxClicker implements View.OnClickListener  {
        public void onClick(View v) {
        }
    }
}
