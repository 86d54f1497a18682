/*
 * Adds or edits one dive through a content URI taken from the starting intent. onCreate sets up
 * the form, then either loads the dive for an EDIT intent or pre-fills the date and time fields
 * with the current UTC time. The map button starts MapsActivity for a result, and onActivityResult
 * keeps the picked position in fields that saveDive later writes. saveDive gathers every field
 * into ContentValues, inserts for an INSERT intent and updates otherwise, then returns RESULT_OK
 * and finishes. The column and view id arrays are parallel, so loadDive and saveDive use the same
 * index to pair a field with its column.
 */
package org.android.easydiver;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import org.android.easydiver.DivePad.Dives;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adds a dive to the directory URI of an INSERT intent, or edits the dive URI of an EDIT intent.
 * Dates and times are entered and shown in UTC, as the dive list shows them, and bottom and deco
 * times are entered in minutes and stored in milliseconds.
 */
public class DiveEditor extends ActionBarActivity {
	/**
	 * Entry i names the column for the view in TEXT_IDS[i]; a field added here must go at the same
	 * index there, or fields and columns get paired wrongly.
	 */
	private static final String[] TEXT_COLUMNS = new String[] { Dives.SITE_NAME, Dives.LOCATION,
			Dives.BUDDY, Dives.NOTE };
	private static final int[] TEXT_IDS = new int[] { R.id.site_name, R.id.location, R.id.buddy, R.id.note };
	/**
	 * Stored as whole numbers; the editor shows them as typed and reads them back with number().
	 */
	private static final String[] NUMBER_COLUMNS = new String[] { Dives.START_PRESSURE, Dives.END_PRESSURE,
			Dives.MAX_DEPTH, Dives.OXYGEN_PERCENT };
	private static final int[] NUMBER_IDS = new int[] { R.id.start_pressure, R.id.end_pressure,
			R.id.max_depth, R.id.oxygen_percent };
	/**
	 * Shown in minutes but stored in milliseconds, converted with MINUTE in both directions.
	 */
	private static final String[] MINUTE_COLUMNS = new String[] { Dives.BOTTOM_TIME, Dives.DECO_TIME };
	private static final int[] MINUTE_IDS = new int[] { R.id.bottom_time, R.id.deco_time };
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String TIME_FORMAT = "HH:mm";
	/**
	 * Milliseconds per minute: typing 45 stores 2700000. Loading divides 2700000 / 60000 back to
	 * 45, and the integer division drops any seconds, so 90000 shows as 1.
	 */
	private static final long MINUTE = 60000;
	// Air is 21 percent oxygen, as in CalcDives
	private static final int AIR_OXYGEN_PERCENT = 21;
	private Uri mUri;
	private Spinner mGasType;
	/**
	 * When false, saveDive leaves both position columns out of the values. It becomes true when a
	 * loaded dive has a latitude or when a map pick returns.
	 */
	private boolean mHasPosition = false;
	private double mLattitude;
	private double mLongitude;

	/**
	 * Each id passed in must name an EditText in dive_editor, or the cast fails.
	 */
	private EditText field(int id) {
		return (EditText) findViewById(id);
	}

	private String text(int id) {
		return field(id).getText().toString();
	}

	/**
	 * Returns a fresh formatter on each call, so no instance is shared. Because of UTC, "09:30"
	 * with HH:mm parses to 9.5 × 3600000 = 34200000.
	 */
	private static SimpleDateFormat utcFormat(String pattern) {
		SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df;
	}

	/**
	 * An empty or unreadable field gives 0.
	 */
	private long number(int id) {
		try {
			// Only whole numbers parse: "32" gives 32, but "3.5" throws and gives 0.
			return Long.parseLong(text(id));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private long millis(int id, String pattern) {
		try {
			// SimpleDateFormat is lenient by default and parses from the start of the text, so
			// "25:00" gives 90000000 and trailing text is ignored. Text that cannot be parsed
			// gives 0.
			return utcFormat(pattern).parse(text(id)).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Leaving without saving reports cancelled
		setResult(RESULT_CANCELED);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dive_editor);
		setSupportActionBar((Toolbar) findViewById(R.id.main_menu_toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mGasType = (Spinner) findViewById(R.id.gas_type);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.gas_mix_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mGasType.setAdapter(adapter);
		// For INSERT this is the directory of dives; for EDIT it is the single dive being changed.
		mUri = getIntent().getData();
		// Any action other than EDIT is treated as a new dive and gets the current date and time.
		if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
			loadDive();
		} else {
			// Both fields are formatted in UTC, so they show the UTC date and clock time rather
			// than local time.
			Date now = new Date();
			field(R.id.dive_date).setText(utcFormat(DATE_FORMAT).format(now));
			field(R.id.time_start).setText(utcFormat(TIME_FORMAT).format(now));
		}
		findViewById(R.id.btn_choosemap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The explicit class and CODE_GET_LOCATION route the pick back to
				// onActivityResult.
				startActivityForResult(new Intent(Intent.ACTION_PICK, null, DiveEditor.this, MapsActivity.class),
						MapsActivity.CODE_GET_LOCATION);
			}
		});
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveDive();
			}
		});
	}

	private void loadDive() {
		// A null projection returns every column. Only the first row is read; if there is none,
		// the fields keep their layout defaults.
		Cursor c = getContentResolver().query(mUri, null, null, null, null);
		if (c.moveToFirst()) {
			for (int i = 0; i < TEXT_IDS.length; i++) {
				field(TEXT_IDS[i]).setText(c.getString(c.getColumnIndex(TEXT_COLUMNS[i])));
			}
			for (int i = 0; i < NUMBER_IDS.length; i++) {
				field(NUMBER_IDS[i]).setText(Long.toString(c.getLong(c.getColumnIndex(NUMBER_COLUMNS[i]))));
			}
			for (int i = 0; i < MINUTE_IDS.length; i++) {
				// Stored milliseconds are divided by MINUTE, so 2700000 is shown as 45.
				field(MINUTE_IDS[i]).setText(Long.toString(c.getLong(c.getColumnIndex(MINUTE_COLUMNS[i])) / MINUTE));
			}
			field(R.id.dive_date).setText(utcFormat(DATE_FORMAT).format(new Date(c.getLong(c.getColumnIndex(Dives.DIVE_DATE)))));
			field(R.id.time_start).setText(utcFormat(TIME_FORMAT).format(new Date(c.getLong(c.getColumnIndex(Dives.TIME_START)))));
			// The stored gas type is used directly as a spinner position in gas_mix_array, the
			// same position that saveDive stores.
			mGasType.setSelection(c.getInt(c.getColumnIndex(Dives.GAS_TYPE)));
			int lat = c.getColumnIndex(Dives.LATTITUDE);
			// Only latitude is checked for null; when it is set, longitude is read without a
			// check.
			if (!c.isNull(lat)) {
				mHasPosition = true;
				mLattitude = c.getDouble(lat);
				mLongitude = c.getDouble(c.getColumnIndex(Dives.LONGITUDE));
			}
		}
		c.close();
	}

	/**
	 * An empty site name is left out, so that a new dive gets the provider's default name.
	 */
	private void saveDive() {
		ContentValues values = new ContentValues();
		for (int i = 0; i < TEXT_IDS.length; i++) {
			String value = text(TEXT_IDS[i]);
			// Only the site name is skipped when empty; the other text fields are saved even when
			// empty, so an untouched buddy field stores "".
			if (TEXT_IDS[i] != R.id.site_name || value.length() != 0) {
				values.put(TEXT_COLUMNS[i], value);
			}
		}
		for (int i = 0; i < NUMBER_IDS.length; i++) {
			values.put(NUMBER_COLUMNS[i], number(NUMBER_IDS[i]));
		}
		for (int i = 0; i < MINUTE_IDS.length; i++) {
			// 45 minutes are stored as 45 × 60000 = 2700000.
			values.put(MINUTE_COLUMNS[i], number(MINUTE_IDS[i]) * MINUTE);
		}
		values.put(Dives.DIVE_DATE, millis(R.id.dive_date, DATE_FORMAT));
		values.put(Dives.TIME_START, millis(R.id.time_start, TIME_FORMAT));
		int gasType = mGasType.getSelectedItemPosition();
		values.put(Dives.GAS_TYPE, gasType);
		// With air selected, any typed oxygen percent is replaced: typing 32 still stores 21.
		if (gasType == DivePad.TYPE_AIR) {
			values.put(Dives.OXYGEN_PERCENT, AIR_OXYGEN_PERCENT);
		}
		if (mHasPosition) {
			values.put(Dives.LATTITUDE, mLattitude);
			values.put(Dives.LONGITUDE, mLongitude);
		}
		// INSERT adds a new row to the directory URI. Otherwise the dive URI is updated and only
		// the update stamps MODIFIED_DATE.
		if (Intent.ACTION_INSERT.equals(getIntent().getAction())) {
			getContentResolver().insert(mUri, values);
		} else {
			values.put(Dives.MODIFIED_DATE, System.currentTimeMillis());
			getContentResolver().update(mUri, values, null, null);
		}
		// RESULT_OK is set only here. Every other way out keeps the RESULT_CANCELED that onCreate
		// set.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * A point picked on the map gives the position, and its address, when there is one, the
	 * location.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a different request changes nothing, so an earlier position is kept.
		if (requestCode == MapsActivity.CODE_GET_LOCATION && resultCode == RESULT_OK) {
			mHasPosition = true;
			// Missing extras give 0 for that coordinate.
			mLattitude = data.getDoubleExtra(MapsActivity.EXTRA_LATTITUDE, 0);
			mLongitude = data.getDoubleExtra(MapsActivity.EXTRA_LONGITUDE, 0);
			String title = data.getStringExtra(MapsActivity.EXTRA_TITLE);
			// With no title, the location text the user typed is kept.
			if (title != null) {
				field(R.id.location).setText(title);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button leaves without saving, so the result stays cancelled.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
