/*
 * Shows a map in one of three modes, chosen by the launching intent's action. VIEW centres on one
 * site passed in the extras. INSERT loads every dive from the content provider and clusters their
 * markers. PICK turns single taps into a marker and a result intent with the tapped coordinates,
 * and recentres on the first location fix. The result stays RESULT_CANCELED until a tap. A menu
 * dialog switches the tile source, and onDestroy removes any location listeners still registered.
 */
package org.android.easydiver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/** Shows dive sites on a map, or lets the user pick a location */
public class MapsActivity extends ActionBarActivity implements DialogInterface.OnClickListener, MapEventsReceiver  {
	private static final int INT_LOADER = 2;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int MAPS_DIALOG = 1;


	public static String EXTRA_TITLE = "org.android.easydiver.Title";
	public static String EXTRA_LOCATION = "org.android.easydiver.Location";
	public static String EXTRA_NOTE = "org.android.easydiver.Note";
	public static String EXTRA_LATTITUDE = "org.android.easydiver.Lattitude";
	public static String EXTRA_LONGITUDE = "org.android.easydiver.Longitude";
	public static int CODE_GET_LOCATION = 1;
	/**
	 * Set by a listener's first fix. onCreate checks it after each registration to stop adding
	 * providers, and after the loop to decide whether to fall back to the default centre.
	 */
	private boolean mLocationSet = false;

	private MyMapView mapView;
	/**
	 * Index of the chosen tile source, offered as the checked item when the dialog is built. Its
	 * start value of 0 matches the MAPNIK source set in onCreate.
	 */
	private int mWich = 0;
	private AdView madView = null;
	/**
	 * Listeners registered in PICK mode, kept so onDestroy can unregister them.
	 */
	private final List<LocationListener> mLocationListeners = new ArrayList<LocationListener>();
	/**
	 * Centre used when there are no dives to show or no location fix has arrived.
	 */
	private static final double MAP_DEFAULT_LATITUDE = 43.8304;
	private static final double MAP_DEFAULT_LONGITUDE = 11.3079;
	

	//Marker
	private Marker newMarker(MapView mapView, GeoPoint p, String title, String location)
	{
		// Bottom-centre anchoring puts the bottom of the flag icon on the point. Title and snippet
		// are left unset when null so the caller can fill them later.
		Marker ma = new Marker(mapView);
		ma.setInfoWindow(new CustomInfoWindow(mapView));
		ma.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);		
		ma.setFlat(false);
		ma.setIcon(getResources().getDrawable(R.drawable.flag));
		if (title != null) ma.setTitle(title);
		if (location != null) ma.setSnippet(location);
		ma.setImage(getResources().getDrawable(R.drawable.places));
		ma.setPosition(p);
		return ma;
	}
	
	/**
	 * Appends the overlay and ignores null. With clearLast, the current last overlay is replaced
	 * only if it is a Marker, and its info window is closed first. In PICK mode the first tap
	 * finds the events overlay last and just adds a marker. Each later tap replaces the previous
	 * marker, so at most one picked marker is shown.
	 */
	private void addOverlay(Overlay ov, boolean clearLast)
	{
		if (ov != null)
		{
			List<Overlay> listOfOverlays = mapView.getOverlays();
			if (clearLast && (listOfOverlays.size()>0))
			{
				int lindex = listOfOverlays.size()-1;
				Overlay litem = listOfOverlays.get(lindex);
				if (litem instanceof Marker)
				{
					((Marker)litem).getInfoWindow().close();
					listOfOverlays.remove(lindex);
				}
			}
			listOfOverlays.add(ov);
		}
	}
	
	/**
	 * Converts microdegrees to degrees, e.g. 43830400 / 1E6 = 43.8304. Reverse-geocodes the first
	 * match into newline-joined address lines, then drops a marker and sets the result. Each tap
	 * overwrites the result, so the last tap wins.
	 */
	@Override
	public boolean singleTapConfirmedHelper(GeoPoint p) {
		String address = "";
		double latitude = p.getLatitudeE6() / 1E6; 
	    double longitude = p.getLongitudeE6() /1E6;
	    
	    Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
	    try {
	        List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 1);
	        if (addresses.size() > 0) 
	        {
				StringBuilder sb = new StringBuilder();
	            // The bound is inclusive, since getMaxAddressLineIndex is the last valid index.
	            // Null and empty lines are skipped.
	            for (int i=0; i<=addresses.get(0).getMaxAddressLineIndex(); i++)
					{
					String line = addresses.get(0).getAddressLine(i);
					if (line != null && (line.length()>0)) {
						sb.append(line);
						sb.append("\n");
					}
				}
				// Trims the newline appended after the last kept line.
				final int length = sb.length();
				if (length > 0) {
					sb.setLength(length - "\n".length());
				}
	            address = sb.toString();
	        }
	    }
	    catch (IOException e) { e.printStackTrace(); }
		// If the geocoder throws, address stays empty, so no title is taken but the coordinates are
		// still returned.
		Marker item = newMarker(mapView, p, null, null);
		Intent retIntent = new Intent().putExtra(MapsActivity.EXTRA_LATTITUDE, latitude).putExtra(MapsActivity.EXTRA_LONGITUDE, longitude);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The address becomes the title only when the user preference allows it and geocoding
		// produced text.
		if (pref.getBoolean("pref_take_location", false) && (address.length()!=0))
		{
			retIntent.putExtra(MapsActivity.EXTRA_TITLE, address);
			item.setTitle(address);
		}
		setResult(RESULT_OK, retIntent);
		// The snippet always shows the raw coordinates, e.g. "43.8304 11.3079".
		String txtcoord = latitude + " " + longitude;
		item.setSnippet(txtcoord);
		addOverlay(item, true);
		
		mapView.invalidate();
		return true;
	}

	/**
	 * Returning false leaves long presses unconsumed.
	 */
	@Override
	public boolean longPressHelper(GeoPoint p) {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before anything else so leaving the screen without a tap reports a cancel.
		setResult(RESULT_CANCELED);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_layout);

		Toolbar mTb = (Toolbar) findViewById(R.id.main_menu_toolbar);
		setSupportActionBar(mTb);
		
	    ActionBar ab = getSupportActionBar();
	    ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
	    
	   
		madView = (AdView) findViewById(R.id.mapadView);
		AdRequest adRequest = new AdRequest.Builder().build();
		madView.loadAd(adRequest);

		mapView = (MyMapView) findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(true);
		mapView.setTileSource(TileSourceFactory.MAPNIK);
		Intent intent = getIntent();
		
		IMapController mc = mapView.getController();
		mapView.setMultiTouchControls(true);
		// Only VIEW, INSERT and PICK configure the map. Any other action leaves it at its built-in
		// centre and zoom.
		if (intent.getAction().equals(Intent.ACTION_VIEW)) {
			String title = intent.getStringExtra(EXTRA_TITLE);
			String location = intent.getStringExtra(EXTRA_LOCATION);
			setTitle(title);
			// Coordinates must be sent as float extras. Missing ones default to 0, placing the
			// marker at 0,0. They are truncated to integer microdegrees, e.g. 43.8304 becomes
			// about 43830400.
			float lat = intent.getFloatExtra(EXTRA_LATTITUDE,0);
			float lng = intent.getFloatExtra(EXTRA_LONGITUDE,0);
			GeoPoint p = new GeoPoint((int)(lat * 1e6), (int)(lng * 1e6));
			mc.setZoom(13);
			mc.setCenter(p);
			Marker mapOverlay = newMarker(mapView, p, title, location);
			addOverlay(mapOverlay, false);
		} else if (intent.getAction().equals(Intent.ACTION_INSERT)) {
			// Groups nearby markers into a single icon. It is added before the cursor is read, and
			// markers go into the clusterer rather than straight onto the map.
			RadiusMarkerClusterer clusterer = new RadiusMarkerClusterer(this);
			Resources res = this.getResources();
			Bitmap clusterIcon = ((BitmapDrawable)res.getDrawable(R.drawable.marker_cluster)).getBitmap();
			clusterer.setIcon(clusterIcon);
			addOverlay(clusterer, false);
			// loadInBackground runs the query on the calling thread, so the cursor is ready on the
			// next line. Rows come newest dive first.
			CursorLoader loader = new CursorLoader(this, DivePad.Dives.CONTENT_URI, PROJECTION, null, null, "divedate DESC");
			Cursor localCursor = loader.loadInBackground();
			// An empty or unreadable cursor takes the default-centre branch.
			if ((localCursor != null)&&(localCursor.getCount() != 0)&& localCursor.moveToFirst()) {
				ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
				do
				{
					float latitude = localCursor.getFloat(localCursor.getColumnIndex("lattitude"));
					float longitude = localCursor.getFloat(localCursor.getColumnIndex("longitude"));
					String name = localCursor.getString(localCursor.getColumnIndex("sitename"));
					String location = localCursor.getString(localCursor.getColumnIndex("location"));
					GeoPoint p = new GeoPoint((int)(latitude * 1e6), (int)(longitude * 1e6));
					Marker mapOverlay = newMarker(mapView, p, name, location);
					clusterer.add(mapOverlay);
					points.add(p);
				} while (localCursor.moveToNext());
				mc.setZoom(2);
				clusterer.invalidate();
				// Fits the view to the box enclosing every dive point.
				BoundingBoxE6 bb = BoundingBoxE6.fromGeoPoints(points);
		        mapView.setBoundingBox(bb);
			} else {
				mc.setZoom(13);
				mc.setCenter(new GeoPoint(MAP_DEFAULT_LATITUDE, MAP_DEFAULT_LONGITUDE));
			}
			// Closed on both branches once the markers have been built.
			if (localCursor != null) localCursor.close();
		} else if (intent.getAction().equals(Intent.ACTION_PICK)) {
			mc.setZoom(13);
			setTitle(R.string.btn_choosemap);
			// Routes map taps to singleTapConfirmedHelper and longPressHelper. Because it is not a
			// Marker, addOverlay's replacement never removes it.
			MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(this, this);
			addOverlay(mapEventsOverlay, false);
			// Final so the anonymous listeners can unregister themselves through it.
			final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			mLocationSet = false;
			List<String> provides = locationManager.getProviders(true);
			for (String provider: provides) {
				// Every 2000 ms, with no minimum distance. Each listener removes only itself after
				// its first fix, so each enabled provider can recentre once. Leaving the screen
				// removes the ones still waiting.
				LocationListener listener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						mLocationSet = true;
						mc.setCenter(new GeoPoint(location));
						locationManager.removeUpdates(this);
					}
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {}
					@Override
					public void onProviderEnabled(String provider) {}
					@Override
					public void onProviderDisabled(String provider) {}
				};
				locationManager.requestLocationUpdates(provider, 2000, 0, listener);
				mLocationListeners.add(listener);
				if (mLocationSet) break;
			}
			// Applies only when no fix arrived during the registration loop. A later fix still
			// recentres the map.
			if (!mLocationSet) mc.setCenter(new GeoPoint(MAP_DEFAULT_LATITUDE, MAP_DEFAULT_LONGITUDE));
		}
		mapView.invalidate();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.maps_menu, menu);
		return true;
	}
	
	private static final String[] PROJECTION = new String[] {
		"_id", // 0
		"sitename", // 1
		"location", // 2
		"lattitude", // 3
		"longitude", // 4
		"note" // 5
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Both handled items still fall through to the superclass call.
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_map:
			showDialog(MAPS_DIALOG);
			break;
		}
			return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// This activity handles both the cancel button and the list choice through onClick.
		case MAPS_DIALOG: dialog =  new AlertDialog.Builder(this)
				.setTitle(getString(R.string.map_tile))
				.setCancelable(true)
				.setNegativeButton(getString(android.R.string.cancel), this)
				.setSingleChoiceItems(getResources().getStringArray(R.array.map_tile), mWich, this)
				.create(); break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel delivers DialogInterface.BUTTON_NEGATIVE, which is negative and matches no case,
		// so the tile source stays as it was.
		mWich = which;
		dialog.dismiss();
		switch (which) {
		// Cases 0 to 3 follow the order of the entries in R.array.map_tile.
		case 0: mapView.setTileSource(TileSourceFactory.MAPNIK);break;
		case 1: mapView.setTileSource(TileSourceFactory.MAPQUESTOSM); break;
		case 2: mapView.setTileSource(TileSourceFactory.CYCLEMAP); break;
		case 3: {
			BingMapTileSource.retrieveBingKey(this);
			BingMapTileSource bingTileSource = new BingMapTileSource(null);
			// Uses the road imagery style for the Bing source.
			bingTileSource.setStyle(BingMapTileSource.IMAGERYSET_ROAD);	
			mapView.setTileSource(bingTileSource); break;
			}
		}
		// Redraws so the new tiles are requested.
		mapView.invalidate();
	}
	
	//Balloon
	private class CustomInfoWindow extends MarkerInfoWindow {
		public CustomInfoWindow(MapView mapView) {
			// Builds its bubble from the bonuspack_bubble layout.
			super(R.layout.bonuspack_bubble, mapView);
		}
		
		/**
		 * Closes every other open info window before showing this one, so only one bubble is
		 * visible at a time. The bubble is placed CENTER_LEFT at the position with zero offset,
		 * and the offsetX and offsetY arguments are ignored.
		 */
		@Override   
		public void open(Object item, GeoPoint position, int offsetX, int offsetY){
			//By default, close all other info windows:
			closeAllInfoWindowsOn(mMapView); 
			onOpen(item);
			MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, 
					position, MapView.LayoutParams.CENTER_LEFT, 0, 0);
			mMapView.addView(mView, lp);
			mIsVisible = true;
		}
	}

	@Override
	protected void onPause() {
		// The ad view is paused and resumed with the activity's lifecycle.
		madView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		madView.resume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		madView.destroy();
		// Unregisters every listener added in PICK mode, including those that already removed
		// themselves after a fix.
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		for (LocationListener listener : mLocationListeners) {
			locationManager.removeUpdates(listener);
		}
		super.onDestroy();
	}

	
	
}
