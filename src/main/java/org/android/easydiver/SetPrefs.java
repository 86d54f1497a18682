/*
 * Builds the preference screen from XML and keeps each preference's summary showing its stored
 * value. A change listener refreshes the summary whenever any key is written. The birth date is
 * stored as UTC milliseconds, and a click on it opens a DatePickerDialog instead of a text editor.
 */
package org.android.easydiver;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateFormat;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;

public class SetPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Stored as a long in milliseconds, not as a string.
	 */
	private final String DATE_BIRTH_PREF = "pref_date_birth";
	/**
	 * The birth date is formatted from a UTC calendar, so an unset value of 0 shows as "01 January
	 * 1970". Other keys are read as strings. A non-string value makes getString throw, which
	 * leaves an empty summary. A defRes of 0 means the fallback is an empty string.
	 */
	private void changePrefSummary(SharedPreferences shp, String k, int defRes)
	{
		String defaultSummary = "";
		String summary = "";
		if (defRes != 0) defaultSummary = getString(defRes);
		Preference pref = findPreference(k);
		if (pref != null)
		{
			if (pref.getKey().equals(DATE_BIRTH_PREF))
			{
				Calendar dd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				dd.setTimeInMillis(shp.getLong(k,0));
				summary = DateFormat.format("dd MMMM yyyy", dd).toString();
			}
			else
			{
				try {summary = shp.getString(k, defaultSummary);} catch (Exception e) {};
			}
			pref.setSummary(summary);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Seeds the summaries for three keys. Later changes arrive through
		// onSharedPreferenceChanged.
		changePrefSummary(getPreferenceScreen().getSharedPreferences(), "pref_fio", R.string.pref_fio);
		changePrefSummary(getPreferenceScreen().getSharedPreferences(), DATE_BIRTH_PREF, R.string.pref_date_birth);
		changePrefSummary(getPreferenceScreen().getSharedPreferences(), "pref_max_pressure", R.string.label_const_max_pressure);
		findPreference(DATE_BIRTH_PREF).setOnPreferenceClickListener(this);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Passes 0 for defRes, so a missing value shows an empty summary.
		changePrefSummary(sharedPreferences, key, 0);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		final Preference pref = preference;
		// Uses UTC, the same zone changePrefSummary formats in, so the year, month and day shown
		// match the ones picked.
		final Calendar dd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long lMillis = pref.getSharedPreferences().getLong(DATE_BIRTH_PREF, 0);
		dd.setTimeInMillis(lMillis);

		int lYear = dd.get(Calendar.YEAR);
		int lMonth = dd.get(Calendar.MONTH);
		int lDay = dd.get(Calendar.DAY_OF_MONTH);

		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// set(year, month, day) keeps the time-of-day fields from the stored value. The
				// commit fires onSharedPreferenceChanged, which refreshes the summary.
				dd.set(year, monthOfYear, dayOfMonth);
				SharedPreferences.Editor ed = pref.getEditor();
					ed.putLong(DATE_BIRTH_PREF, dd.getTimeInMillis());
					ed.commit();
			}
		}, lYear, lMonth, lDay).show();
		// Returning true consumes the click.
		return true;
	}
}
