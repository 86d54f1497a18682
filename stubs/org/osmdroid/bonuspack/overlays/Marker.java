// Stand-in, listed in README.md: no registry reachable here serves this class.
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Stand-in for the osmdroid bonus pack's marker, which no registry here serves: an overlay that
 * draws its icon at its position, placed by its anchor, and opens its info window when tapped.
 */
public class Marker extends Overlay {
	public static final float ANCHOR_CENTER = 0.5f;
	public static final float ANCHOR_BOTTOM = 1.0f;

	private GeoPoint mPosition;
	private Drawable mIcon;
	private Drawable mImage;
	private String mTitle;
	private String mSnippet;
	private float mAnchorU = ANCHOR_CENTER;
	private float mAnchorV = ANCHOR_CENTER;
	private boolean mFlat;
	private MarkerInfoWindow mInfoWindow;

	public Marker(MapView mapView) {
		super(mapView.getContext());
	}

	public void setPosition(GeoPoint position) {
		mPosition = position;
	}

	public GeoPoint getPosition() {
		return mPosition;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setImage(Drawable image) {
		mImage = image;
	}

	public Drawable getImage() {
		return mImage;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setAnchor(float anchorU, float anchorV) {
		mAnchorU = anchorU;
		mAnchorV = anchorV;
	}

	/**
	 * The map here is never rotated, so a flat icon looks the same as a standing one.
	 */
	public void setFlat(boolean flat) {
		mFlat = flat;
	}

	public void setInfoWindow(MarkerInfoWindow infoWindow) {
		mInfoWindow = infoWindow;
	}

	public MarkerInfoWindow getInfoWindow() {
		return mInfoWindow;
	}

	/**
	 * The icon's screen rectangle, placed so that the anchor point lies on the position.
	 */
	private Rect bounds(MapView mapView) {
		Point p = mapView.getProjection().toPixels(mPosition, null);
		int w = mIcon.getIntrinsicWidth();
		int h = mIcon.getIntrinsicHeight();
		int left = p.x - (int) (w * mAnchorU);
		int top = p.y - (int) (h * mAnchorV);
		return new Rect(left, top, left + w, top + h);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mIcon == null || mPosition == null)
			return;
		mIcon.setBounds(bounds(mapView));
		mIcon.draw(canvas);
	}

	/**
	 * A tap on the icon opens the info window just above the anchor.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		if (mIcon == null || mPosition == null || !bounds(mapView).contains((int) e.getX(), (int) e.getY()))
			return false;
		if (mInfoWindow != null)
			mInfoWindow.open(this, mPosition, 0, -(int) (mIcon.getIntrinsicHeight() * mAnchorV));
		return true;
	}
}
