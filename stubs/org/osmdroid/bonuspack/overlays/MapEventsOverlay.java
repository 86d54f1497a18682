// Stand-in, listed in README.md: no registry reachable here serves this class.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Stand-in for the osmdroid bonus pack's events overlay, which no registry here serves: it draws
 * nothing and hands a single tap or a long press, turned into a GeoPoint through the map's
 * projection, to its receiver.
 */
public class MapEventsOverlay extends Overlay {
	private final MapEventsReceiver mReceiver;

	public MapEventsOverlay(Context ctx, MapEventsReceiver receiver) {
		super(ctx);
		mReceiver = receiver;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	private GeoPoint toGeoPoint(MotionEvent e, MapView mapView) {
		return (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		return mReceiver.singleTapConfirmedHelper(toGeoPoint(e, mapView));
	}

	@Override
	public boolean onLongPress(MotionEvent e, MapView mapView) {
		return mReceiver.longPressHelper(toGeoPoint(e, mapView));
	}
}
