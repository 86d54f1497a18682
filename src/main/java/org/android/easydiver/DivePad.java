package org.android.easydiver;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * DivePad Provider definition
 */
public final class DivePad {
    /** The authority for the DivePad provider */
    public static final String AUTHORITY = "org.android.provider.DivePad";

    /**
     * These are the values stored in the gas_type column. The stats query filters on this value,
     * passed as its only argument. Position 0 of the calculator spinner is also treated as air.
     */
    public static final int TYPE_AIR = 0;
    /**
     * For nitrox dives, the mix is given by the oxygen_percent column, not by this code.
     */
    public static final int TYPE_NITROX = 1;

    // This class cannot be instantiated
    private DivePad() {
    }

    /**
     * Dives table contract
     */
    public static final class Dives implements BaseColumns {

        // This class cannot be instantiated
        private Dives() {
        }

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dives");

        /**
         * The content:// style URL for the dive stats
         */
        public static final Uri STATS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/stats");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of dives.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.dive";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single dive.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.dive";

        /**
         * The MIME type of dive stats.
         */
        public static final String STATS_CONTENT_TYPE = "vnd.android.cursor.item/vnd.google.stats";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "divedate DESC";

        /**
         * The site name of the dive
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String SITE_NAME = "sitename";

        /**
         * The location of the dive
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String LOCATION = "location";

        /**
         * Latitude for location
         * <p>Type: REAL</p>
         */
        public static final String LATTITUDE = "lattitude";

        /**
         * Longitude for location
         * <p>Type: REAL</p>
         */
        public static final String LONGITUDE = "longitude";

        /**
         * The start tank pressure of the dive
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String START_PRESSURE = "start";

        /**
         * The end tank pressure of the dive
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String END_PRESSURE = "end";

        /**
         * The buddy of the dive
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String BUDDY = "buddy";

        /**
         * The dive date
         * <P>
         * Type: INTEGER since epoch
         * </P>
         */
        public static final String DIVE_DATE = "divedate";

        /**
         * The start time
         * <P>
         * Type: INTEGER (long from epoch)
         * </P>
         */
        public static final String TIME_START = "timestart";

        /**
         * The max depth
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String MAX_DEPTH = "maxdepth";

        /**
         * The bottom time
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String BOTTOM_TIME = "bottomtime";

        /**
         * The total decompression time
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String DECO_TIME = "decotime";

        /**
         * The gas type of the dive
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String GAS_TYPE = "gas_type";

        /**
         * The oxygen percent of the gas
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String OXYGEN_PERCENT = "oxygen_percent";

        /**
         * The optional note that comes with the dive
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String NOTE = "note";

        /**
         * The timestamp for when the record was created
         * <P>
         * Type: INTEGER (long from epoch)
         * </P>
         */
        public static final String CREATED_DATE = "created";

        /**
         * The timestamp for when the record was last modified.
         * <P>
         * Type: INTEGER (long from epoch)
         * </P>
         */
        public static final String MODIFIED_DATE = "modified";
    }
}
