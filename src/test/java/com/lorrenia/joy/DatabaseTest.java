/*
 * Checks EarthquakeDBAdapter against Robolectric's database, and DataBaseService's first fill from
 * the feeds put in Feeds. setUp resets the feeds and opens a new adapter. quake builds CENC rows,
 * whose source 1 matches the table the CENC feed fills; 0 is the USGS table.
 */
package com.lorrenia.joy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database fill and the adapter's calls. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private Application app;
	private EarthquakeDBAdapter adapter;

	@Before
	public void setUp() throws Exception {
		Feeds.reset();
		app = RuntimeEnvironment.getApplication();
		adapter = new EarthquakeDBAdapter(app);
		adapter.open();
	}

	private static EarthquakeInfo quake(String id, double daysAgo, double magnitude) {
		// Days are times 24 before Feeds.ago, so 31 days becomes 744; the fixed coordinates and
		// place prefix make only id, time and magnitude differ.
		return new EarthquakeInfo(1, id, Feeds.ago(daysAgo * 24), 30.0, 100.0, "四川" + id, magnitude, -10000, null);
	}

	private static String place(Cursor cursor) {
		// A cursor starts before its first row, so it must be moved before it is read.
		cursor.moveToFirst();
		return cursor.getString(cursor.getColumnIndex(EarthquakeDBAdapter.KEY_EARTHQUAKE_PLACE));
	}

	@Test
	public void serviceFillsBothTablesOnceAndStops() throws Exception {
		Feeds.put(Feeds.CENC, Feeds.feed(Feeds.cenc("a", "M 3.5, 四川汶川", 1, "31.0 103.4"),
				Feeds.cenc("b", "M 4.0, 新疆和田", 30, "37.1 79.9")));
		Feeds.put(DataBaseService.USGSWeek, Feeds.feed(Feeds.usgs("u1", "M 5.2, Sichuan, China", 1, "31.2 102.1", "-10000")));
		SharedPreferences store = app.getSharedPreferences(GlobalHeader.STORE_NAME, 0);

		DataBaseService service = Robolectric.buildService(DataBaseService.class).create().get();
		// The fill runs off the main thread, and the service stops itself when done, so the test
		// polls for that.
		Feeds.await(() -> shadowOf(service).isStoppedBySelf());

		assertTrue(store.getBoolean(GlobalHeader.HAS_CEIC_DATABASE_TABLE, false));
		assertTrue(store.getBoolean(GlobalHeader.HAS_USGS_DATABASE_TABLE, false));
		assertEquals(GlobalHeader.DATABASES_SERVICE_ACTION, shadowOf(app).getBroadcastIntents().get(0).getAction());
		// Both CENC quakes are stored, including the one 30 back.
		assertEquals(2, adapter.getAllEarthquakesCursor(1).getCount());
		// The test expects the place to be the title's text after the magnitude, "Sichuan, China".
		assertEquals("Sichuan, China", place(adapter.getAllEarthquakesCursor(0)));
	}

	@Test
	public void aFeedThatCannotBeFetchedLeavesItsTableToBeFilledNextTime() {
		// No feed is put, so both fetches fail.
		DataBaseService service = Robolectric.buildService(DataBaseService.class).create().get();
		Feeds.await(() -> shadowOf(service).isStoppedBySelf());

		assertFalse(app.getSharedPreferences(GlobalHeader.STORE_NAME, 0)
				.getBoolean(GlobalHeader.HAS_CEIC_DATABASE_TABLE, false));
		assertEquals(0, adapter.getAllEarthquakesCursor(1).getCount());
	}

	@Test
	public void insertUpdateAndRemoveByIdAndSource() {
		EarthquakeInfo quake = quake("q1", 1, 4.0);
		assertTrue(adapter.insertEarthquake(quake, 1) > 0);
		// A second insert with the same id and source returns -1, and the row never reaches the
		// other source.
		assertEquals(-1, adapter.insertEarthquake(quake, 1));
		assertEquals(0, adapter.getAllEarthquakesCursor(0).getCount());

		quake.place = "更新";
		assertTrue(adapter.updateEarthquake("q1", quake, 1));
		// An update of an id that is not stored returns false.
		assertFalse(adapter.updateEarthquake("none", quake, 1));
		assertEquals("更新", place(adapter.getAllEarthquakesCursor(1)));

		// q2 is inserted and q1 updated, which leaves 2 rows.
		adapter.updateOrInsertEarthquake(quake("q2", 1, 5.0), 1);
		quake.place = "再更新";
		adapter.updateOrInsertEarthquake(quake, 1);
		assertEquals(2, adapter.getAllEarthquakesCursor(1).getCount());

		assertTrue(adapter.removeEarthquake("q1", 1));
		assertEquals(1, adapter.getAllEarthquakesCursor(1).getCount());
	}

	@Test
	public void expiredQuakesGoAfterThirtyDays() {
		adapter.insertEarthquake(quake("old", 31, 4.0), 1);
		adapter.insertEarthquake(quake("new", 29, 4.0), 1);
		adapter.insertEarthquake(quake("oldUsgs", 40, 6.0), 0);

		// Quakes 31 and 40 days back go from both sources; the one 29 back stays.
		adapter.removeEarthquakeExpiredInDataBase();

		assertEquals("四川new", place(adapter.getAllEarthquakesCursor(1)));
		assertEquals(0, adapter.getAllEarthquakesCursor(0).getCount());
	}

	@Test
	public void magnitudeCursorStartsOnItsFirstRowAndThrowsWhenEmpty() {
		adapter.insertEarthquake(quake("small", 1, 3.0), 1);
		adapter.insertEarthquake(quake("large", 1, 5.5), 1);

		// Only the 5.5 quake reaches 4.5. No moveToFirst is needed, since this cursor comes back
		// already on its first row, and column 0 holds the id.
		Cursor cursor = adapter.getEarthquakesCursorAccordMagnitude(1, 4.5);
		assertEquals(1, cursor.getCount());
		assertEquals("large", cursor.getString(0));
		try {
			// A threshold no row reaches throws SQLException instead of returning an empty cursor.
			adapter.getEarthquakesCursorAccordMagnitude(1, 6.0);
			fail();
		} catch (SQLException expected) {
		}
	}
}
