/*
 * These Robolectric tests check the map screen in three roles: showing every logged dive site,
 * centring on one dive chosen from the list, and picking a point for the dive editor. Each test
 * reaches the map through the app's own navigation and waits until the map view has a height,
 * because pixel-to-coordinate projections depend on its layout. Taps go straight to the map's
 * overlay manager as confirmed single taps. One shadow silences zoom-button enabling, and another
 * makes geocoding return the shared ADDRESSES list, which the pick test fills partway through.
 */
package org.android.easydiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import org.android.easydiver.DivePad.Dives;
import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowZoomButtonsController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The zoom shadow applies to every test here, and the pick test names it again beside the geocoder
 * shadow.
 */
@Config(shadows = MapsActivityTest.ShadowZoomControls.class)
public class MapsActivityTest extends AppTestCase {
	/**
	 * The list is static and starts empty, so a lookup made before the pick test adds its address
	 * finds nothing; only that test adds to it.
	 */
	private static final List<Address> ADDRESSES = new ArrayList<Address>();

	/** Robolectric's zoom buttons build no buttons; the map's built-in zoom controls enable them. */
	@Implements(ZoomButtonsController.class)
	public static class ShadowZoomControls extends ShadowZoomButtonsController {
		/**
		 * The empty body makes enabling the zoom-in button a no-op.
		 */
		@Implementation
		protected void setZoomInEnabled(boolean enabled) {
		}

		@Implementation
		protected void setZoomOutEnabled(boolean enabled) {
		}
	}

	/** Every geocoder the app makes finds ADDRESSES. */
	@Implements(Geocoder.class)
	public static class ShadowAddresses {
		/**
		 * It ignores the coordinates and maxResults, so every lookup gets the same list.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return ADDRESSES;
		}
	}
	/**
	 * Both sites serve as dive coordinates and as tap targets, and their positions differ in both
	 * latitude and longitude.
	 */
	private static final GeoPoint REEF = new GeoPoint(43.0, 10.0);
	private static final GeoPoint WRECK = new GeoPoint(44.0, 12.0);

	/**
	 * Drawer position 3 is the sites map; the started intent is opened as a real activity.
	 */
	private MapsActivity sitesMap() {
		EasyDiverActivity a = startApp().get();
		selectDrawer(a, 3);
		MapsActivity m = open(shadowOf(a).getNextStartedActivity());
		waitFor(() -> map(m).getHeight() > 0);
		return m;
	}

	private static MyMapView map(Activity m) {
		return (MyMapView) m.findViewById(R.id.mapView);
	}

	private static void tap(MyMapView map, int x, int y) {
		// The event is an ACTION_UP at (x, y) with zero times and is handed to the overlay
		// manager, not the view, so no gesture detection is involved; idle() then runs any posted
		// work.
		map.getOverlayManager().onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0), map);
		idle();
	}

	private static void tapOn(MyMapView map, GeoPoint p) {
		Point at = map.getProjection().toPixels(p, null);
		// the flag stands above its point
		tap(map, at.x, at.y - 5);
	}

	/**
	 * The 0.01 degree tolerance absorbs the rounding that comes from going through whole pixels.
	 */
	private static void assertAt(GeoPoint expected, IGeoPoint actual) {
		assertEquals(expected.getLatitude(), actual.getLatitude(), 0.01);
		assertEquals(expected.getLongitude(), actual.getLongitude(), 0.01);
	}

	@Test
	public void sitesMapShowsEveryDiveOrTheDefaultPoint() {
		insertDive("Reef", "Bay", DivePad.TYPE_AIR, DAY, REEF.getLatitude(), REEF.getLongitude());
		insertDive("Wreck", "Harbour", DivePad.TYPE_AIR, DAY, WRECK.getLatitude(), WRECK.getLongitude());
		MyMapView map = map(sitesMap());
		// The first overlay is the clusterer with one marker per dive, so two dives give two
		// items.
		assertEquals(2, ((RadiusMarkerClusterer) map.getOverlays().get(0)).getItems().size());
		assertTrue(map.getBoundingBox().contains(REEF));
		assertTrue(map.getBoundingBox().contains(WRECK));
		// A zoom above 2 shows that the map zoomed in to fit the sites instead of staying at a
		// world view.
		assertTrue(map.getZoomLevel() > 2);

		// With no dives left, the map falls back to a fixed centre at zoom 13.
		app.getContentResolver().delete(Dives.CONTENT_URI, null, null);
		map = map(sitesMap());
		assertEquals(13, map.getZoomLevel());
		assertAt(new GeoPoint(43.8304, 11.3079), map.getMapCenter());
	}

	@Test
	public void oneDiveFromTheListIsCentredWithItsMarker() {
		insertDive("Wreck", "Harbour", DivePad.TYPE_AIR, DAY, WRECK.getLatitude(), WRECK.getLongitude());
		EasyDiverActivity a = startApp().get();
		waitForTotal(a, "1");
		// The first row's context menu supplies the show-map item's intent, which is opened
		// directly.
		MapsActivity m = open(contextItem(contextMenu(a, 0), app.getString(R.string.showmap), false).getIntent());
		assertEquals("Wreck", m.getTitle().toString());
		MyMapView map = map(m);
		assertEquals(13, map.getZoomLevel());
		assertAt(WRECK, map.getMapCenter());
		// A single dive gives a bare marker as the only overlay, with no clusterer.
		assertEquals(1, map.getOverlays().size());
		Marker marker = (Marker) map.getOverlays().get(0);
		assertEquals("Wreck", marker.getTitle());
		assertEquals("Harbour", marker.getSnippet());
	}

	@Test
	@Config(shadows = { ShadowZoomControls.class, ShadowAddresses.class })
	public void pickedPointGoesBackToTheEditor() {
		EasyDiverActivity a = startApp().get();
		shadowOf(a).clickMenuItem(R.id.menu_insert);
		DiveEditor editor = open(shadowOf(a).getNextStartedActivityForResult().intent);
		editor.findViewById(R.id.btn_choosemap).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		ActivityController<MapsActivity> mc = Robolectric.buildActivity(MapsActivity.class, pick).setup();
		MapsActivity m = mc.get();
		assertEquals(app.getString(R.string.btn_choosemap), m.getTitle().toString());
		// Until a point is tapped the result stays cancelled, so leaving returns nothing.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(m).getResultCode());
		MyMapView map = map(m);
		waitFor(() -> map.getHeight() > 0);
		// The first tap happens with pref_take_location off and no addresses yet.
		tap(map, 50, 60);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_take_location", true).commit();
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, "Bay Road");
		address.setAddressLine(1, "Portoferraio");
		ADDRESSES.add(address);
		tap(map, 100, 120);
		// the second tap replaced the first marker
		assertEquals(2, map.getOverlays().size());
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		Intent result = shadowOf(m).getResultIntent();
		// The expected point comes from projecting the tapped pixel, not from a fixed coordinate,
		// since the visible area depends on layout.
		IGeoPoint tapped = map.getProjection().fromPixels(100, 120);
		double lat = result.getDoubleExtra(MapsActivity.EXTRA_LATTITUDE, 0);
		double lng = result.getDoubleExtra(MapsActivity.EXTRA_LONGITUDE, 0);
		assertAt(new GeoPoint(lat, lng), tapped);
		// The two address lines are joined with a newline to form the title.
		assertEquals("Bay Road\nPortoferraio", result.getStringExtra(MapsActivity.EXTRA_TITLE));

		// The editor receives the result as if the picker had just finished.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, result);
		assertEquals("Bay Road\nPortoferraio", text(editor, R.id.location));
		editor.findViewById(R.id.btn_save).performClick();
		Cursor c = app.getContentResolver().query(Dives.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		// The saved coordinates match the picked ones within 1e-6.
		assertEquals(lat, c.getDouble(c.getColumnIndex(Dives.LATTITUDE)), 1e-6);
		assertEquals(lng, c.getDouble(c.getColumnIndex(Dives.LONGITUDE)), 1e-6);
		// leaving before any fix stops the location updates
		LocationManager lm = app.getSystemService(LocationManager.class);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().size() > 0);
		mc.destroy();
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
	}

	/**
	 * Per the assertions, item 2 is the cycle map and item 3 is Bing; Cancel keeps the current
	 * source.
	 */
	@Test
	public void tileChooserSetsTheChosenSource() {
		MapsActivity m = sitesMap();
		MyMapView map = map(m);
		shadowOf(m).clickMenuItem(R.id.menu_map);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d).clickOnItem(2);
		assertSame(TileSourceFactory.CYCLEMAP, map.getTileProvider().getTileSource());
		shadowOf(m).clickMenuItem(R.id.menu_map);
		shadowOf(d).clickOnItem(3);
		assertTrue(map.getTileProvider().getTileSource() instanceof BingMapTileSource);
		shadowOf(m).clickMenuItem(R.id.menu_map);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(map.getTileProvider().getTileSource() instanceof BingMapTileSource);
	}

	@Test
	public void markerTapOpensItsBubbleAndClosesTheOther() {
		insertDive("Reef", "Bay", DivePad.TYPE_AIR, DAY, REEF.getLatitude(), REEF.getLongitude());
		insertDive("Wreck", "Harbour", DivePad.TYPE_AIR, DAY, WRECK.getLatitude(), WRECK.getLongitude());
		MyMapView map = map(sitesMap());
		// tapOn aims just above each site so the tap lands on its flag.
		tapOn(map, REEF);
		assertEquals("Reef", ((TextView) map.findViewById(R.id.bubble_title)).getText().toString());
		assertEquals("Bay", ((TextView) map.findViewById(R.id.bubble_description)).getText().toString());
		tapOn(map, WRECK);
		// Only one child view remains, so opening the second bubble closed the first.
		assertEquals(1, map.getChildCount());
		assertEquals("Wreck", ((TextView) map.findViewById(R.id.bubble_title)).getText().toString());
	}
}
