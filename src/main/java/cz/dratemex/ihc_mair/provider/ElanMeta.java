/*
 * Maps Elan model objects to rows of the elan table behind the app's content provider, and back
 * again. Writes go through the shared resolver from Application: insert either adds a row or
 * overwrites the row with a non-negative _id, and make rebuilds an Elan from a cursor row. Device
 * types and the configuration object are stored as Java-serialized blobs, written by makeBlob and
 * read back by dataFromBlob. Other helpers keep a single selected row and look up rows by MAC
 * address, IP and port. Deleting an elan also deletes the device and scene rows that carry the
 * same elan id.
 */
package cz.dratemex.ihc_mair.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.model.Elan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ElanMeta implements BaseColumns {

    /**
     * Provider URI for the whole table; single rows are picked with selection strings, not with
     * ids appended to the URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://cz.dratemex.ihc_mair.databaseProvider/elan");

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dratemex.elan";
    /**
     * Column names of the elan table; only NAME is public, so other classes reach the rest through
     * the helpers here.
     */
    private static final String IP = "ip";
    private static final String PORT = "port";
    private static final String DEVICE_TYPES = "deviceTypes";
    public static final String NAME = "name";
    private static final String CONFIGURATION_CHANGES_COUNTER = "configurationChangesCounter";
    private static final String CONFIGURATION_URL = "configurationUrl";
    private static final String MAC_ADDRESS = "mac_address";
    private static final String FW_VERSION = "fw_version";
    private static final String HW_VERSION = "hw_version";
    private static final String SELECTED = "selected";

    /**
     * Reads each column by name, so column order does not matter, but every listed column must be
     * in the projection; getLoader and getElan query with a null projection, which returns them
     * all.
     */
    public static Elan make(Cursor c){
        Elan elan = new Elan();

        elan.ip = c.getString(c.getColumnIndex(IP));
        elan.port = c.getInt(c.getColumnIndex(PORT));
        elan.configurationChangesCounter = c.getInt(c.getColumnIndex(CONFIGURATION_CHANGES_COUNTER));
        // The blob holds a serialized String array written by insert through makeBlob;
        // dataFromBlob turns a null blob into a null array.
        elan.deviceTypes = (String[])dataFromBlob(c.getBlob(c.getColumnIndex(DEVICE_TYPES)));
        elan.name = c.getString(c.getColumnIndex(NAME));
        elan._id = c.getLong(c.getColumnIndex(_ID));
        elan.configuration = (Elan.ElanConfigurationUrl) dataFromBlob(c.getBlob(c.getColumnIndex(CONFIGURATION_URL)));
        elan.fwVersion = c.getString(c.getColumnIndex(FW_VERSION));
        elan.macAddress = c.getString(c.getColumnIndex(MAC_ADDRESS));
        elan.hwVersion = c.getInt(c.getColumnIndex(HW_VERSION));

        return elan;
    }

    /**
     * Add Elan to database
     *
     * @param elan
     */
    public static long insert(Elan elan) {
        // Stays -1 when the provider insert returns no URI.
        long _id = -1;
        ContentValues values = new ContentValues();
        values.put(NAME, elan.name);
        values.put(IP, elan.ip);
        values.put(PORT, elan.port);
        values.put(DEVICE_TYPES, makeBlob(elan.deviceTypes));
        values.put(CONFIGURATION_CHANGES_COUNTER, elan.configurationChangesCounter);
        values.put(CONFIGURATION_URL, makeBlob(elan.configuration));
        values.put(MAC_ADDRESS, elan.macAddress);
        values.put(FW_VERSION, elan.fwVersion);
        values.put(HW_VERSION, elan.hwVersion);
        // A negative _id marks an Elan not yet stored; otherwise every field of the existing row
        // is overwritten.
        if (elan._id < 0) {
            Uri uri = Application.getResolver().insert(CONTENT_URI, values);
            // The new row id is the second path segment of the returned URI, e.g. a URI ending in
            // elan/42 has segments "elan" and "42", giving 42.
            _id = uri == null ? -1 : Long.valueOf(uri.getPathSegments().get(1));

        } else {
            Application.getResolver().update(CONTENT_URI, values, _ID + "=" + elan._id, null);
            _id = elan._id;
        }
        return _id;
    }

    /**
     * Remove elan from database
     * Also removes all associated devices and scenes
     *
     * @param _id
     */
    public static void delete(long _id) {
        // Device and scene rows refer to the elan by this id, so the same value removes them after
        // the elan row is gone.
        Application.getResolver().delete(CONTENT_URI, _ID + "=" + _id, null);
        DeviceMeta.delete(_id);
        SceneMeta.delete(_id);
    }

    /**
     * Serializes the object with Java object streams; a null argument is written as a null
     * reference and read back as null. If writing throws, the stack trace is printed and the bytes
     * written so far are returned.
     */
    public static byte[] makeBlob(Object o) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            oos.flush();
            oos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return baos.toByteArray();
    }

    /**
     * Inverse of makeBlob; returns null for null input or when reading fails, so callers that cast
     * the result get null rather than an exception.
     */
    public static Object dataFromBlob(byte[] bytes) {
        Object result = null;
        if (bytes == null) {
            return result;
        }
        ObjectInputStream ois;
        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            result = ois.readObject();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }

        return result;
    }

    /**
     * Method creates loader that loades all {@link cz.dratemex.ihc_mair.model.Elan} saved in the database
     *
     * @param context
     * @return
     */
    public static CursorLoader getLoader(Context context) {
        // With null projection and selection, the loader reads every column of every elan, ordered
        // by name.
        return new CursorLoader(context, CONTENT_URI, null, null, null, NAME + " ASC");
    }

    /**
     * Keeps at most one row selected: every row now marked selected is cleared first, and only
     * then is the row with the given id marked.
     */
    public static void updateSelected(long _id) {
        ContentValues values = new ContentValues();
        values.put(SELECTED, false);
        Application.getResolver().update(CONTENT_URI, values, SELECTED + "=" + 1, null);
        // Putting the same key again replaces false inside the same ContentValues, so the second
        // update writes selected = true and nothing else.
        values.put(SELECTED, true);
        Application.getResolver().update(CONTENT_URI, values, _ID + "=" + _id, null);
    }

    public static void updateFwVersion(long elanId, String fwVersion) {
        ContentValues values = new ContentValues();
        values.put(FW_VERSION, fwVersion);
        Application.getResolver().update(CONTENT_URI, values, _ID + "=" + elanId, null);
    }

    /**
     * Returns the id of the first row whose selected flag is non-zero. With none selected it falls
     * back to the first row's id, and with no rows it returns -1.
     */
    public static long getSelected() {
        long elanId = -1;
        Cursor cursor = Application.getResolver().query(CONTENT_URI, new String[]{_ID, SELECTED}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(1)>0){
                        elanId = cursor.getLong(0);
                        break;
                    }else if (cursor.getPosition()==0){
                        elanId = cursor.getLong(0);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return elanId;
    }

    public static void updateLabel(String label, long _id){
        ContentValues values = new ContentValues();
        values.put(NAME, label);
        Application.getResolver().update(CONTENT_URI, values, _ID + "=" + _id, null);
    }

    public static Elan getElan(long elanId){
        Elan elan = null;
        // Returns null when no row has this id.
        Cursor cursor = Application.getResolver().query(CONTENT_URI, null, _ID + "=" + elanId, null, null);
        try {
            if (cursor.moveToFirst()){
                elan = make(cursor);
            }
        } finally {
            cursor.close();
        }
        return elan;
    }

    /**
     * Matches a found Elan against stored rows. The same MAC, IP and port give saved; the same MAC
     * and port with a different IP give updated; anything else gives newest. For saved and
     * updated, the stored id and name are copied into the result.
     */
    public static Elan.SearchData getElanState(Elan elan) {
        Cursor cursor = Application.getResolver().query(CONTENT_URI, new String[]{_ID, NAME},
                MAC_ADDRESS + "=? AND " + IP + "=? AND " + PORT + "=?",
                new String[]{elan.macAddress, elan.ip, String.valueOf(elan.port)},
                null);
        Elan.SearchData data = new Elan.SearchData();
        try {
            if (cursor.moveToFirst()) {
                data.setState(Elan.ElanState.saved);
                data.setId(cursor.getLong(0));
                data.setName(cursor.getString(1));
                // Returning inside try still runs the finally block, so the cursor is closed.
                return data;
            }
        } finally {
            cursor.close();
        }
        cursor = Application.getResolver().query(CONTENT_URI, new String[]{_ID, NAME},
                MAC_ADDRESS + "=? AND " + IP + "!=? AND " + PORT + "=?",
                new String[]{elan.macAddress, elan.ip, String.valueOf(elan.port)},
                null);
        try {
            if (cursor.moveToFirst()) {
                data.setState(Elan.ElanState.updated);
                data.setId(cursor.getLong(0));
                data.setName(cursor.getString(1));
                return data;
            }
        } finally {
            cursor.close();
        }
        data.setState(Elan.ElanState.newest);
        return data;
    }

    /**
     * Uses the same match as the first query of getElanState and returns the row id, or -1 when
     * there is no such row.
     */
    public static long exists(Elan e) {
        Cursor cursor = Application.getResolver().query(ElanMeta.CONTENT_URI, new String[]{ElanMeta._ID},
                ElanMeta.MAC_ADDRESS + "=? AND " + ElanMeta.IP + "=? AND " + ElanMeta.PORT + "=?",
                new String[]{e.macAddress, e.ip, String.valueOf(e.port)},
                null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return -1;
    }
}
