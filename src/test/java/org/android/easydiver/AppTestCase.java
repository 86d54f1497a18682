/*
 * Base class for the app's Robolectric tests. startApp launches the activity that the launcher
 * intent names, and open turns an intent the app started into a running activity, resolving
 * implicit intents by their data's MIME type. Loaders and file jobs post their results to the main
 * looper, so helpers run idle() or waitFor after each action and tests then assert on the screen.
 * insertDive writes rows straight through the content provider. The other helpers read views, pick
 * drawer entries and drive a dive row's context menu.
 */
package org.android.easydiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.android.easydiver.DivePad.Dives;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Starts the app as its launcher does and opens what it starts as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * The Robolectric application, shared by the provider calls and string lookups in the
	 * subclasses.
	 */
	protected final Context app = RuntimeEnvironment.getApplication();
	// 14 November 2023 00:00 UTC
	protected static final long DAY = 1699920000000L;

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Loaders and file jobs run on their own threads; their results come through the main looper. */
	protected static void waitFor(BooleanSupplier done) {
		// Polls up to 500 times with 10 ms sleeps, about five seconds in all. It does not fail on
		// timeout, so callers assert the condition themselves afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A final drain delivers anything that was posted during the last sleep.
		idle();
	}

	protected ActivityController<EasyDiverActivity> startApp() {
		// The intent comes from the package manager, so the test follows the manifest's launcher
		// entry.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<EasyDiverActivity> c = Robolectric.buildActivity(EasyDiverActivity.class, launch).setup();
		idle();
		return c;
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Intent intent) {
		// The intent is copied, so the caller's intent is left unchanged.
		Intent target = new Intent(intent);
		if (target.getComponent() == null) {
			// An implicit intent gets its MIME type from the content resolver, as Android would,
			// so that the activity matching the data's type is chosen.
			target.setDataAndType(intent.getData(), app.getContentResolver().getType(intent.getData()));
			ResolveInfo ri = app.getPackageManager().resolveActivity(target, 0);
			target.setClassName(app, ri.activityInfo.name);
		}
		try {
			// The cast is unchecked; if the caller asks for the wrong activity type, the
			// ClassCastException appears at the caller's assignment.
			Class<T> cls = (Class<T>) Class.forName(target.getComponent().getClassName());
			T a = Robolectric.buildActivity(cls, target).setup().get();
			idle();
			return a;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	protected Uri insertDive(String site, String location, int gasType, long date, double lat, double lng) {
		ContentValues v = new ContentValues();
		v.put(Dives.SITE_NAME, site);
		v.put(Dives.LOCATION, location);
		v.put(Dives.BUDDY, "");
		v.put(Dives.GAS_TYPE, gasType);
		v.put(Dives.DIVE_DATE, date);
		// 34200000 ms is 09:30 in UTC, the start time that the editor and list tests read back.
		v.put(Dives.TIME_START, 34200000L);
		v.put(Dives.LATTITUDE, lat);
		v.put(Dives.LONGITUDE, lng);
		return app.getContentResolver().insert(Dives.CONTENT_URI, v);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void waitForTotal(Activity a, String total) {
		// Waiting first and then asserting makes a timeout report the expected and actual totals.
		waitFor(() -> total.equals(text(a, R.id.total_view)));
		assertEquals(total, text(a, R.id.total_view));
	}

	protected static void selectDrawer(Activity a, int position) {
		((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
		idle();
	}

	/** Long-presses a row of the dive list and returns the context menu's dialog. */
	protected static Dialog contextMenu(EasyDiverActivity a, int position) {
		// The fragment in content_frame must be the dive list, or the cast fails.
		ListView list = ((DivesListFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		// getChildAt counts only visible rows, so position matches the list position only while
		// the list is scrolled to the top.
		list.showContextMenuForChild(list.getChildAt(position));
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The item with that title in a context menu's dialog, clicked if asked; null when it is not listed. */
	protected static MenuItem contextItem(Dialog dialog, String title, boolean click) {
		ListView lv = ((android.app.AlertDialog) dialog).getListView();
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			MenuItem item = (MenuItem) adapter.getItem(i);
			// String.valueOf lets a CharSequence title be compared with the plain string.
			if (title.equals(String.valueOf(item.getTitle()))) {
				if (click) {
					lv.performItemClick(null, i, i);
					idle();
				}
				return item;
			}
		}
		return null;
	}
}
