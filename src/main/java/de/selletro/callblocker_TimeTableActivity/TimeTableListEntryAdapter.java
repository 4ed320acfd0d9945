package de.selletro.callblocker_TimeTableActivity;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.selletro.callblocker.R;
import de.selletro.callblocker.TimeTableData;

import java.util.Calendar;

/**
 * Row adapter for TimeTableData: shows the weekday name plus start and end time in the layout
 * passed in. Callers fill it with add().
 */
final class TimeTableListEntryAdapter extends ArrayAdapter<TimeTableData> {

    private final int layoutResourceId;

    Context context;

    public TimeTableListEntryAdapter(Context context, int layoutResourceId) {
        // The text view resource is 0 because getView is overridden and inflates layoutResourceId
        // itself.
        super(context, 0);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //get the suitable element of the List
        TimeTableData rowElement = getItem(position);
        //get working view (here you can get a already seen element which is available)
        convertView = getWorkingView(convertView);
        //here you can set your really needed view elements
        ViewHolder viewHolder = getViewHolder(convertView);

        // weekDay holds Calendar constants. Any other value sets no text, so a recycled row keeps
        // its previous day name.
        switch (rowElement.getWeekDay()) {
            case Calendar.MONDAY:
                viewHolder.weekDayTextView.setText(context.getString(R.string.monday));
                Log.d("CallBlocker","Tuesday");
                break;
            case Calendar.TUESDAY:
                viewHolder.weekDayTextView.setText(context.getString(R.string.tuesday));
                break;
            case Calendar.WEDNESDAY:
                viewHolder.weekDayTextView.setText(context.getString(R.string.wednesday));
                break;
            case Calendar.THURSDAY:
                viewHolder.weekDayTextView.setText(context.getString(R.string.thursday));
                break;
            case Calendar.FRIDAY:
                viewHolder.weekDayTextView.setText(context.getString(R.string.friday));
                break;
            case Calendar.SATURDAY:
                viewHolder.weekDayTextView.setText(context.getString(R.string.saturday));
                break;
            case Calendar.SUNDAY:
                viewHolder.weekDayTextView.setText(context.getString(R.string.sunday));
                break;
        }
        // Times are shown as stored, in the "HH:mm" form the add screen writes.
        viewHolder.startTimeTextView.setText(rowElement.getStartTime());
        viewHolder.endTimeTextView.setText(rowElement.getEndTime());

        return convertView;
    }

    /**
     * Reuses a recycled row view when the list passes one and inflates only when it is null.
     */
    private View getWorkingView(View convertView) {
        // if there is no view available to recycle, we need to inflate the layout
        if (null == convertView) {
            //get the inflater
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //inflate the correct view
            convertView = inflater.inflate(layoutResourceId, null);
        }
        return convertView;
    }

    private ViewHolder getViewHolder(View workingView) {
        //the viewHolder will store and recycle the elements within a view (here within a ListView child element
        ViewHolder viewHolder = null;
        //put the viewHolder on the rowView
        Object tag = workingView.getTag();
        // Also true for a fresh row with no tag, so the findViewById lookups run only once per row
        // view.
        if (!(tag instanceof ViewHolder)) {
            //with this trick i only need to lookup the view elements once
            viewHolder = new ViewHolder();

            //create the links of your view elements with the viewHolder
            viewHolder.weekDayTextView = (TextView) workingView.findViewById(R.id.ListViewItemWeekDay);
            viewHolder.startTimeTextView = (TextView) workingView.findViewById(R.id.ListViewItemStartTime);
            viewHolder.endTimeTextView = (TextView) workingView.findViewById(R.id.ListViewItemEndTime);

            // Kept on the view so that later reuses of this row skip the lookups.
            workingView.setTag(viewHolder);
        } else {
            //the view was used before, so reuse its viewHolder
            viewHolder = (ViewHolder) tag;
        }
        return viewHolder;
    }

    //holds the text views of one list row
    private static class ViewHolder {
        public TextView weekDayTextView;
        public TextView startTimeTextView;
        public TextView endTimeTextView;
    }


}
