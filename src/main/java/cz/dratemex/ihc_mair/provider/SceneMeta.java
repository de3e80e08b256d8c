/*
 * Stores scenes received as JSON in the scene table, each tied to an elan id, and rebuilds Scene
 * objects from cursor rows. The actions of a scene are kept as raw JSON array text and are parsed
 * only when make reads a row. Scenes can be deleted for a whole elan at once, or one at a time by
 * server id within an elan.
 */
package cz.dratemex.ihc_mair.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.model.Scene;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneMeta implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://cz.dratemex.ihc_mair.databaseProvider/scene");
    public static String SERVER_ID = "serverId";
    public static String NAME = "name";
    public static String ACTIONS = "actions";
    public static String ELAN_ID = "elanId";

    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dratemex.scene";

    /**
     * Loads only the scenes of the given elan, sorted by name.
     */
    public static Loader<Cursor> getLoader(Context context, long mElanId) {
        return new CursorLoader(context, CONTENT_URI, null, ELAN_ID + "=" + mElanId, null, NAME + " ASC");
    }

    /**
     * Needs the keys actions, label and id; a missing key throws JSONException before anything is
     * inserted.
     */
    public static void insert(JSONObject jsonObject, long elanId) throws JSONException {
        ContentValues values = new ContentValues();
        values.put(ACTIONS, jsonObject.getString("actions"));
        values.put(NAME, jsonObject.getString("label"));
        values.put(SERVER_ID, jsonObject.getString("id"));
        values.put(ELAN_ID, elanId);
        Application.getResolver().insert(CONTENT_URI, values);
    }

    public static Scene make(Cursor c) {
        Scene scene = new Scene();
        scene.name = c.getString(c.getColumnIndex(NAME));
        scene.id = c.getString(c.getColumnIndex(SERVER_ID));
        scene.elanId = c.getLong(c.getColumnIndex(ELAN_ID));
        scene._id = c.getLong(c.getColumnIndex(_ID));
        try {
            // If the action text cannot be parsed, scene.actions stays unset, the trace is printed
            // and the scene is still returned.
            scene.actions = makeSceneActions(c.getString(c.getColumnIndex(ACTIONS)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return scene;
    }

    /**
     * Each array element must be an object whose first key is a device id, mapping to an object
     * whose first key is the action id; a null action value becomes -1. For example,
     * [{"d1":{"on":null}}] yields one action (d1, on, -1). Only the first key of each object is
     * read.
     */
    private static ArrayList<Scene.SceneAction> makeSceneActions(String string) throws JSONException {
        ArrayList<Scene.SceneAction> result = new ArrayList<>();
        JSONArray actions = new JSONArray(string);
        JSONObject tmp;
        JSONObject actionTmp;
        String deviceId;
        String actionId;
        int actionValue;
        Scene.SceneAction action;
        int length = actions.length();
        for (int i = 0; i < length; i++) {
            tmp = actions.getJSONObject(i);
            deviceId = tmp.keys().next();
            actionTmp = tmp.getJSONObject(deviceId);
            actionId = actionTmp.keys().next();
            actionValue = actionTmp.isNull(actionId) ? -1 : actionTmp.getInt(actionId);
            action = new Scene.SceneAction(deviceId, actionId, actionValue);
            result.add(action);
        }
        return result;
    }

    /**
     * Removes every scene of the elan; ElanMeta.delete calls this after removing the elan row.
     */
    public static void delete(long elanId) {
        Application.getResolver().delete(CONTENT_URI, ELAN_ID + "=" + elanId, null);
    }

    /**
     * The server id is bound as a selection argument, while the elan id is a long joined into the
     * selection text.
     */
    public static void delete(String sceneId, long elanId) {
        Application.getResolver().delete(CONTENT_URI, ELAN_ID + "=" + elanId + " AND " +
                SERVER_ID + "=?", new String[]{sceneId});
    }
}
