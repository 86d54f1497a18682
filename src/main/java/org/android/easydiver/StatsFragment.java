/*
 * Shows dive statistics for the gas mix chosen in a spinner. Each selection queries the stats URI
 * with the spinner position as the only selection argument, and reads columns 0 to 7 of the first
 * row in a fixed order. Totals and minimum and maximum values go into labelled text views, and the
 * total time is shown as days plus hours and minutes.
 */
package org.android.easydiver;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class StatsFragment extends Fragment {
	private Spinner mGasType; 
	private Cursor mCursor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.stats, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mGasType = (Spinner) getView().findViewById(R.id.stat_gas_type);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.gas_mix_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mGasType.setAdapter(adapter);
		mGasType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The position goes in as a string, e.g. "1". The query runs synchronously on this
				// thread.
				CursorLoader loader = new CursorLoader(getActivity(), DivePad.Dives.STATS_CONTENT_URI, null, null, new String[]{Integer.toString(pos)}, null);
				mCursor = loader.loadInBackground();
				// With no rows, the previous values stay on screen.
				if (mCursor.getCount() != 0)
				{
					mCursor.moveToFirst();
					((TextView)getView().findViewById(R.id.total_dives)).setText(Integer.toString(mCursor.getInt(0)));
					// Columns 1 to 4 map in order to max and min end pressure, then max and min
					// MOD.
					int i = 1;
					for (int elem : new int[] {R.id.max_end_pressure, R.id.min_end_pressure, R.id.max_mod, R.id.min_mod}) 
					{
						((TextView)getView().findViewById(elem)).setText(Integer.toString(mCursor.getInt(i++))); 
					}
					// Columns 5 and 6 are the averages, read as floats.
					int j = 5;
					for (int elem : new int[] {R.id.avg_end_pressure, R.id.avg_mod}) 
					{
						((TextView)getView().findViewById(elem)).setText(Float.toString(mCursor.getFloat(j++)));
					}
					
					// Column 7 is the total time in milliseconds. The "D" pattern gives the
					// 1-based day of the year in UTC, so subtracting 1 gives whole days. For
					// example, 90000000 ms formats as D=2, so the display is "1 days 01:00".
					long locTotalTime = mCursor.getLong(7);
					SimpleDateFormat dd = new SimpleDateFormat("D");
					SimpleDateFormat df = new SimpleDateFormat("HH:mm");		
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					dd.setTimeZone(TimeZone.getTimeZone("UTC"));
					int days = Integer.parseInt(dd.format(locTotalTime))-1;
					
					((TextView)getView().findViewById(R.id.total_time)).setText(Integer.toString(days) + " " + getText(R.string.label_days) +" "+df.format(locTotalTime));
				}
				// Closed whether or not it had rows.
				mCursor.close();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
	}

	
}
