// Stand-in, listed in README.md: no registry reachable here serves this class.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the osmdroid bonus pack's clusterer, which no registry here serves: it holds
 * markers, draws those lying within a screen radius of each other as one cluster icon with their
 * count, and draws and taps a marker that stands alone as itself.
 */
public class RadiusMarkerClusterer extends Overlay {
	private static final int RADIUS_PX = 100;
	private final ArrayList<Marker> mItems = new ArrayList<Marker>();
	private final ArrayList<List<Marker>> mClusters = new ArrayList<List<Marker>>();
	private int mClusteredZoom = -1;
	private Bitmap mIcon;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RadiusMarkerClusterer(Context ctx) {
		super(ctx);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(15 * mScale);
	}

	public void setIcon(Bitmap icon) {
		mIcon = icon;
	}

	public void add(Marker marker) {
		mItems.add(marker);
		invalidate();
	}

	public List<Marker> getItems() {
		return mItems;
	}

	/**
	 * The clusters are built again at the next draw.
	 */
	public void invalidate() {
		mClusteredZoom = -1;
	}

	/**
	 * Each marker not yet taken starts a cluster, which takes every later marker within the radius
	 * of it on screen. Clusters depend only on the zoom level, as the screen distances do.
	 */
	private void cluster(MapView mapView) {
		int zoom = mapView.getZoomLevel();
		if (zoom == mClusteredZoom)
			return;
		mClusteredZoom = zoom;
		mClusters.clear();
		ArrayList<Marker> rest = new ArrayList<Marker>(mItems);
		while (!rest.isEmpty()) {
			Point first = mapView.getProjection().toPixels(rest.get(0).getPosition(), null);
			List<Marker> cluster = new ArrayList<Marker>();
			for (Marker m : rest) {
				Point p = mapView.getProjection().toPixels(m.getPosition(), null);
				if (Math.hypot(p.x - first.x, p.y - first.y) <= RADIUS_PX)
					cluster.add(m);
			}
			rest.removeAll(cluster);
			mClusters.add(cluster);
		}
	}

	/**
	 * A lone marker, and every marker when there is no cluster icon, is drawn and tapped as itself.
	 */
	private boolean asMarkers(List<Marker> cluster) {
		return cluster.size() == 1 || mIcon == null;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		cluster(mapView);
		for (List<Marker> cluster : mClusters) {
			if (asMarkers(cluster)) {
				for (Marker m : cluster)
					m.draw(canvas, mapView, shadow);
			} else if (!shadow) {
				Point p = mapView.getProjection().toPixels(cluster.get(0).getPosition(), null);
				canvas.drawBitmap(mIcon, p.x - mIcon.getWidth() / 2, p.y - mIcon.getHeight() / 2, null);
				canvas.drawText(Integer.toString(cluster.size()), p.x,
						p.y - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
			}
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		cluster(mapView);
		for (List<Marker> cluster : mClusters) {
			if (asMarkers(cluster)) {
				for (Marker m : cluster) {
					if (m.onSingleTapConfirmed(e, mapView))
						return true;
				}
			}
		}
		return false;
	}
}
