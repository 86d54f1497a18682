/*
 * These Robolectric tests cover the gas calculator, the statistics screen and the settings screen.
 * screen() picks a drawer entry and a gas type in that screen's spinner. calc() can type an oxygen
 * percentage, presses the result button and returns the MOD and EAD texts joined by a slash.
 * Settings go through the default shared preferences, which tests set before starting the app or
 * while a screen is open.
 */
package org.android.easydiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.android.easydiver.DivePad.Dives;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends AppTestCase {
	/**
	 * The field is set when the test instance is built, from the base class's app.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private static EasyDiverActivity screen(EasyDiverActivity a, int drawerPosition, int spinner, int gasType) {
		selectDrawer(a, drawerPosition);
		((Spinner) a.findViewById(spinner)).setSelection(gasType);
		idle();
		return a;
	}

	/**
	 * A null percent leaves the field as it is, which suits air, where the field is hidden.
	 */
	private static String calc(EasyDiverActivity a, String percent) {
		if (percent != null)
			((EditText) a.findViewById(R.id.calc_oxygen_percent)).setText(percent);
		a.findViewById(R.id.calc_view_result).performClick();
		idle();
		// The result reads like "40/33", MOD first and EAD second.
		return text(a, R.id.max_mod) + "/" + text(a, R.id.max_ead);
	}

	@Test
	public void gasCalculatorGivesModAndEadOrWarns() {
		EasyDiverActivity a = screen(startApp().get(), 1, R.id.calc_gas_type, DivePad.TYPE_AIR);
		// For air, MOD and EAD are both 66.
		assertEquals("66/66", calc(a, null));
		assertEquals(View.GONE, a.findViewById(R.id.calc_oxygen_percent).getVisibility());
		screen(a, 1, R.id.calc_gas_type, DivePad.TYPE_NITROX);
		assertEquals("40/33", calc(a, "32"));
		EditText percent = (EditText) a.findViewById(R.id.calc_oxygen_percent);
		// An empty value and 120 are both rejected: the result keeps the previous 40/33, the field
		// turns red and a warning dialog shows.
		for (String wrong : new String[] { "", "120" }) {
			// The reset makes getLatestAlertDialog return this round's dialog.
			ShadowDialog.reset();
			assertEquals("40/33", calc(a, wrong));
			assertEquals(Color.RED, percent.getCurrentTextColor());
			assertEquals(app.getString(R.string.string_warn),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// A valid percentage turns the field back to black.
		calc(a, "32");
		assertEquals(Color.BLACK, percent.getCurrentTextColor());
	}

	@Test
	public void gasCalculatorTakesMaxPressureSetting() {
		// With a maximum pressure of 1.4, 32% gives 33/27 instead of the 40/33 seen without this
		// setting.
		prefs.edit().putString("pref_max_pressure", "1.4").commit();
		EasyDiverActivity a = screen(startApp().get(), 1, R.id.calc_gas_type, DivePad.TYPE_NITROX);
		assertEquals("33/27", calc(a, "32"));
	}

	@Test
	public void statisticsOfOneGasType() {
		// Each row is gas type, end pressure, max depth and bottom time in minutes.
		int[][] dives = { { DivePad.TYPE_NITROX, 50, 30, 45 }, { DivePad.TYPE_NITROX, 70, 20, 130 },
				{ DivePad.TYPE_AIR, 10, 40, 600 } };
		for (int[] d : dives) {
			ContentValues v = new ContentValues();
			v.put(Dives.LOCATION, "");
			v.put(Dives.GAS_TYPE, d[0]);
			v.put(Dives.END_PRESSURE, d[1]);
			v.put(Dives.MAX_DEPTH, d[2]);
			// Minutes become milliseconds, for example 45 gives 2700000.
			v.put(Dives.BOTTOM_TIME, d[3] * 60000L);
			app.getContentResolver().insert(Dives.CONTENT_URI, v);
		}
		EasyDiverActivity a = screen(startApp().get(), 2, R.id.stat_gas_type, DivePad.TYPE_NITROX);
		int[] ids = { R.id.total_dives, R.id.max_end_pressure, R.id.min_end_pressure, R.id.max_mod, R.id.min_mod,
				R.id.avg_end_pressure, R.id.avg_mod, R.id.total_time };
		// Only the two nitrox rows count: end pressures 70 and 50 average 60.0, depths 30 and 20
		// average 25.0, and 45 + 130 = 175 minutes shows as 02:55.
		String[] shown = { "2", "70", "50", "30", "20", "60.0", "25.0", "0 days 02:55" };
		for (int i = 0; i < ids.length; i++)
			assertEquals(shown[i], text(a, ids[i]));
		// After loading, no content observer stays registered on the statistics URI.
		assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(Dives.STATS_CONTENT_URI).size());
	}

	@Test
	public void settingsShowValuesAndStoreBirthDate() {
		EasyDiverActivity a = startApp().get();
		selectDrawer(a, 4);
		SetPrefs s = open(shadowOf(a).getNextStartedActivity());
		// Before any value is stored, the summary shows the default string; once a value is
		// committed, the summary shows it.
		assertEquals(app.getString(R.string.pref_fio), s.findPreference("pref_fio").getSummary());
		prefs.edit().putString("pref_fio", "Ann Diver").commit();
		assertEquals("Ann Diver", s.findPreference("pref_fio").getSummary());
		// List item 1 opens the birth date picker.
		s.getListView().performItemClick(null, 1, 1);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 4 is May.
		picker.updateDate(1990, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The date is stored as a millisecond long, and the summary shows it formatted.
		assertEquals(642902400000L, prefs.getLong("pref_date_birth", 0));
		assertEquals("17 May 1990", s.findPreference("pref_date_birth").getSummary());
	}
}
