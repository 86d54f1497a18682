/*
 * Tests the main screen after launch: the toolbar, the ad view, the six drawer entries with their
 * titles and icons, and the dive list rows with their texts and gas icons. It also checks where
 * each drawer entry leads, whether swapping the fragment in content_frame, starting the map or
 * settings activity, or finishing the activity.
 */
package org.android.easydiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class EasyDiverActivityTest extends AppTestCase {

	/**
	 * Icons are compared by the resource id their drawable was created from.
	 */
	private static int iconOf(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startShowsToolbarDrawerAndDiveList() {
		// Subtracting 86400000 ms puts Wreck one day earlier, so Reef is the newest and shows in
		// row 0.
		insertDive("Wreck", "Harbour", DivePad.TYPE_AIR, DAY - 86400000L, 0, 0);
		insertDive("Reef", "Bay", DivePad.TYPE_NITROX, DAY, 0, 0);
		EasyDiverActivity a = startApp().get();
		assertNotNull(a.getSupportActionBar());
		assertNotNull(a.findViewById(R.id.adView));
		ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
		assertEquals(6, drawer.getAdapter().getCount());
		int[] icons = { R.drawable.diver_avatar, R.drawable.plan, R.drawable.stat, R.drawable.places,
				android.R.drawable.ic_menu_preferences, android.R.drawable.ic_menu_close_clear_cancel };
		String[] titles = a.getResources().getStringArray(R.array.drawer_array);
		for (int i = 0; i < 6; i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			// In a drawer row the title view has the id android.R.id.list.
			assertEquals(titles[i], ((TextView) row.findViewById(android.R.id.list)).getText().toString());
			assertEquals(icons[i], iconOf(row, R.id.left_image));
		}
		waitForTotal(a, "2");
		ListView list = (ListView) a.findViewById(android.R.id.list);
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("Reef", ((TextView) newest.findViewById(R.id.sitename)).getText().toString());
		assertEquals("Bay", ((TextView) newest.findViewById(R.id.location)).getText().toString());
		assertEquals("14 November 2023", ((TextView) newest.findViewById(R.id.display_dive_date)).getText().toString());
		// The stored 34200000 is shown as 09:30.
		assertEquals("09:30", ((TextView) newest.findViewById(R.id.display_dive_time)).getText().toString());
		// Nitrox rows show the nitrox icon; the air dive in row 1 shows the tank.
		assertEquals(R.drawable.nitrox, iconOf(newest, R.id.dive_type));
		assertEquals(R.drawable.tank, iconOf(list.getAdapter().getView(1, null, list), R.id.dive_type));
	}

	@Test
	public void drawerEntriesOpenTheirScreens() {
		ActivityController<EasyDiverActivity> c = startApp();
		EasyDiverActivity a = c.get();
		selectDrawer(a, 1);
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CalcDives);
		// the dive list that was left takes no search
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "reef"));
		selectDrawer(a, 2);
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StatsFragment);
		selectDrawer(a, 3);
		// The places entry opens the map for adding, with ACTION_INSERT.
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(Intent.ACTION_INSERT, map.getAction());
		selectDrawer(a, 4);
		assertEquals(SetPrefs.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		selectDrawer(a, 0);
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DivesListFragment);
		selectDrawer(a, 5);
		// The last drawer entry finishes the activity.
		assertTrue(a.isFinishing());
	}
}
