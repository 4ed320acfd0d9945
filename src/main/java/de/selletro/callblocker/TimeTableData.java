package de.selletro.callblocker;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class contain timetable data and methods
 * 
 */
public class TimeTableData {
	private final int weekDay;
	private String startTime;
	private String endTime;
	
	public TimeTableData(int weekDay, String startTime, String endTime) {
		this.weekDay =weekDay;
		this.startTime=startTime;
		this.endTime=endTime;
	}
	
	/**
	 * Check, if the App is currently in the activation phase
	 * 
	 */
	public boolean isCurrentTimeInRange() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm",Locale.US);
		// Times compare as HHmm integers: "08:30" becomes 830, and the clock at 09:05 gives
		// "0905", i.e. 905. An unparseable value becomes 0.
		int startTimeNumber = parseStringToInt(startTime.replace(":", ""));
		int endTimeNumber = parseStringToInt(endTime.replace(":", ""));
		int currentTimeNumber = parseStringToInt(sdf.format(new Date()));
		int currentWeekDayPos = cal.get(Calendar.DAY_OF_WEEK);
		boolean isInTimeRange = false;
		// Both ends are inclusive. A range crossing midnight, such as 2200 to 0600, never matches
		// since start exceeds end. weekDay is compared with Calendar.DAY_OF_WEEK (1 = Sunday).
		isInTimeRange = startTimeNumber <=currentTimeNumber  // the current time is not before the start time
				&& currentTimeNumber <=endTimeNumber  // and not after the end time
				&& weekDay==currentWeekDayPos; // AND we need to check, if today is the seleted day
		return isInTimeRange;
	}
	
	private int parseStringToInt(String aString) {
		int result = 0;
		try {
			result = Integer.parseInt(aString);
		} catch (NumberFormatException e) {
			Log.e("CallBlocker", "Could not parse: "+e);
		}
		return result;
	}
	
	/**
	 * @return the weekDay
	 */
	public int getWeekDay() {
		return weekDay;
	}

	/**
	 * @return the startTime
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * @return the endTime
	 */
	public String getEndTime() {
		return endTime;
	}
}
