/*
 * Turns a TimetableBean's entries into list rows, one per entry in list order. Arrival and
 * departure texts are translated, and the current stop is drawn black on white. The activity
 * supplies the bean through setTimetable, which triggers a redraw; until then the list has no
 * rows. Rows whose entry has no station entry are disabled, so they cannot be clicked.
 */
package dk.garriria.traininfo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.garriria.android.traininfo.common.TimetableBean;
import dk.garriria.android.traininfo.common.TimetableEntry;

public class TimetableListAdapter extends BaseAdapter {

	private TimetableBean timetable;
	LayoutInflater inflater;
	Context context;

	@Override
	public boolean isEnabled(int position) {
		// Called only for positions below getCount, so the bean is non-null here.
		return timetable.entries.get(position).getStationEntry() != null;
	}
	
	
	public TimetableListAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setTimetable(TimetableBean timetable) {
		this.timetable = timetable;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null bean gives zero rows, so getView and isEnabled never run before setTimetable.
		return timetable != null ? timetable.entries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Callers get no item object; TimetableList reads timetable.entries by position instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, matching the index that TimetableList uses.
		return position;
	}

	/**
	 * Replaces every "Aflyst" with the localized text; null passes through unchanged.
	 */
	String getTranslated(String text) {
		if (text != null) {
			text = text.replace("Aflyst", context.getString(R.string.timetablelist_cancel));
		}
		return text;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TimetableEntry entry = timetable.entries.get(position);
		
		
		// A new row is inflated each time and convertView is ignored, so colours set for the
		// current stop never carry over to another row.
		View view = inflater.inflate(R.layout.timetablerow, parent, false);
		
	        TextView t = (TextView) view.findViewById(R.id.Station);
	        t.setText(entry.getStation());
	
	        t = (TextView) view.findViewById(R.id.Arrival);
	        t.setText(getTranslated(entry.getArrival()));
	        
	        t = (TextView) view.findViewById(R.id.Departure);
	        t.setText(getTranslated(entry.getDeparture()));
	        
	        // Only the current stop is recoloured; other rows keep the layout's defaults.
	        if (entry.isCurrent()) {
	        	t = (TextView) view.findViewById(R.id.Station);
	        	t.setTextColor(Color.BLACK);
	        	t = (TextView) view.findViewById(R.id.Arrival);
	        	t.setTextColor(Color.BLACK);
	        	t = (TextView) view.findViewById(R.id.Departure);
	        	t.setTextColor(Color.BLACK);	        	
	        	
	        	view.setBackgroundColor(Color.WHITE);
	        	
	        } 
	
	        return view;
	}


}
