package org.android.easydiver;

import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

/**
 * The map of map_layout. A bounding box set before the view has a size is shown once the view is
 * laid out.
 */
public class MyMapView extends MapView {
	private BoundingBoxE6 mBoundingBox = null;

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBoundingBox(BoundingBoxE6 boundingBox) {
		if (getWidth() > 0 && getHeight() > 0) {
			zoomToBoundingBox(boundingBox);
		} else {
			mBoundingBox = boundingBox;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mBoundingBox != null && r > l && b > t) {
			BoundingBoxE6 boundingBox = mBoundingBox;
			mBoundingBox = null;
			zoomToBoundingBox(boundingBox);
		}
	}
}
