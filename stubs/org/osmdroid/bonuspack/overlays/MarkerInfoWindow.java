// Stand-in, listed in README.md: no registry reachable here serves this class.
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Stand-in for the osmdroid bonus pack's marker bubble, which no registry here serves: it inflates
 * the layout it is given and fills its views bubble_title, bubble_description and bubble_image
 * from the marker.
 */
public class MarkerInfoWindow {
	protected MapView mMapView;
	protected View mView;
	protected boolean mIsVisible = false;

	public MarkerInfoWindow(int layoutResId, MapView mapView) {
		mMapView = mapView;
		mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, null);
		mView.setTag(this);
	}

	private View find(String name) {
		return mView.findViewById(mView.getResources().getIdentifier(name, "id",
				mView.getContext().getPackageName()));
	}

	public void onOpen(Object item) {
		Marker marker = (Marker) item;
		((TextView) find("bubble_title")).setText(marker.getTitle());
		((TextView) find("bubble_description")).setText(marker.getSnippet());
		ImageView image = (ImageView) find("bubble_image");
		image.setImageDrawable(marker.getImage());
		image.setVisibility(marker.getImage() == null ? View.GONE : View.VISIBLE);
	}

	public void open(Object item, GeoPoint position, int offsetX, int offsetY) {
		close();
		onOpen(item);
		mMapView.addView(mView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY));
		mIsVisible = true;
	}

	public void close() {
		if (mIsVisible) {
			mIsVisible = false;
			((ViewGroup) mView.getParent()).removeView(mView);
		}
	}

	/**
	 * Closes every bubble that is open on the map, whichever marker or clusterer holds it.
	 */
	public static void closeAllInfoWindowsOn(MapView mapView) {
		for (int i = mapView.getChildCount() - 1; i >= 0; i--) {
			Object tag = mapView.getChildAt(i).getTag();
			if (tag instanceof MarkerInfoWindow)
				((MarkerInfoWindow) tag).close();
		}
	}
}
