/*
 * Shows the dive log as a list fed by a cursor loader on the content URI held in the host
 * activity's intent, and lets the user add, edit, delete, search, map, export and import dives.
 * The loader callbacks fill the adapter and the count view, and onNewIntentOccured, called by the
 * activity, restarts the same loader with a LIKE filter for search intents. Export writes every
 * row to a semicolon-separated file on external storage, and import reads that file back,
 * replacing existing rows unless a preference says to keep them. Both run on a worker thread and
 * report through a toast posted to the UI thread.
 */
package org.android.easydiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DivesListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		EasyDiverActivity.onNewIntentListener {
	private SimpleCursorAdapter adapter = null;
	private TextView totalView;
	/**
	 * Its order fixes the COLUMN_INDEX_* constants below: index 0 is _id, so sitename is 1 and
	 * note is 8, and changing one list means changing the other.
	 */
	private static final String[] PROJECTION = new String[] { "_id", "sitename", "location",
			"divedate", "timestart", "gas_type", "lattitude", "longitude", "note" };
	/**
	 * These names become the export header, and importData maps values back by these names. Text
	 * columns are quoted, with inner quotes doubled, lattitude/longitude are written as floats and
	 * every other column as a long.
	 */
	private static final String[] EXPORT_PROJECTION = new String[] { "sitename", "location", "start",
			"end", "buddy", "divedate", "timestart", "maxdepth", "bottomtime",
			"decotime", "gas_type", "oxygen_percent", "note", "created",
			"modified", "lattitude", "longitude" };
	private static final int COLUMN_INDEX_SITE_NAME = 1;
	private static final int COLUMN_INDEX_LOCATION = 2;
	private static final int COLUMN_INDEX_DIVE_DATE = 3;
	private static final int COLUMN_INDEX_TIME_START = 4;
	private static final int COLUMN_INDEX_GAS_TYPE = 5;
	private static final int COLUMN_INDEX_LATTITUDE = 6;
	private static final int COLUMN_INDEX_LONGITUDE = 7;
	private static final int COLUMN_INDEX_NOTE = 8;
	/**
	 * One loader id; onNewIntentOccured restarts this same loader with new selection arguments.
	 */
	private static final int INT_LOADER = 1;
	/**
	 * Request codes passed to startActivityForResult and told apart in onActivityResult.
	 */
	private static final int REQ_INSERT = 1;
	private static final int REQ_EDIT = 2;
	private final String fname = "dives.trk.csv";
	
	/**
	 * Returns null when external storage is not mounted, and the dialog then shows the error toast
	 * instead of starting the worker thread.
	 */
	private File getWorkingFile() {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
				return (null);
		else
			return new File(Environment.getExternalStorageDirectory(), fname);
	}
	
	public DivesListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.diveslist_main, container, false);
		totalView = (TextView) v.findViewById(R.id.total_view);
		// A long press on a row then reaches onCreateContextMenu.
		registerForContextMenu(v.findViewById(android.R.id.list));
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity ac = getActivity();
		// Only an EasyDiverActivity host forwards onNewIntent, so search filtering works only
		// there.
		if (ac instanceof EasyDiverActivity) {
			((EasyDiverActivity) ac).setOnNewIntentListener(this);
		}
		Intent intent = ac.getIntent();
		// Defaults the URI to the dives table; the loader, insert, edit, delete, import and export
		// all read this URI from the intent, so it must be set before initLoader below.
		if (intent.getData() == null) {
			intent.setData(DivePad.Dives.CONTENT_URI);
		}
		// The from/to mapping is passed, but getView below fills every view itself by PROJECTION
		// index.
		adapter = new SimpleCursorAdapter(ac, R.layout.diveslist_item, null, new String[] { "sitename",
				"location" }, new int[] { R.id.sitename, R.id.location }, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Inflate new layout for item if necessary
					convertView = getActivity().getLayoutInflater().inflate(R.layout.diveslist_item, parent, false);
				}
				Cursor cursor = (Cursor) getItem(position);
				((TextView) convertView.findViewById(R.id.sitename)).setText(cursor.getString(COLUMN_INDEX_SITE_NAME).toString());
				((TextView) convertView.findViewById(R.id.location)).setText(cursor.getString(COLUMN_INDEX_LOCATION).toString());
				ImageView dt = (ImageView) convertView.findViewById(R.id.dive_type);
				int gt = cursor.getInt(COLUMN_INDEX_GAS_TYPE);
				// Any gas type other than DivePad.TYPE_AIR shows the nitrox icon.
				dt.setImageResource(gt == DivePad.TYPE_AIR ? R.drawable.tank : R.drawable.nitrox);
				// Set date/time
				Calendar cc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// Date and start time are stored as milliseconds and formatted in UTC, so the
				// shown day and hour do not shift with the device's time zone.
				cc.setTimeInMillis(cursor.getLong(COLUMN_INDEX_DIVE_DATE));
				String fulldate = DateFormat.format("dd MMMM yyyy", cc).toString();
				((TextView) convertView.findViewById(R.id.display_dive_date)).setText(fulldate);
				cc.setTimeInMillis(cursor.getLong(COLUMN_INDEX_TIME_START));
				((TextView) convertView.findViewById(R.id.display_dive_time)).setText(DateFormat.format("kk:mm", cc));
				return convertView;
			}
		};
		setListAdapter(adapter);
		// Null params make onCreateLoader select every row.
		getLoaderManager().initLoader(INT_LOADER, null, this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A list that is no longer shown takes no new intents.
		if (getActivity() instanceof EasyDiverActivity) {
			((EasyDiverActivity) getActivity()).clearOnNewIntentListener();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Refresh is shown only while the search results header is visible, that is while a search
		// filter is applied; before the view exists it stays hidden.
		MenuItem mi = menu.findItem(R.id.menu_refresh);
		View v = getView();
		if (v == null) {
			mi.setVisible(false);
		} else {
			TextView tv = (TextView) v.findViewById(R.id.search_results_header);
			mi.setVisible(tv.getVisibility() == View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.menu_insert:
				startActivityForResult(new Intent(Intent.ACTION_INSERT, getActivity().getIntent().getData()), REQ_INSERT);
				break;
			case R.id.menu_search:
				getActivity().onSearchRequested();
				break;
			case R.id.menu_refresh:
				// Restart activity
				startActivity(getActivity().getIntent());
				break;
			case R.id.menu_export:
			case R.id.menu_import:
				// Export and import share one confirmation dialog; itemId picks its texts and, in
				// onClick, which operation runs.
				new AlertDialog.Builder(getActivity())
					.setMessage(itemId == R.id.menu_export ? R.string.label_export_data_title_desc : R.string.label_import_data_title_desc)
					.setTitle(itemId == R.id.menu_export ? R.string.label_export_data_title : R.string.label_import_data_title )
					.setCancelable(true)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final File f = getWorkingFile();
							if (f == null) {
								int strRes = itemId == R.id.menu_export ? R.string.label_export_data_error : R.string.label_import_data_error;
								Toast.makeText(getActivity(), getString(strRes), Toast.LENGTH_LONG).show();
							} else {
								new Thread() {
									@Override
						            public void run() {
										// Gives this new worker thread a looper; a second call on
										// the same thread would throw, but each click starts a
										// fresh thread.
										Looper.prepare();
										int strRes;
										if (itemId == R.id.menu_export) {
											if (exportData(f))
												strRes = R.string.label_export_data_success;
											else
												strRes = R.string.label_export_data_error;
										} else
											if (importData(f))
												strRes = R.string.label_import_data_success;
											else
												strRes = R.string.label_import_data_error;
										final String str = getString(strRes);
										// The result toast is posted back to the UI thread, since
										// the file work ran on the worker.
										getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
												}
											});
						            }
						        }.start(); 
							}									
						}
					})
					.show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first line must hold the column names. Each later line is one row whose fields are
	 * matched to the header by position. I/O and number errors turn into a false result.
	 */
	protected boolean importData(File f) {
		try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
			ContentResolver cres = getActivity().getContentResolver();
			String readRes;
			// The header is split on every ';' with no quote handling, and its names become the
			// ContentValues keys for each row.
			List<String> columnNames = Arrays.asList(reader.readLine().split(";"));
			String[] columnValues;
			// Erase data if not needed to keep it
			boolean dontErase = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("setup_dont_erase", false);
			List<ContentValues> rows = new ArrayList<ContentValues>();
			// Each data line is split only at a ';' followed by an even number of quote characters
			// up to the line's end, so "Reef; N";"Bay";1 gives three fields: "Reef; N" with its
			// quotes, "Bay" and 1.
			while ((readRes = reader.readLine()) != null) {
				// A ';' between quotes belongs to the text
				columnValues = readRes.split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
				String resultStr;
				ContentValues values = new ContentValues();
				for (String columnName : columnNames) {
					int columnIndex = columnNames.indexOf(columnName);
					// Types follow the export rules: coordinates as floats, the four text columns
					// quoted, every other column parsed as long, so a non-numeric value there
					// throws NumberFormatException and the method returns false.
					if (columnName.equals("longitude") || columnName.equals("lattitude")) {
						values.put(columnName, Float.parseFloat(columnValues[columnIndex]));
					} else if (columnName.equals("sitename") || columnName.equals("buddy")
							|| columnName.equals("location") || columnName.equals("note")) {
						resultStr = columnValues[columnIndex];
						// Strips the first and last character, the quotes added on export, and
						// undoubles inner quotes. For example, "Reef ""A""" becomes Reef "A".
						resultStr = resultStr.substring(1, resultStr.length() - 1).replace("\"\"", "\"");
						values.put(columnName, resultStr);
					} else {
						values.put(columnName, Long.parseLong(columnValues[columnIndex]));
					}
				}
				// Rows are only collected here; a parse or read failure leaves the table untouched
				// because nothing is deleted or inserted until the loop ends.
				rows.add(values);
			}
			// All existing rows are deleted once every data row is read, unless the
			// "setup_dont_erase" preference is true.
			if (!dontErase) {
				cres.delete(getActivity().getIntent().getData(), null, null);
			}
			// All collected rows go in one call; with a header-only file the list is empty, so
			// with erasing on the table ends up empty.
			cres.bulkInsert(getActivity().getIntent().getData(), rows.toArray(new ContentValues[0]));
			return (true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true when the cursor is null or has no rows, and in those cases no file is written;
	 * only I/O errors give false. The query runs synchronously through loadInBackground, which is
	 * why this is called from the worker thread.
	 */
	protected boolean exportData(File f) {
		try {
			boolean header_ok = false;
			Activity ac = getActivity();
			// EXPORT_PROJECTION sets the header and field order; importData maps values by header
			// name, so that order can change without breaking import.
			CursorLoader cl = new CursorLoader(ac, ac.getIntent().getData(), EXPORT_PROJECTION, null, null, null);
			Cursor localCursor = cl.loadInBackground();
			if (localCursor != null) {
				if (localCursor.moveToFirst()) {
					BufferedWriter writer = new BufferedWriter(new FileWriter(f));
					do {
						// Names are read for every row, but header_ok lets the header be written
						// once, before the first row.
						String[] columnNames = localCursor.getColumnNames();
						String[] columnValues = new String[columnNames.length];
						// Write headers first
						if (!header_ok) {
							writer.write(StringUtils.join(columnNames, ";") + '\n');
							header_ok = true;
						}
						// Write data now
						for (String columnName : columnNames) {
							// Each value is stored at the cursor's own column index, which matches
							// its position in columnNames, so fields line up with the header.
							int columnIndex = localCursor.getColumnIndex(columnName);
							if (columnName.equals("sitename") || columnName.equals("buddy")
									|| columnName.equals("location") || columnName.equals("note")) {
								// Text is wrapped in quotes with inner quotes doubled, so Reef "A"
								// is written as "Reef ""A""", which importData turns back.
								columnValues[columnIndex] = "\"" + StringUtils.empty(localCursor.getString(columnIndex)).replace("\"", "\"\"")
										+ "\"";
							} else if (columnName.equals("lattitude") || columnName.equals("longitude")) {
								columnValues[columnIndex] = String.valueOf(localCursor.getFloat(columnIndex));
							} else {
								columnValues[columnIndex] = String.valueOf(localCursor.getLong(columnIndex));
							}
						}
						// Line breaks inside values become spaces so each row stays on one line
						// for importData's readLine; a note written as a, newline, b comes out as
						// a b.
						writer.write(StringUtils.join(columnValues, ";").replace('\n', ' ').replace('\r', ' ') + '\n');
					} while (localCursor.moveToNext());
					writer.flush();
					writer.close();
				}
				localCursor.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return (false);
		} catch (IOException e) {
			e.printStackTrace();
			return (false);
		}
		return (true);
	}

	protected void setTotalView(Cursor cur) {
		// Shows the row count of the current cursor, which during a search is the number of
		// matches.
		totalView.setText(Integer.toString(cur.getCount()));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Menus raised for views other than adapter rows carry another info type, and no menu
			// is built for them.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
		if (cursor == null)
			return;
		getActivity().getMenuInflater().inflate(R.menu.context_menu, menu);
		String title = cursor.getString(COLUMN_INDEX_SITE_NAME);
		String location = cursor.getString(COLUMN_INDEX_LOCATION);
		String desc = cursor.getString(COLUMN_INDEX_NOTE);
		menu.setHeaderTitle(title);
		float lattitude = cursor.getFloat(COLUMN_INDEX_LATTITUDE);
		float longitude = cursor.getFloat(COLUMN_INDEX_LONGITUDE);
		// Coordinates of exactly 0,0 count as no position, so the map entry is left as the menu
		// resource defines it.
		if (longitude == 0.0f && lattitude == 0.0f)
			return;
		// The map screen gets the coordinates and text fields as extras; picking the menu item
		// fires this intent.
		Intent menuIntent = new Intent(Intent.ACTION_VIEW, null, getActivity(), MapsActivity.class)
			.putExtra(MapsActivity.EXTRA_LATTITUDE, lattitude).putExtra(MapsActivity.EXTRA_LONGITUDE, longitude)
			.putExtra(MapsActivity.EXTRA_TITLE, title).putExtra(MapsActivity.EXTRA_LOCATION, location)
			.putExtra(MapsActivity.EXTRA_NOTE, desc);
		MenuItem mi = menu.findItem(R.id.showmap);
		mi.setVisible(true);
		mi.setIntent(menuIntent);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		// info.id is the row's _id, appended to the list URI to address a single dive.
		Uri diveUri = ContentUris.withAppendedId(getActivity().getIntent().getData(), info.id);
		switch (item.getItemId()) {
			case R.id.context_open: {
				startActivityForResult(new Intent(Intent.ACTION_EDIT, diveUri), REQ_EDIT);
				return true;
			}
			case R.id.context_delete: {
				// The row is removed at once, with no confirmation step.
				getActivity().getContentResolver().delete(diveUri, null, null);
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Uri diveUri = ContentUris.withAppendedId(getActivity().getIntent().getData(), id);
		startActivityForResult(new Intent(Intent.ACTION_EDIT, diveUri), REQ_EDIT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, a cancelled editor included, shows the discard toast;
		// an OK result with an unknown request code keeps the insert text.
		String tString = getString(R.string.insert_saved);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQ_INSERT:
					tString = getString(R.string.insert_saved);
					break;
				case REQ_EDIT:
					tString = getString(R.string.edit_saved);
					break;
			}
		} else {
			tString = getString(R.string.dive_discard);
		}
		Toast.makeText(getActivity(), tString, Toast.LENGTH_SHORT).show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle params) {
		// Without params, or without a "where" key in them, both stay null and all dives load,
		// newest divedate first.
		String where = null;
		String[] whereArgs = null;
		Activity ac = getActivity();
		if (params != null) {
			// check for where else get all
			where = params.getString("where");
			whereArgs = params.getStringArray("whereArgs");
		}
		CursorLoader cl = new CursorLoader(ac, ac.getIntent().getData(), PROJECTION, where, whereArgs, "divedate DESC");
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor closes the previous cursor, unlike swapCursor.
		adapter.changeCursor(cursor);
		setTotalView(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's cursor before the loader closes it.
		adapter.changeCursor(null);
	}

	@Override
	public void onNewIntentOccured(Intent intent) {
		// For a non-search intent these params stay empty, so the restarted loader brings back all
		// rows.
		Bundle params = new Bundle();
		TextView tv = (TextView) getView().findViewById(R.id.search_results_header);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
					SuggestionProvider.AUTHORITY, SuggestionProvider.MODE);
			suggestions.saveRecentQuery(query, null);
			params.putString("where", "sitename LIKE ? OR location LIKE ?");
			// The query is a bound argument wrapped in %, so reef matches any site name or
			// location containing it; a % or _ typed by the user still acts as a wildcard.
			params.putStringArray("whereArgs", new String[] { "%" + query + "%", "%" + query + "%" });
			tv.setText(query);
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
		// Re-runs onPrepareOptionsMenu so the refresh item follows the header's new visibility.
		getActivity().supportInvalidateOptionsMenu();
		getLoaderManager().restartLoader(INT_LOADER, params, this);
	}

}
