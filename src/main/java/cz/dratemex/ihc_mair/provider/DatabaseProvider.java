/*
 * Stores ELAN, device and scene records in a local SQLite database and exposes them through a
 * content provider. Each URI matches a single table name under the authority, and every operation
 * maps that match to its table. Writes notify observers of the URI, and query cursors watch the
 * same URI, so loaders reload after a change. DatabaseHelper creates the three tables, and it
 * drops and recreates all of them when the schema version changes.
 */
package cz.dratemex.ihc_mair.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class DatabaseProvider extends ContentProvider {
    public static final String AUTHORITY = "cz.dratemex.ihc_mair.databaseProvider";
    /**
     * Match codes for the three table URIs; sUriMatcher returns one of them, or NO_MATCH for any
     * other URI, which every switch except bulkInsert's rejects.
     */
    private static final int ELANS = 0;
    private static final int DEVICES = 1;
    private static final int SCENES = 2;
    public static final String TABLE_ELANS = "elan";
    public static final String TABLE_SCENES = "scene";
    public final static String TABLE_DEVICES = "device";
    private DatabaseHelper dbHelper;
    /**
     * Changing this number runs onUpgrade on existing installs, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 17;
    private static final String DATABASE_NAME = "data.db";
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, TABLE_ELANS, ELANS);
        sUriMatcher.addURI(AUTHORITY, TABLE_DEVICES, DEVICES);
        sUriMatcher.addURI(AUTHORITY, TABLE_SCENES, SCENES);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes rows that match selection in the matched table and notifies the table URI, even
        // when no row was removed; a null selection deletes every row.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case ELANS:
                count = db.delete(TABLE_ELANS, selection, selectionArgs);
                break;

            case DEVICES:
                count = db.delete(TABLE_DEVICES, selection, selectionArgs);
                break;

            case SCENES:
                count = db.delete(TABLE_SCENES, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers of the table URI, such as cursors from query, are told to reload.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (sUriMatcher.match(uri)) {
            case ELANS:
                type = "vnd.android.cursor.dir/vnd.dratemex.elan";
                break;

            case DEVICES:
                type = DeviceMeta.CONTENT_TYPE;
                break;

            case SCENES:
                type = "vnd.android.cursor.dir/vnd.dratemex.scene";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    /**
     * Inserts with CONFLICT_REPLACE, so a row that collides on a unique column replaces the old
     * row, for example a scene with the same serverId.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long row;
        Uri newUri;
        Uri contentUri;
        switch (sUriMatcher.match(uri)) {
            case ELANS:
                row = db.insertWithOnConflict(TABLE_ELANS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                contentUri = ElanMeta.CONTENT_URI;
                break;

            case DEVICES:
                row = db.insertWithOnConflict(TABLE_DEVICES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                contentUri = DeviceMeta.CONTENT_URI;
                break;

            case SCENES:
                row = db.insertWithOnConflict(TABLE_SCENES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                contentUri = SceneMeta.CONTENT_URI;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // insertWithOnConflict returns -1 on failure, so only a positive row id produces a URI;
        // callers get null otherwise.
        if (row > 0) {
            // For example, row 5 in the device table gives CONTENT_URI/5, and only that row URI is
            // notified.
            newUri = ContentUris.withAppendedId(contentUri, row);
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case ELANS:
                qb.setTables(TABLE_ELANS);
                break;

            case DEVICES:
                qb.setTables(TABLE_DEVICES);
                break;

            case SCENES:
                qb.setTables(TABLE_SCENES);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = qb.query(
                db,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);

        // Links the cursor to the table URI so that notifyChange from delete, update or bulkInsert
        // reaches its observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table = null;
        switch (sUriMatcher.match(uri)) {
            case ELANS:
                table = TABLE_ELANS;
                break;

            case DEVICES:
                table = TABLE_DEVICES;
                break;

            case SCENES:
                table = TABLE_SCENES;
                break;
        }
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                long newID = db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                // A negative id means the row was not written; the exception ends the loop before
                // setTransactionSuccessful, so endTransaction rolls back.
                if (newID < 0) {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
            }
            db.setTransactionSuccessful();
            // Notifies once for the whole batch instead of once per row.
            getContext().getContentResolver().notifyChange(uri, null);
        } finally {
            db.endTransaction();
        }
        // Returns the array length; this is reached only when every row was inserted.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case ELANS:
                count = db.update(TABLE_ELANS, values, selection, selectionArgs);
                break;

            case DEVICES:
                count = db.update(TABLE_DEVICES, values, selection, selectionArgs);
                break;

            case SCENES:
                count = db.update(TABLE_SCENES, values, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * In the device table, serverId is not unique, so a replace conflict happens only on _id; led
     * holds a DeviceLed ordinal and selected holds 0 or 1.
     */
    private final static String CREATE_DEVICES = "create table if not exists device ("
            + "_id integer primary key, "
            + "serverId text, "
            + "name text, "
            + "deviceType text, "
            + "irProduct text, "
            + "irVendor text, "
            + "irDescription text,"
            + "actions text, "
            + "secondaryActions text, "
            + "elanId integer, "
            + "selected boolean, "
            + "led integer);";

    /**
     * serverId is unique here, so inserting a scene with an existing serverId replaces that scene
     * row.
     */
    private final static String CREATE_SCENES = "create table if not exists scene ("
            + "_id integer primary key, "
            + "serverId text unique, "
            + "name text, "
            + "actions text, "
            + "elanId integer);";

    private final static String CREATE_ELANS = "create table if not exists elan ("
            + "_id integer primary key, "
            + "name text, "
            + "ip text, "
            + "port integer, "
            + "deviceTypes blob, "
            + "configurationChangesCounter integer, "
            + "configurationUrl blob, "
            + "selected boolean, "
            + "mac_address text, "
            + "fw_version text, "
            + "hw_version integer);";


    /**
     * Opens data.db at DATABASE_VERSION and holds the schema steps; onCreate and onUpgrade run
     * inside the helper's own transaction.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_ELANS);
            db.execSQL(CREATE_DEVICES);
            db.execSQL(CREATE_SCENES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every version change, whether up or down, drops all three tables and rebuilds them
            // empty through onCreate.
            db.execSQL("DROP TABLE IF EXISTS elan");
            db.execSQL("DROP TABLE IF EXISTS device");
            db.execSQL("DROP TABLE IF EXISTS scene");
            onCreate(db);
        }

    }
}
