// Stand-in, listed in README.md: no registry reachable here serves this class.
package org.osmdroid.tileprovider.tilesource.bing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.QuadTreeTileSource;

/**
 * Stand-in for osmdroid's Bing tile source (osmdroid-third-party), which no registry here serves:
 * a quadtree tile source whose tile addresses carry the imagery set and the key read from the
 * BING_KEY meta-data. No tile server is reached from here.
 */
public class BingMapTileSource extends QuadTreeTileSource {
	public static final String IMAGERYSET_ROAD = "Road";
	private static final String BASE_URL = "http://ecn.t0.tiles.virtualearth.net/tiles/";
	private static String sBingKey = "";
	private String mStyle = IMAGERYSET_ROAD;

	public BingMapTileSource(String aLanguage) {
		super("Bing", ResourceProxy.string.bing, 1, 19, 256, ".jpeg", new String[] { BASE_URL });
	}

	public static void retrieveBingKey(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			sBingKey = (ai.metaData == null) ? "" : ai.metaData.getString("BING_KEY", "");
		} catch (PackageManager.NameNotFoundException e) {
			sBingKey = "";
		}
	}

	public void setStyle(String style) {
		mStyle = style;
	}

	@Override
	public String getTileURLString(MapTile tile) {
		return getBaseUrl() + mStyle.toLowerCase().charAt(0) + quadTree(tile) + ".jpeg?key=" + sBingKey;
	}
}
