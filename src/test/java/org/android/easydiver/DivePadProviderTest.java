/*
 * Tests the dive provider through the ContentResolver. The tests cover the defaults filled on an
 * empty insert, dive-date ordering, updates and deletes by dive URI or by where clause, the MIME
 * types, rejected URIs, and the per-gas-type statistics query. Each test starts from an empty
 * provider.
 */
package org.android.easydiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.android.easydiver.DivePad.Dives;
import org.junit.Test;

public class DivePadProviderTest extends AppTestCase {
	private final ContentResolver resolver = app.getContentResolver();

	/**
	 * The projection fixes the column indexes used by the tests: 0 site, 1 note, 2 created, 3
	 * modified.
	 */
	private Cursor dives(Uri uri, String sortOrder) {
		return resolver.query(uri, new String[] { Dives.SITE_NAME, Dives.NOTE, Dives.CREATED_DATE, Dives.MODIFIED_DATE },
				null, null, sortOrder);
	}

	/**
	 * Bottom time is given in minutes and stored in milliseconds, so 45 becomes 2700000.
	 */
	private Uri dive(int gasType, int end, int depth, long bottomMinutes) {
		ContentValues v = new ContentValues();
		v.put(Dives.GAS_TYPE, gasType);
		v.put(Dives.END_PRESSURE, end);
		v.put(Dives.MAX_DEPTH, depth);
		v.put(Dives.BOTTOM_TIME, bottomMinutes * 60000);
		return resolver.insert(Dives.CONTENT_URI, v);
	}

	@Test
	public void insertFillsDefaultsAndQueryListsNewestFirst() {
		Uri untitled = resolver.insert(Dives.CONTENT_URI, new ContentValues());
		insertDive("Reef", "Bay", DivePad.TYPE_AIR, DAY, 0, 0);
		insertDive("Wreck", "Harbour", DivePad.TYPE_AIR, DAY + 1, 0, 0);
		// With no sort order the newest dive date comes first, so Wreck at DAY + 1 comes before
		// Reef at DAY.
		Cursor c = dives(Dives.CONTENT_URI, null);
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals("Wreck", c.getString(0));
		c.moveToNext();
		assertEquals("Reef", c.getString(0));
		c = dives(untitled, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(app.getString(android.R.string.untitled), c.getString(0));
		assertEquals("", c.getString(1));
		assertTrue(c.getLong(2) > 0);
		assertEquals(c.getLong(2), c.getLong(3));
		// Sorting ascending puts the newest dive, Wreck, at the end.
		c = dives(Dives.CONTENT_URI, Dives.DIVE_DATE + " ASC");
		c.moveToLast();
		assertEquals("Wreck", c.getString(0));
	}

	@Test
	public void updateAndDeleteOneDiveOrMany() {
		Uri reef = insertDive("Reef", "Bay", DivePad.TYPE_AIR, DAY, 0, 0);
		insertDive("Wreck", "Bay", DivePad.TYPE_AIR, DAY, 0, 0);
		Uri cave = insertDive("Cave", "Hills", DivePad.TYPE_AIR, DAY, 0, 0);
		ContentValues v = new ContentValues();
		v.put(Dives.SITE_NAME, "Reef 2");
		assertEquals(1, resolver.update(reef, v, null, null));
		// A where clause on a dive URI only narrows it to that dive
		assertEquals(1, resolver.update(cave, v, "location = ? OR 1", new String[] { "Bay" }));
		v.put(Dives.SITE_NAME, "Bay dive");
		// Reef, by then renamed "Reef 2", and Wreck are the two dives located at Bay. Cave was
		// renamed too but is located at Hills, so the count is 2.
		assertEquals(2, resolver.update(Dives.CONTENT_URI, v, "location = ?", new String[] { "Bay" }));
		assertEquals(2, resolver.query(Dives.CONTENT_URI, null, "sitename = ?", new String[] { "Bay dive" }, null).getCount());
		assertEquals(1, resolver.delete(cave, null, null));
		assertEquals(0, dives(cave, null).getCount());
		// Cave is already deleted, so deleting the directory removes the two rows that remain.
		assertEquals(2, resolver.delete(Dives.CONTENT_URI, null, null));
		assertEquals(0, dives(Dives.CONTENT_URI, null).getCount());
	}

	@Test
	public void typesAndUnknownUris() {
		assertEquals(Dives.CONTENT_TYPE, resolver.getType(Dives.CONTENT_URI));
		assertEquals(Dives.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(Dives.CONTENT_URI, 3)));
		assertEquals(Dives.STATS_CONTENT_TYPE, resolver.getType(Dives.STATS_CONTENT_URI));
		Uri unknown = Uri.parse("content://" + DivePad.AUTHORITY + "/dives/abc");
		try {
			resolver.query(unknown, null, null, null, null);
			fail();
		} catch (IllegalArgumentException e) {
			// refused
		}
		try {
			resolver.insert(ContentUris.withAppendedId(Dives.CONTENT_URI, 1), new ContentValues());
			fail();
		} catch (IllegalArgumentException e) {
			// a dive is inserted into the directory only
		}
	}

	@Test
	public void statsAggregateOneGasType() {
		dive(DivePad.TYPE_NITROX, 50, 30, 45);
		dive(DivePad.TYPE_NITROX, 70, 20, 130);
		dive(DivePad.TYPE_AIR, 10, 40, 600);
		// Selection argument "1" picks one gas type. The results match only the two nitrox dives:
		// a count of 2, end pressures 70 and 50 as max and min, depths 30 and 20, averages
		// (50+70)/2 = 60 and (30+20)/2 = 25, and bottom time 45 + 130 = 175 minutes. The air dive
		// is left out.
		Cursor c = resolver.query(Dives.STATS_CONTENT_URI, null, null, new String[] { "1" }, null);
		c.moveToFirst();
		assertEquals(2, c.getInt(0));
		assertEquals(70, c.getInt(1));
		assertEquals(50, c.getInt(2));
		assertEquals(30, c.getInt(3));
		assertEquals(20, c.getInt(4));
		assertEquals(60f, c.getFloat(5), 0.01);
		assertEquals(25f, c.getFloat(6), 0.01);
		assertEquals(175 * 60000, c.getLong(7));
	}
}
