// Stand-in, listed in README.md: no registry reachable here serves this class.
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.util.GeoPoint;

/**
 * Stand-in for the osmdroid bonus pack's receiver of map taps, which no registry here serves.
 */
public interface MapEventsReceiver {
	boolean singleTapConfirmedHelper(GeoPoint p);

	boolean longPressHelper(GeoPoint p);
}
