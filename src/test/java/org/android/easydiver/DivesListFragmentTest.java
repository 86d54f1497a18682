/*
 * Tests the dive list inside the main activity. The list starts the editor for a result;
 * openEditor runs it from the started intent, and finishEditor passes its result code back so the
 * list can show its toast and reload. Other tests cover deleting and showing the map from the
 * context menu, searching with saved suggestions and refresh, and CSV export and import on mocked
 * external storage. Background work is awaited with waitFor or waitForTotal before asserting.
 */
package org.android.easydiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.android.easydiver.DivePad.Dives;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

public class DivesListFragmentTest extends AppTestCase {

	/**
	 * Sets the text directly, with no key events.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		idle();
	}

	/** Opens the editor that the list started, lets it finish and hands its result back. */
	private DiveEditor openEditor(EasyDiverActivity a) {
		// Peeking leaves the started intent queued, so finishEditor can take it later as the
		// request to answer.
		return open(shadowOf(a).peekNextStartedActivityForResult().intent);
	}

	private static void finishEditor(EasyDiverActivity a, DiveEditor editor) {
		assertTrue(editor.isFinishing());
		// Passes the editor's result code and data back to the list, as Android does when a
		// started activity finishes.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
				shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
	}

	private static String row(EasyDiverActivity a, int position) {
		Cursor c = (Cursor) ((ListView) a.findViewById(android.R.id.list)).getAdapter().getItem(position);
		// Columns 1 and 2 are compared as site/location, so an empty location gives "Reef/".
		return c.getString(1) + "/" + c.getString(2);
	}

	@Test
	public void addDiveFromMenu() {
		EasyDiverActivity a = startApp().get();
		// The loader must finish before the menu is used, so the test waits for the total of 0.
		waitForTotal(a, "0");
		menu(a, R.id.menu_insert);
		DiveEditor editor = openEditor(a);
		type(editor, R.id.site_name, "Reef");
		// This date text parses in UTC to DAY, and 09:30 below parses to 34200000.
		type(editor, R.id.dive_date, "2023-11-14");
		type(editor, R.id.time_start, "09:30");
		type(editor, R.id.bottom_time, "45");
		// The spinner stays on its default, air, so the 32 typed here is stored as 21.
		type(editor, R.id.oxygen_percent, "32");
		editor.findViewById(R.id.btn_save).performClick();
		finishEditor(a, editor);
		assertEquals(app.getString(R.string.insert_saved), ShadowToast.getTextOfLatestToast());
		waitForTotal(a, "1");
		assertEquals("Reef/", row(a, 0));
		Cursor c = app.getContentResolver().query(Dives.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		assertEquals(DAY, c.getLong(c.getColumnIndex(Dives.DIVE_DATE)));
		assertEquals(34200000L, c.getLong(c.getColumnIndex(Dives.TIME_START)));
		assertEquals(45 * 60000L, c.getLong(c.getColumnIndex(Dives.BOTTOM_TIME)));
		assertEquals(21, c.getInt(c.getColumnIndex(Dives.OXYGEN_PERCENT)));
		// The editor saves empty text fields, so the untouched buddy field is stored as "".
		assertEquals("", c.getString(c.getColumnIndex(Dives.BUDDY)));
	}

	@Test
	public void editDiveFromRowAndDiscardFromContextMenu() throws Exception {
		Uri dive = insertDive("Reef", "Bay", DivePad.TYPE_NITROX, DAY, 0, 0);
		// The provider and the editor read the wall clock, which Robolectric leaves running
		Thread.sleep(5);
		EasyDiverActivity a = startApp().get();
		waitForTotal(a, "1");
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// The row id is passed so the list opens the editor on that dive.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		DiveEditor editor = openEditor(a);
		assertEquals("Reef", text(editor, R.id.site_name));
		assertEquals("2023-11-14", text(editor, R.id.dive_date));
		assertEquals("09:30", text(editor, R.id.time_start));
		// The spinner position equals the stored gas type.
		assertEquals(DivePad.TYPE_NITROX, ((Spinner) editor.findViewById(R.id.gas_type)).getSelectedItemPosition());
		type(editor, R.id.site_name, "Blue reef");
		editor.findViewById(R.id.btn_save).performClick();
		finishEditor(a, editor);
		assertEquals(app.getString(R.string.edit_saved), ShadowToast.getTextOfLatestToast());
		waitFor(() -> row(a, 0).equals("Blue reef/Bay"));
		assertEquals("Blue reef/Bay", row(a, 0));
		Cursor c = app.getContentResolver().query(dive, null, null, null, null);
		c.moveToFirst();
		// The modified time is later than the created time only because of the sleep before
		// startApp.
		assertTrue(c.getLong(c.getColumnIndex(Dives.MODIFIED_DATE)) > c.getLong(c.getColumnIndex(Dives.CREATED_DATE)));

		contextItem(contextMenu(a, 0), app.getString(R.string.context_open), true);
		editor = openEditor(a);
		type(editor, R.id.site_name, "Lost");
		// Finishing without saving leaves RESULT_CANCELED, which the list reports as a discard;
		// the row keeps its saved name.
		editor.finish();
		finishEditor(a, editor);
		assertEquals(app.getString(R.string.dive_discard), ShadowToast.getTextOfLatestToast());
		assertEquals("Blue reef/Bay", row(a, 0));
	}

	@Test
	public void deleteDiveFromContextMenu() {
		insertDive("Reef", "Bay", DivePad.TYPE_AIR, DAY, 0, 0);
		insertDive("Wreck", "Harbour", DivePad.TYPE_AIR, DAY + 1, 0, 0);
		EasyDiverActivity a = startApp().get();
		waitForTotal(a, "2");
		// Row 0 is Wreck, the newer dive, so Reef is what remains.
		contextItem(contextMenu(a, 0), app.getString(R.string.context_delete), true);
		waitForTotal(a, "1");
		assertEquals("Reef/Bay", row(a, 0));
	}

	@Test
	public void searchFiltersSavesQueryAndRefreshListsAll() {
		insertDive("Reef", "Bay", DivePad.TYPE_AIR, DAY, 0, 0);
		insertDive("Wreck", "Harbour", DivePad.TYPE_AIR, DAY + 1, 0, 0);
		insertDive("Cave", "Reef Hills", DivePad.TYPE_AIR, DAY + 2, 0, 0);
		ActivityController<EasyDiverActivity> c = startApp();
		EasyDiverActivity a = c.get();
		waitForTotal(a, "3");
		// newIntent hands the search to the running activity. "reef" matches the site Reef and
		// Cave's location "Reef Hills" regardless of case, giving 2.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "reef"));
		waitForTotal(a, "2");
		assertEquals("reef", text(a, R.id.search_results_header));
		Toolbar toolbar = (Toolbar) a.findViewById(R.id.main_menu_toolbar);
		assertTrue(toolbar.getMenu().findItem(R.id.menu_refresh).isVisible());
		Uri suggestions = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/suggestions");
		// The query is saved as a suggestion off the main thread, so the test waits for the row.
		waitFor(() -> app.getContentResolver().query(suggestions, null, null, null, null).getCount() == 1);
		Cursor saved = app.getContentResolver().query(suggestions, null, null, null, null);
		saved.moveToFirst();
		assertEquals("reef", saved.getString(saved.getColumnIndex("query")));

		menu(a, R.id.menu_refresh);
		// Refresh starts an activity; handing that intent back as a new intent shows all three
		// dives again and hides the refresh item.
		c.newIntent(shadowOf(a).getNextStartedActivity());
		waitForTotal(a, "3");
		assertFalse(toolbar.getMenu().findItem(R.id.menu_refresh).isVisible());
	}

	@Test
	public void showOnMapOnlyForDiveWithPosition() {
		insertDive("Reef", "Bay", DivePad.TYPE_AIR, DAY, 0, 0);
		insertDive("Wreck", "Harbour", DivePad.TYPE_AIR, DAY + 1, 43.5, 11.25);
		EasyDiverActivity a = startApp().get();
		waitForTotal(a, "2");
		// Row 1 is Reef, stored at 0,0, and it gets no show-on-map item.
		assertNull(contextItem(contextMenu(a, 1), app.getString(R.string.showmap), false));
		// Dismissing this menu makes the next getLatestDialog return the new one.
		ShadowDialog.getLatestDialog().dismiss();
		Intent map = contextItem(contextMenu(a, 0), app.getString(R.string.showmap), false).getIntent();
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("Wreck", map.getStringExtra(MapsActivity.EXTRA_TITLE));
		assertEquals("Harbour", map.getStringExtra(MapsActivity.EXTRA_LOCATION));
		assertEquals("", map.getStringExtra(MapsActivity.EXTRA_NOTE));
		// Coordinates travel as float extras.
		assertEquals(43.5f, map.getFloatExtra(MapsActivity.EXTRA_LATTITUDE, 0), 0);
		assertEquals(11.25f, map.getFloatExtra(MapsActivity.EXTRA_LONGITUDE, 0), 0);
	}

	private void confirm(EasyDiverActivity a, int menuId, int toast) {
		menu(a, menuId);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String expected = app.getString(toast);
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exportWritesHeaderAndOneLinePerDive() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The quotes in this name must come out doubled inside the quoted CSV field.
		insertDive("Reef \"A\"", "Bay", DivePad.TYPE_AIR, DAY, 43.5, 11.25);
		insertDive("Wreck", "Harbour", DivePad.TYPE_NITROX, DAY + 1, 0, 0);
		EasyDiverActivity a = startApp().get();
		confirm(a, R.id.menu_export, R.string.label_export_data_success);
		List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "dives.trk.csv").toPath());
		assertEquals(3, lines.size());
		assertEquals("sitename;location;start;end;buddy;divedate;timestart;maxdepth;bottomtime;decotime;"
				+ "gas_type;oxygen_percent;note;created;modified;lattitude;longitude", lines.get(0));
		// Text fields are quoted and numbers are bare, separated by ";". Start and end are 0 for a
		// dive inserted without them.
		assertTrue(lines.get(2).startsWith("\"Reef \"\"A\"\"\";\"Bay\";0;0;\"\";" + DAY + ";34200000;"));
		assertTrue(lines.get(2).endsWith(";43.5;11.25"));
	}

	@Test
	public void importReplacesOrAddsDivesAndReportsMissingFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		insertDive("Old", "Lake", DivePad.TYPE_AIR, DAY, 0, 0);
		EasyDiverActivity a = startApp().get();
		waitForTotal(a, "1");
		// No file exists yet, so the import reports an error.
		confirm(a, R.id.menu_import, R.string.label_import_data_error);
		try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "dives.trk.csv"))) {
			// The header names only some columns, and each row's values follow that header's
			// order.
			w.write("sitename;location;divedate;gas_type;lattitude;longitude\n");
			// Inside quotes, the ";" stays part of the value and "" becomes a single quote
			// character.
			w.write("\"Reef; \"\"A\"\"\";\"Bay\";" + DAY + ";1;43.5;11.25\n");
			w.write("\"Wreck\";\"Harbour\";" + (DAY + 1) + ";0;0.0;0.0\n");
		}
		confirm(a, R.id.menu_import, R.string.label_import_data_success);
		// By default the import erases existing dives, so Old is gone and the total is 2.
		waitForTotal(a, "2");
		assertEquals("Wreck/Harbour", row(a, 0));
		assertEquals("Reef; \"A\"/Bay", row(a, 1));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setup_dont_erase", true).commit();
		confirm(a, R.id.menu_import, R.string.label_import_data_success);
		// With setup_dont_erase on, the same two dives are added again, giving 4.
		waitForTotal(a, "4");
		// a bad number fails the import and erases nothing
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setup_dont_erase", false).commit();
		// The header names only end; its second row, "x", is not a number.
		Files.write(new File(Environment.getExternalStorageDirectory(), "dives.trk.csv").toPath(), "end\n1\nx\n".getBytes());
		confirm(a, R.id.menu_import, R.string.label_import_data_error);
		assertEquals(4, app.getContentResolver().query(Dives.CONTENT_URI, null, null, null, null).getCount());
	}
}
