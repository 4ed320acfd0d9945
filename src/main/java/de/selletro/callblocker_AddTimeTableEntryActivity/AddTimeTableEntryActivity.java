/*
 * Lets the user pick a weekday from a radio group and a start and end time from two 24-hour time
 * pickers, then appends the result to the XML storage as a new timetable entry. Tapping save runs
 * the validation, which fills the three new-value fields. Only when it succeeds does the click
 * handler build the entry from those fields, append it to the stored list, save, and close the
 * screen. Times are stored as zero-padded HH:mm strings and the weekday as a java.util.Calendar
 * day constant.
 */
package de.selletro.callblocker_AddTimeTableEntryActivity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import de.selletro.callblocker.R;
import de.selletro.callblocker.TimeTableData;
import de.selletro.callblocker.XmlDataStorage;

import java.util.List;

public class AddTimeTableEntryActivity extends Activity {

    private XmlDataStorage xmlDataStorage;

	private RadioGroup radioGroup;
	private TimePicker timePickerStartTime;
	private TimePicker timePickerEndTime;
	
	/**
	 * These three fields are set only by isInputValidationCorrect and are read by the save handler
	 * right after it returns true.
	 */
	private String newStartTime;
	private String newEndTime;
	private int newWeekDayNumber;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.timepicker);

        //load data
        xmlDataStorage = new XmlDataStorage();
	    
	    radioGroup = (RadioGroup) findViewById(R.id.radioGroup_weekdays);
	    timePickerStartTime = (TimePicker) findViewById(R.id.timePickerStartTime);
	    timePickerStartTime.setIs24HourView(true);
	    timePickerEndTime = (TimePicker) findViewById(R.id.timePickerEndTime);
	    timePickerEndTime.setIs24HourView(true);
	    
	    //save button
	    Button btnSave = (Button) findViewById(R.id.buttonSave);
	    btnSave.setOnClickListener(new View.OnClickListener() {
		  @SuppressWarnings("deprecation")
			public void onClick(View v) {
		    if(isInputValidationCorrect())
		    {
		    	// This runs only after validation succeeded, so the fields hold the values from
		    	// this tap rather than from an earlier, rejected attempt.
		    	TimeTableData newTimeTableData = new TimeTableData(getNewWeekDayNumber(), getNewStartTime(), getNewEndTime());
		    	
		    	//load old data
		    	List<TimeTableData> data = xmlDataStorage.getTimeTable();
		    	//add the new data
		    	data.add(newTimeTableData);
		    	//set the data to the storage
		    	xmlDataStorage.setTimeTable(data);
		    	//save the data
		    	xmlDataStorage.save();
                
                // Closing returns to the timetable screen, whose onResume reloads storage, so the
                // new entry shows up there.
                AddTimeTableEntryActivity.this.finish();
		    }
		  }
	    });
	  }

	/**
	 * Maps the position of the checked radio button (not its id) to a Calendar weekday and checks
	 * the times, storing the day, start and end in the fields. Returns false if no day is chosen
	 * or the end is not after the start. With nothing checked the id is -1, no view is found, and
	 * indexOfChild gives -1, which falls to the default branch.
	 */
	private boolean isInputValidationCorrect()
	{
		int radioIndex = radioGroup.getCheckedRadioButtonId();
		View rbDay = radioGroup.findViewById(radioIndex);
		// The layout's radio buttons must run Monday to Sunday in child order for this position
		// mapping to hold.
		int index = radioGroup.indexOfChild(rbDay);
		//0=monday 1=tuesday 2=wednesday 3=thursday 4=friday 5=saturday  6=sunday 
		switch(index)
		{
		case 0://Monday
			setNewWeekDayNumber(java.util.Calendar.MONDAY);
			Log.d("CallBlocker", "Monday");
			break;
		case 1://Tuesday
			setNewWeekDayNumber(java.util.Calendar.TUESDAY);
			Log.d("CallBlocker", "Tuesday");
			break;
		case 2://Wednesday
			setNewWeekDayNumber(java.util.Calendar.WEDNESDAY);
			Log.d("CallBlocker", "Wednesday");
			break;
		case 3://Thursday
			setNewWeekDayNumber(java.util.Calendar.THURSDAY);
			Log.d("CallBlocker", "Thursday");
			break;
		case 4://Friday
			setNewWeekDayNumber(java.util.Calendar.FRIDAY);
			Log.d("CallBlocker", "Friday");
			break;
		case 5://Saturday
			setNewWeekDayNumber(java.util.Calendar.SATURDAY);
			Log.d("CallBlocker", "Saturday");
			break;
		case 6://Sunday
			setNewWeekDayNumber(java.util.Calendar.SUNDAY);
			Log.d("CallBlocker", "Sunday");
			break;
		default:
			Log.d("CallBlocker", "no day get id:" + index);
			return false;
		}
		//check the validation of the time 
		if(getTimePickerDiffInMinutes(timePickerStartTime, timePickerEndTime) <= 0)
			return false;
		
		setNewStartTime(convertTime(timePickerStartTime));
		setNewEndTime(convertTime(timePickerEndTime));
		
		Log.d("CallBlocker", "day: " + getNewWeekDayNumber() + " Start: " + getNewStartTime() + " End: " +getNewEndTime());
		
		return true;
	}
	
	/**
	 * The difference is computed from hours and minutes alone; e.g. start 08:45 and end 09:15 give
	 * (9-8)*60 + 15 - 45 = 30.
	 */
	int getTimePickerDiffInMinutes(TimePicker start, TimePicker end){
		int diff = (end.getCurrentHour()-start.getCurrentHour())*60 + 
					end.getCurrentMinute()-start.getCurrentMinute(); 
		return diff;
	}
	
	/**
	 * Pads the hour and the minute to two digits each, e.g. 7:05 gives "07:05" and 14:30 gives
	 * "14:30".
	 */
	String convertTime(TimePicker timePicker) {
		String time = "";
		if (timePicker.getCurrentHour() > 9) {
			time += timePicker.getCurrentHour().toString();
		} else {
			time += "0" + timePicker.getCurrentHour().toString();
		}
		if (timePicker.getCurrentMinute() > 9) {
			time += ":" + timePicker.getCurrentMinute().toString();
		} else {
			time += ":0" + timePicker.getCurrentMinute().toString();
		}
		return time;
	}



	private int getNewWeekDayNumber() {
		return newWeekDayNumber;
	}



	private void setNewWeekDayNumber(int newWeekDayNumber) {
		this.newWeekDayNumber = newWeekDayNumber;
	}



	private String getNewStartTime() {
		return newStartTime;
	}



	private void setNewStartTime(String newStartTime) {
		this.newStartTime = newStartTime;
	}



	private String getNewEndTime() {
		return newEndTime;
	}



	private void setNewEndTime(String newEndTime) {
		this.newEndTime = newEndTime;
	}
}
