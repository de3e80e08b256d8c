/*
 * Maps Device objects and device JSON from the server to rows of the provider's device table and
 * back, through the app's content resolver. Reads go through query with an elanId or _id filter,
 * and make turns a cursor row into a Device. Writes either insert a full row or update single
 * columns by _id. Each device belongs to an ELAN through elanId, and the selected column marks one
 * current device that getSelectedForElan and updateSelected read and write. The led column stores
 * a DeviceLed ordinal, derived from the first action's "ir LED" value on insert.
 */
package cz.dratemex.ihc_mair.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMeta implements BaseColumns {
    public static final String NAME = "name";
    /**
     * Points at the DEVICES match in DatabaseProvider; any path added after it would not match.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/" + DatabaseProvider.TABLE_DEVICES);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dratemex.device";

    private static final String DEVICE_TYPE = "deviceType";
    private static final String SERVER_ID = "serverId";
    private static final String LED = "led";
    private static final String ACTIONS = "actions";
    private static final String SECONDARY_ACTIONS = "secondaryActions";
    private final static String IR_PRODUCT = "irProduct";
    private final static String IR_VENDOR = "irVendor";
    private final static String IR_DESCRIPTION = "irDescription";
    private static final String SELECTED = "selected";
    private static final String ELAN_ID = "elanId";

    /**
     * The loader's cursor is watched through the provider's notification URI, so it reloads after
     * any write to the device table.
     */
    public static Loader<Cursor> getLoader(Context context, long mElanId) {
        return new CursorLoader(context, CONTENT_URI, null, ELAN_ID +
                "=" + mElanId, null, "name ASC");
    }

    public static Device getDevice(long deviceId) {
        // Returns null when no row has this _id; the cursor is closed in finally on both paths.
        Cursor cursor = Application.getResolver().query(DeviceMeta.CONTENT_URI, null, _ID + "=" + deviceId, null, null);

        try {
            if (!cursor.moveToFirst())
                return null;
            return DeviceMeta.make(cursor);

        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the ELAN's device whose selected flag is set. If no device is flagged, it returns
     * the first row in cursor order, and it returns null when the ELAN has no devices.
     */
    public static Device getSelectedForElan(Elan elan) {
        if (elan == null)
            return null;
        Cursor cursor = Application.getResolver().query(DeviceMeta.CONTENT_URI, null, DeviceMeta.ELAN_ID + "=?", new String[]{String.valueOf(elan._id)}, null);
        Device device = null;
        try {
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(cursor.getColumnIndex(DeviceMeta.SELECTED)) > 0)
                        return make(cursor);
                    // Fall back to the first device when none is selected
                    if (cursor.getPosition() == 0)
                        device = make(cursor);
                }
                while (cursor.moveToNext());

            }

        } finally {
            cursor.close();
        }
        return device;
    }

    public static int getCount(long elanId) {
        // The provider passes the projection through to SQLite, so count(*) comes back as a single
        // row whose column 0 holds the number of devices for this ELAN.
        Cursor cursor = Application.getResolver().query(DeviceMeta.CONTENT_URI, new String[]{"count(*) AS count"}, ELAN_ID + "=" + elanId, null, null);

        try {
            if (!cursor.moveToFirst())
                return 0;
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * The cursor must already sit on a row, and it needs every column read here, so a projection
     * that leaves one out makes getColumnIndex return -1.
     */
    public static Device make(Cursor cursor) {
        Device device = new Device();
        device.name = cursor.getString(cursor.getColumnIndex(NAME));
        device.irDescription = cursor.getString(cursor.getColumnIndex(IR_DESCRIPTION));
        device.irProduct = cursor.getString(cursor.getColumnIndex(IR_PRODUCT));
        device.irVendor = cursor.getString(cursor.getColumnIndex(IR_VENDOR));
        device.serverId = cursor.getString(cursor.getColumnIndex(SERVER_ID));

        device.deviceType = Device.DeviceType.getType(cursor.getString(cursor.getColumnIndex(DEVICE_TYPE)));
        device.elanId = cursor.getLong(cursor.getColumnIndex(ELAN_ID));
        // The stored integer is used as an index into DeviceLed.values(), matching the ordinal
        // that insert, updateLed and insertDevice write.
        device.deviceLed = Device.DeviceLed.values()[cursor.getInt(cursor.getColumnIndex(LED))];
        device._id = cursor.getLong(cursor.getColumnIndex(_ID));
        // When the actions JSON cannot be parsed, the exception is ignored and primaryActions
        // keeps its default value on the new Device; the same applies to secondaryActions below.
        try {
            device.primaryActions = Device.PrimaryAction.makePrimaryActions(cursor.getString(cursor.getColumnIndex(ACTIONS)));
        } catch (JSONException ignore) {
        }
        try {
            device.secondaryActions = Device.SecondaryAction.makeSecondaryActions(cursor.getString(cursor.getColumnIndex(SECONDARY_ACTIONS)));
        } catch (JSONException ignore) {
        }

        return device;
    }

    /**
     * Requires "id", a "device info" object with "type", "actions info" and "secondary actions"; a
     * missing one throws JSONException before anything is written. "label" is optional.
     */
    public static void insert(JSONObject result, long elanId) throws JSONException {
        Log.e(null, result.toString());
        ContentValues contentValues = new ContentValues();
        contentValues.put(SERVER_ID, result.getString("id"));
        JSONObject tmp = result.getJSONObject("device info");
        if (tmp.has("label"))
            contentValues.put(NAME, tmp.getString("label"));
        contentValues.put(DEVICE_TYPE, tmp.getString("type"));
        // getJSONObject throws when "IR product info" is absent, and the catch lets the insert go
        // on without the three IR columns.
        try {
            tmp = result.getJSONObject("IR product info");
            if (tmp != null && tmp.length() > 0) {
                contentValues.put(IR_PRODUCT, tmp.getString("product"));
                contentValues.put(IR_VENDOR, tmp.getString("vendor"));
                contentValues.put(IR_DESCRIPTION, tmp.getString("description"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        contentValues.put(ACTIONS, result.getString("actions info"));
        contentValues.put(SECONDARY_ACTIONS, result.getString("secondary actions"));
        contentValues.put(ELAN_ID, elanId);
        // The LED comes from the actions object, for example {"on":{"ir LED":2}} gives
        // values()[2].
        contentValues.put(LED, findDeviceLed(result.getJSONObject("actions info")).ordinal());
        Application.getResolver().insert(CONTENT_URI, contentValues);
    }

    /**
     * Deletes every device of one ELAN.
     */
    public static void delete(long elanId) {
        Application.getResolver().delete(DeviceMeta.CONTENT_URI, DeviceMeta.ELAN_ID + "=" + elanId, null);
    }

    /**
     * Removes one device by its server id within an ELAN; the id is bound as an argument.
     */
    public static void delete(String deviceId, long elanId) {
        Application.getResolver().delete(DeviceMeta.CONTENT_URI, DeviceMeta.ELAN_ID + "=" + elanId +
                " AND " + DeviceMeta.SERVER_ID + "=?", new String[]{deviceId});
    }

    public static void updateLed(Device.DeviceLed led, long deviceId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(LED, led.ordinal());
        Application.getResolver().update(DeviceMeta.CONTENT_URI, contentValues, _ID + "=?", new String[]{String.valueOf(deviceId)});
    }

    /**
     * Rewrites both action columns from the device's lists; if either serialization throws,
     * nothing is written.
     */
    public static void updateActionsLed(Device device) {
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put(ACTIONS, Utils.makeDevicePrimaryAction(device.primaryActions).toString());
            contentValues.put(SECONDARY_ACTIONS, Utils.makeDeviceSecondaryAction(device.secondaryActions).toString());
            Application.getResolver().update(DeviceMeta.CONTENT_URI, contentValues, DeviceMeta._ID + "=?", new String[]{String.valueOf(device._id)});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the flag on every selected device in the table, across all ELANs, and then sets it on
     * deviceId. This leaves at most one selected row; the two updates run separately, each with
     * its own notification.
     */
    public static void updateSelected(long deviceId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(SELECTED, false);
        Application.getResolver().update(DeviceMeta.CONTENT_URI, contentValues, SELECTED + "=1", null);
        contentValues.put(SELECTED, true);
        Application.getResolver().update(DeviceMeta.CONTENT_URI, contentValues, DeviceMeta._ID + "=?", new String[]{String.valueOf(deviceId)});
    }

    /**
     * Selects the ELAN's first device by name. It does nothing when the ELAN has no devices.
     */
    public static void addNewSelectedDeviceForElan(Elan elan) {
        Cursor cursor = Application.getResolver().query(DeviceMeta.CONTENT_URI,
                new String[]{_ID},
                DeviceMeta.ELAN_ID + "=?", new String[]{String.valueOf(elan._id)}, "NAME ASC");
        try {
            if (cursor.moveToFirst()) {
                updateSelected(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads "ir LED" from the first name that names() returns; only values 1 to 3 map to a LED,
     * and anything else, or an empty object, gives none.
     */
    private static Device.DeviceLed findDeviceLed(JSONObject actionsInfo) throws JSONException {
        Device.DeviceLed result = Device.DeviceLed.none;
        if (actionsInfo.length() == 0)
            return result;
        String firstActionName = actionsInfo.names().getString(0);
        // Throws JSONException when the first action has no integer "ir LED", which makes insert
        // fail before writing.
        int ledId = actionsInfo.getJSONObject(firstActionName).getInt("ir LED");
        if (ledId > 0 && ledId < 4) {
            result = Device.DeviceLed.values()[ledId];
        }
        return result;
    }

    /**
     * saveActions and the three methods below each update one column of the row with this _id; a
     * nonexistent id changes no rows.
     */
    public static void saveActions(String actions, long deviceId) {
        ContentValues values = new ContentValues();
        values.put(ACTIONS, actions);
        Application.getResolver().update(DeviceMeta.CONTENT_URI, values, _ID + "=" + deviceId, null);
    }

    public static void saveSecondaryActions(String actions, long deviceId) {
        ContentValues values = new ContentValues();
        values.put(SECONDARY_ACTIONS, actions);
        Application.getResolver().update(DeviceMeta.CONTENT_URI, values, _ID + "=" + deviceId, null);
    }

    public static void saveName(String name, long deviceId) {
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        Application.getResolver().update(DeviceMeta.CONTENT_URI, values, _ID + "=" + deviceId, null);
    }

    public static void saveType(Device.DeviceType type, long deviceId) {
        ContentValues values = new ContentValues();
        values.put(DEVICE_TYPE, type.toString());
        Application.getResolver().update(DeviceMeta.CONTENT_URI, values, _ID + "=" + deviceId, null);
    }

    /**
     * Returns the new row id parsed from the provider's URI, or -1 when insert returned null
     * because the row was not written.
     */
    public static long insertDevice(Device device) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DeviceMeta.SERVER_ID, device.serverId);
        contentValues.put(DeviceMeta.NAME, device.name);
        contentValues.put(DeviceMeta.DEVICE_TYPE, device.deviceType.toString());
        contentValues.put(DeviceMeta.IR_PRODUCT, device.irProduct);
        contentValues.put(DeviceMeta.IR_VENDOR, device.irVendor);
        contentValues.put(DeviceMeta.IR_DESCRIPTION, device.irDescription);
        contentValues.put(DeviceMeta.ACTIONS, Utils.makeDevicePrimaryAction(device.primaryActions).toString());
        contentValues.put(DeviceMeta.SECONDARY_ACTIONS, Utils.makeDeviceSecondaryAction(device.secondaryActions).toString());
        contentValues.put(DeviceMeta.ELAN_ID, device.elanId);
        contentValues.put(DeviceMeta.LED, device.deviceLed.ordinal());
        Uri uri = Application.getResolver().insert(DeviceMeta.CONTENT_URI, contentValues);
        return uri != null ? ContentUris.parseId(uri) : -1;
    }

    /**
     * Overwrites only the three IR columns of the row matching device._id.
     */
    public static void saveProductInfo(Device device) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(IR_PRODUCT, device.irProduct);
        contentValues.put(IR_VENDOR, device.irVendor);
        contentValues.put(IR_DESCRIPTION, device.irDescription);
        Application.getResolver().update(DeviceMeta.CONTENT_URI, contentValues, DeviceMeta._ID + "=" + device._id, null);
    }
}
