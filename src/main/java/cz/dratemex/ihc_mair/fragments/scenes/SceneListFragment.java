/*
 * Shows the scenes of the host's elan from a SceneMeta cursor loader, and behaves differently
 * depending on whether the host is a SettingsActivity. In the settings it shows an add menu, a tap
 * opens the scene detail, and a long press deletes the scene. Anywhere else a tap sends a PUT for
 * that scene to the elan's scenes URL. The host must implement ElanInterface.SceneInterface and
 * have an elan set before the loader is created. A new scene is only named here and handed to the
 * host through setScene; this fragment neither stores it nor sends it.
 */
package cz.dratemex.ihc_mair.fragments.scenes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.model.Scene;
import cz.dratemex.ihc_mair.network.NetworkUtils;
import cz.dratemex.ihc_mair.provider.SceneMeta;

import org.json.JSONObject;

/**
 * Lists the scenes of the host's elan. In the settings a scene can be added, opened for editing
 * and deleted with a long press; elsewhere a tap runs the scene on the elan.
 */
public class SceneListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ElanInterface.SceneInterface mInterface;
    private CursorAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host does not implement SceneInterface.
        mInterface = (ElanInterface.SceneInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The add menu exists only in the settings.
        setHasOptionsMenu(isSettings());
    }

    private boolean isSettings() {
        // This is checked against the current activity on each call, not cached.
        return getActivity() instanceof SettingsActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup, container, false);
        // The adapter starts with no cursor, and the loader supplies each one through swapCursor.
        mAdapter = new CursorAdapter(getActivity(), null, false) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.item_menu_device_picker, parent, false);
            }

            @Override
            public void bindView(View row, Context context, Cursor cursor) {
                Scene scene = SceneMeta.make(cursor);
                TextView text = (TextView) row.findViewById(android.R.id.text1);
                text.setText(scene.name);
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_scene, 0, 0, 0);
                // The tag carries the scene to the click handlers, and it is reset on each bind
                // because rows are recycled.
                row.setTag(scene);
            }
        };
        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setEmptyView(view.findViewById(android.R.id.empty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        if (isSettings()) {
            // Deleting is offered only in the settings. Elsewhere long presses are not handled.
            list.setOnItemLongClickListener(this);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter already exists from onCreateView, so onLoadFinished can swap cursors into
        // it.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.secondary_action_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.setupAdd) {
            addScene();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addScene() {
        // The field is made for each dialog, and the OK listener reads it when pressed.
        final EditText input = new EditText(getActivity());
        new AlertDialog.Builder(getActivity()).setTitle(R.string.scene_name_dialog_title).setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty name only shows a toast. The positive button still closes the
                        // dialog, so the user must open it again with add.
                        if (TextUtils.isEmpty(input.getText())) {
                            Toast.makeText(getActivity(), R.string.scene_name_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Only the name and the current elan's _id are set here. No id is
                        // assigned.
                        Scene scene = new Scene();
                        scene.name = input.getText().toString();
                        scene.elanId = mInterface.getElan()._id;
                        showScene(scene);
                    }
                }).show();
    }

    private void showScene(Scene scene) {
        // setScene comes first so the detail screen can read the scene from the host when it
        // opens.
        mInterface.setScene(scene);
        ((SettingsActivity) getActivity()).showSceneDetail();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Scene scene = (Scene) view.getTag();
        if (isSettings()) {
            showScene(scene);
        } else {
            // Outside the settings the PUT has no success listener, so only a failure gives
            // feedback.
            sendRequest(Request.Method.PUT, scene, null);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Scene scene = (Scene) view.getTag();
        // The local row is removed only after the elan answers, so a failed DELETE leaves the
        // scene listed.
        sendRequest(Request.Method.DELETE, scene, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                SceneMeta.delete(scene.id, scene.elanId);
            }
        });
        // Returning true consumes the long press so it does not also count as a tap.
        return true;
    }

    /**
     * Runs (PUT) or deletes (DELETE) the scene on the elan; a failure shows a toast.
     */
    private void sendRequest(int method, Scene scene, Response.Listener<JSONObject> listener) {
        // The URL is the scenes URL, a slash and the scene id. For example, a scenes URL "S" and
        // scene id 5 give "S/5".
        Elan elan = mInterface.getElan();
        // Both methods send an empty JSON object as the body. Which scene is meant travels only in
        // the URL.
        NetworkUtils.INSTANCE.makeRequest(method, new JSONObject(), elan.configuration.scenesUrl + "/" + scene.id, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The application context is used because the fragment may be detached
                        // when the error arrives.
                        Toast.makeText(Application.getApplication(), R.string.action_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The host's elan _id selects which scenes are loaded.
        return SceneMeta.getLoader(getActivity(), mInterface.getElan()._id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the old cursor, and swapCursor does not close it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The reference is dropped so the adapter never reads a cursor the loader has closed.
        mAdapter.swapCursor(null);
    }
}
