/*
 * Serves the dives table through three URI shapes: the whole table, one row by numeric id, and a
 * per-gas-type statistics row. The static block registers those shapes in sUriMatcher and fills
 * the projection map when the class loads. Each of query, getType, insert, delete and update first
 * matches the URI and throws IllegalArgumentException for shapes it does not handle. One
 * DatabaseHelper, shared by all calls, creates the table or adds the coordinate columns to an
 * older file. Changes notify the content resolver, and returned cursors are registered to hear
 * those notifications.
 */
package org.android.easydiver;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.android.easydiver.DivePad.Dives;

import java.util.HashMap;

/**
 * Provides DivePad records in a content provider.
 */
public class DivePadProvider extends ContentProvider {

    private static final String TAG = "DivePadProvider";

    private static final String DATABASE_NAME = "dive_pad.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files; version 3 is the first
     * whose schema includes the coordinate columns, as onUpgrade shows.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DIVES_TABLE_NAME = "dives";
    /**
     * Maps each public column name to itself; it is applied only to table and single-row queries,
     * not to stats.
     */
    private static HashMap<String, String> sDivesProjectionMap;

    /**
     * Match codes returned by sUriMatcher and switched on by every public method.
     */
    private static final int DIVES = 1;
    private static final int DIVE_ID = 2;
    private static final int STATS = 3;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Constructing the helper does not open the file; SQLiteOpenHelper opens, creates or
         * upgrades it on the first getReadableDatabase or getWritableDatabase call.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh database gets every column at once, including latitude and longitude, so
            // onUpgrade never runs for it.
            String sql = "CREATE TABLE " + DIVES_TABLE_NAME + " (" + Dives._ID
                    + " INTEGER PRIMARY KEY," + Dives.SITE_NAME + " TEXT," + Dives.LOCATION
                    + " TEXT," + Dives.START_PRESSURE + " INTEGER," + Dives.END_PRESSURE
                    + " INTEGER," + Dives.BUDDY + " TEXT," + Dives.DIVE_DATE + " INTEGER,"
                    + Dives.TIME_START + " INTEGER," + Dives.MAX_DEPTH + " INTEGER,"
                    + Dives.BOTTOM_TIME + " INTEGER," + Dives.DECO_TIME + " INTEGER,"
                    + Dives.GAS_TYPE + " INTEGER," + Dives.OXYGEN_PERCENT + " INTEGER,"
                    + Dives.NOTE + " TEXT," + Dives.CREATED_DATE + " INTEGER,"
                    + Dives.MODIFIED_DATE + " INTEGER," + Dives.LATTITUDE + " REAL,"
                    + Dives.LONGITUDE + " REAL);";
            Log.w(TAG, "Creating database with " + sql);
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which is safe to update");
            // Only files at version 2 or earlier gain the two columns; they are added as REAL with
            // no default, so existing rows read null coordinates.
            if (oldVersion <= 2 && newVersion >= 3) {
                try {
                    db.execSQL("ALTER TABLE " + DIVES_TABLE_NAME +
                            " ADD COLUMN " + Dives.LATTITUDE + " REAL;");
                    db.execSQL("ALTER TABLE " + DIVES_TABLE_NAME +
                            " ADD COLUMN " + Dives.LONGITUDE + " REAL;");
                } catch (Exception e) {
                    // The columns may already exist
                }
            }
        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database is opened lazily by the query and write methods.
        mOpenHelper = new DatabaseHelper (getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        int match = sUriMatcher.match(uri);

        qb.setTables(DIVES_TABLE_NAME);

        SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
        Cursor c;

        switch (match) {
            case DIVES:
                qb.setProjectionMap(sDivesProjectionMap);
                break;

            case DIVE_ID:
                qb.setProjectionMap(sDivesProjectionMap);
                // Segment 1 is the id after "dives"; the # pattern matches only digits, so the
                // spliced value is numeric. appendWhere is ANDed with any caller selection.
                qb.appendWhere(Dives._ID + "=" + uri.getPathSegments().get(1));
                break;

            // If the incoming URI is for stats, runs an aggregate query for one gas type
            case STATS:
                // Aggregates dives for one gas type: the count, the max, min and average of end
                // pressure and max depth, and a sum in milliseconds built from the days, hour and
                // minute fields of bottom time, read as milliseconds since the epoch in UTC.
                // Caller projection, selection and sort order are ignored.
                String query = new StringBuilder()
                        .append("select count(*), ")
                        .append("max(").append(Dives.END_PRESSURE).append("), ")
                        .append("min(").append(Dives.END_PRESSURE).append("), ")
                        .append("max(").append(Dives.MAX_DEPTH).append("), ")
                        .append("min(").append(Dives.MAX_DEPTH).append("), ")
                        .append("avg(").append(Dives.END_PRESSURE).append("), ")
                        .append("avg(").append(Dives.MAX_DEPTH).append("), ")
                        .append("sum(((strftime('%j',").append(Dives.BOTTOM_TIME)
                        .append("/1000, 'unixepoch') - 1) * 60 * 24 + ")
                        .append("strftime('%H',").append(Dives.BOTTOM_TIME)
                        .append("/1000, 'unixepoch') * 60 + ")
                        .append("strftime('%M',").append(Dives.BOTTOM_TIME)
                        .append("/1000, 'unixepoch')) * 60000) ")
                        .append("from ").append(DIVES_TABLE_NAME).append(" where ")
                        .append(Dives.GAS_TYPE).append('=').append("?").toString();
                // selectionArgs supplies the single ? and must hold just the gas type, such as "1"
                // for TYPE_NITROX. A 45-minute bottom time stored as 2700000 gives day 001, hour
                // 00 and minute 45, adding (0 + 0 + 45) * 60000 = 2700000 to the sum.
                c = db.rawQuery(query, selectionArgs);

                // Tells the Cursor what URI to watch,
                // so it knows when its source data changes
                c.setNotificationUri(getContext().getContentResolver(), uri);
                // Returns early, so the sort-order and projection handling below applies only to
                // dive rows.
                return c;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        qb.setTables(DIVES_TABLE_NAME);

        String orderBy;
        // A null or empty sort order falls back to newest dive date first.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = Dives.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // With a null projection, the builder selects every column listed in the projection map.
        c = qb.query(
                db, projection, selection, selectionArgs, null /* no group */,
                null /* no filter */, orderBy);
        // Lets the cursor refresh when insert, update or delete later notify this URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case DIVES:
                return Dives.CONTENT_TYPE;

            case DIVE_ID:
                return Dives.CONTENT_ITEM_TYPE;

            case STATS:
                return Dives.STATS_CONTENT_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (sUriMatcher.match(uri) != DIVES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // Copies the caller's values so the defaults added below do not change their object.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // One timestamp serves both created and modified, so a new row has them equal unless the
        // caller set either one.
        Long now = Long.valueOf(System.currentTimeMillis());

        // Make sure that the fields are all set
        if (values.containsKey(Dives.CREATED_DATE) == false) {
            values.put(Dives.CREATED_DATE, now);
        }

        if (values.containsKey(Dives.MODIFIED_DATE) == false) {
            values.put(Dives.MODIFIED_DATE, now);
        }

        if (values.containsKey(Dives.SITE_NAME) == false) {
            // A row with no site name takes the system's "untitled" string.
            values.put(Dives.SITE_NAME, Resources.getSystem().getString(android.R.string.untitled));
        }

        if (values.containsKey(Dives.NOTE) == false) {
            values.put(Dives.NOTE, "");
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // NOTE is the null-column hack that lets an otherwise empty insert still produce a row;
        // db.insert returns -1 on failure, hence the positive check.
        long rowId = db.insert(DIVES_TABLE_NAME, Dives.NOTE, values);
        if (rowId > 0) {
            Uri diveUri = ContentUris.withAppendedId(Dives.CONTENT_URI, rowId);
            // Notifies on the new row's URI, which is also returned to the caller.
            getContext().getContentResolver().notifyChange(diveUri, null);
            return diveUri;
        }

        // Reached when no positive row id came back.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case DIVES:
                count = db.delete(DIVES_TABLE_NAME, where, whereArgs);
                break;

            case DIVE_ID:
                String diveId = uri.getPathSegments().get(1);
                // The caller's where is parenthesised and ANDed after the id, so an OR inside it
                // stays bound to this one row.
                count = db.delete(DIVES_TABLE_NAME, Dives._ID + "=" + diveId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies on the given URI even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case DIVES:
                count = db.update(DIVES_TABLE_NAME, values, where, whereArgs);
                break;

            case DIVE_ID:
                String diveId = uri.getPathSegments().get(1);
                // Uses the same id-plus-parenthesised-where clause as delete.
                count = db.update(DIVES_TABLE_NAME, values, Dives._ID + "=" + diveId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies on the given URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    static {
        // Because # matches only numeric segments, a path such as dives/abc matches no code and is
        // rejected by every method.
        sUriMatcher.addURI(DivePad.AUTHORITY, "dives", DIVES);
        sUriMatcher.addURI(DivePad.AUTHORITY, "dives/#", DIVE_ID);
        sUriMatcher.addURI(DivePad.AUTHORITY, "stats", STATS);

        sDivesProjectionMap = new HashMap<String, String>();
        // Identity entries for all 18 columns in the CREATE statement, so a null projection
        // returns the full row.
        sDivesProjectionMap.put(Dives._ID, Dives._ID);
        sDivesProjectionMap.put(Dives.SITE_NAME, Dives.SITE_NAME);
        sDivesProjectionMap.put(Dives.LOCATION, Dives.LOCATION);
        sDivesProjectionMap.put(Dives.START_PRESSURE, Dives.START_PRESSURE);
        sDivesProjectionMap.put(Dives.END_PRESSURE, Dives.END_PRESSURE);
        sDivesProjectionMap.put(Dives.BUDDY, Dives.BUDDY);
        sDivesProjectionMap.put(Dives.DIVE_DATE, Dives.DIVE_DATE);
        sDivesProjectionMap.put(Dives.TIME_START, Dives.TIME_START);
        sDivesProjectionMap.put(Dives.MAX_DEPTH, Dives.MAX_DEPTH);
        sDivesProjectionMap.put(Dives.BOTTOM_TIME, Dives.BOTTOM_TIME);
        sDivesProjectionMap.put(Dives.DECO_TIME, Dives.DECO_TIME);
        sDivesProjectionMap.put(Dives.GAS_TYPE, Dives.GAS_TYPE);
        sDivesProjectionMap.put(Dives.OXYGEN_PERCENT, Dives.OXYGEN_PERCENT);
        sDivesProjectionMap.put(Dives.NOTE, Dives.NOTE);
        sDivesProjectionMap.put(Dives.CREATED_DATE, Dives.CREATED_DATE);
        sDivesProjectionMap.put(Dives.MODIFIED_DATE, Dives.MODIFIED_DATE);
        sDivesProjectionMap.put(Dives.LATTITUDE, Dives.LATTITUDE);
        sDivesProjectionMap.put(Dives.LONGITUDE, Dives.LONGITUDE);
    }
}
