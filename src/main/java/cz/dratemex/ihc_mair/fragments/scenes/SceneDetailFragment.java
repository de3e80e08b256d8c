/*
 * Shows the scene held by the host activity as a reorderable list of device actions and waits, and
 * posts it to the elan when the user is done. Each resume runs the elan's device loader.
 * onLoadFinished maps every SceneAction to a ViewDataModel by looking up its device and action,
 * then sets a new adapter. Drag-and-drop, long-press removal and the wait dialog each change the
 * adapter's list and the scene's action list at the same index, so the two stay in the same order.
 * sendScene serializes the adapter rows; on success it stores the scene locally and pops the back
 * stack through the "scenesDetail" entry.
 */
package cz.dratemex.ihc_mair.fragments.scenes;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.common.ResourceManager;
import cz.dratemex.ihc_mair.fragments.dialogs.ProgressDialogFragment;
import cz.dratemex.ihc_mair.fragments.dialogs.TimeDelayDialog;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Device.ActionType;
import cz.dratemex.ihc_mair.model.Device.PrimaryAction;
import cz.dratemex.ihc_mair.model.Device.SecondaryAction;
import cz.dratemex.ihc_mair.model.Scene;
import cz.dratemex.ihc_mair.model.Scene.SceneAction;
import cz.dratemex.ihc_mair.network.NetworkUtils;
import cz.dratemex.ihc_mair.provider.DeviceMeta;
import cz.dratemex.ihc_mair.provider.SceneMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneDetailFragment extends Fragment implements DragSortListView.DropListener, AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor>, TimeDelayDialog.SaveDelayListener {

    private DragSortListView mList;
    /**
     * Set in onAttach from the host activity, which must implement SceneInterface. It supplies the
     * scene being edited and the current elan.
     */
    protected ElanInterface.SceneInterface mInteface;

    /**
     * Set only in onLoadFinished, so it is null until the first load completes. Its list is the
     * one sendScene serializes.
     */
    private SceneDetailAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mInteface = (ElanInterface.SceneInterface) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scene_detail, container, false);

        // A 10 dp spacer added as a non-selectable header. Every row's list position is one higher
        // than its adapter index, which onItemLongClick undoes.
        View view = new View(getActivity());
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, Application.getDpInt(10)));
        mList = (DragSortListView) rootView.findViewById(android.R.id.list);
        mList.addHeaderView(view, null, false);
        mList.setEmptyView(rootView.findViewById(android.R.id.empty));
        mList.setOnItemLongClickListener(this);
        mList.setDropListener(this);

        // Dragging starts on touch-down on the item_scene_dragger handle, and FLING_REMOVE is set
        // as the remove mode.
        DragController controller = new DragController(mList, R.id.item_scene_dragger, DragSortController.ON_DOWN, DragSortController.FLING_REMOVE);

        // One controller serves as both float view manager and touch listener, so the same object
        // reads the touches and draws the dragged row.
        mList.setFloatViewManager(controller);
        mList.setOnTouchListener(controller);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedStateInstance) {
        super.onActivityCreated(savedStateInstance);

        // Requires an ActionBarActivity host. The title is the scene's name.
        ActionBar actionbar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setTitle(mInteface.getScene().name);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scene_detail_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.setupAdd:
                    // The action picker opens only when the elan has at least one stored device;
                    // otherwise a toast is shown. The cast requires SettingsActivity as the host.
                    if (DeviceMeta.getCount(mInteface.getElan()._id) > 0) {
                        ((SettingsActivity) getActivity()).showNewSceneActionPicker();
                    } else {
                        Toast.makeText(Application.getApplication(), R.string.no_device_elan, Toast.LENGTH_SHORT).show();
                    }
                return true;

            case R.id.setupDone:
                // If building the JSON throws, the error is only printed. No dialog is shown and
                // no request is sent.
                try {
                    sendScene();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;

            case R.id.setupWait:
                showAddWait();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so rows are rebuilt from the scene's actions, including any the
        // picker added.
        getLoaderManager().initLoader(0, null, this);
    }

    private void sendScene() throws JSONException {
        Scene s = mInteface.getScene();

        // A new scene gets the current millisecond count as a decimal string, e.g. 123456 becomes
        // "123456". A failed send keeps this id, so a retry posts under the same id.
        if (s.id == null) {
            s.id = System.currentTimeMillis() + "";
        }
        final JSONObject root = new JSONObject();
        root.put("id", s.id);
        root.put("label", s.name);

        // Each row becomes one object keyed by its device id. A wait of 5 s gives {"elan
        // ir":{"wait":5}}; a device action gives {deviceId:{actionId:null}}. metaData holds an
        // Integer for waits and a String otherwise, which is why the default branch casts.
        final JSONArray data = new JSONArray();
        for (ViewDataModel model : mAdapter.getData()) {
            JSONObject entry = new JSONObject();
            JSONObject action = new JSONObject();

            switch (model.dataType) {
                case wait:
                    action.put("wait", model.metaData);
                    break;

                case primaryAction:
                case secondaryAction:
                default:
                    action.put((String)model.metaData, JSONObject.NULL);
                    break;
            }
            entry.put(model.deviceId, action);
            data.put(entry);
        }
        root.put("actions", data);

        // The progress dialog stays up until one of the two listeners dismisses it.
        final ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(R.string.settings_sending_new);
        fragment.show(getFragmentManager(), null);

        NetworkUtils.INSTANCE.makeRequest(Request.Method.POST, root, mInteface.getElan().configuration.scenesUrl,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject arg0) {
                        Log.e(null, arg0.toString());

                        try {
                            // After the server accepts, the same root object is saved locally for
                            // this elan. A JSONException here is only printed, and the dialog is
                            // still dismissed.
                            SceneMeta.insert(root, mInteface.getElan()._id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        fragment.dismissAllowingStateLoss();
                        // getFragmentManager returns null once the fragment has been detached
                        // while the request was running; the pop is then skipped.
                        // POP_BACK_STACK_INCLUSIVE also removes the "scenesDetail" entry itself.
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack("scenesDetail", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError e) {
                // On failure the scene and rows stay as they were, so done can be pressed again.
                Log.e(null, e.toString());
                fragment.dismissAllowingStateLoss();
                Toast.makeText(Application.getApplication(), R.string.action_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showAddWait() {
        // The dialog reports the chosen delay back through onSaveDelay.
        TimeDelayDialog dialog = TimeDelayDialog.newInstance();
        dialog.setDelaySaveListener(this);
        dialog.show(getFragmentManager(), "delay_dialog");
    }


    /**
     * Renders device-action rows and wait rows with two layouts. Per the ArrayAdapter contract,
     * the list passed in backs the adapter, so getData sees every add and remove made through it.
     */
    private class SceneDetailAdapter extends ArrayAdapter<ViewDataModel> {

        private LayoutInflater mInflater;
        private List<ViewDataModel> mObjects;

        public SceneDetailAdapter(Context context, List<ViewDataModel> objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
            mObjects = objects;
        }

        public List<ViewDataModel> getData() {
            return mObjects;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycling within a layout, so convertView always matches the row
            // kind being drawn.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a wait; every other data type, unknown included, uses type 1.
            return getItem(position).dataType == ViewDataType.wait ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return getItem(position).dataType == ViewDataType.wait ?
                    inflateWaitAction(position, convertView, parent) :
                    inflateDeviceAction(position, convertView, parent);
        }

        private View inflateDeviceAction(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_scene_action, parent, false);
            }

            ViewDataModel action = getItem(position);

            TextView devName = (TextView) convertView.findViewById(R.id.item_scene_device_name);
            devName.setText(action.deviceName);
            devName.setCompoundDrawablesWithIntrinsicBounds(action.deviceIcon, 0, 0, 0);

            TextView actionName = (TextView) convertView.findViewById(R.id.item_scene_action_name);
            actionName.setText(action.actionName);
            actionName.setCompoundDrawablesWithIntrinsicBounds(action.actionIcon, 0, 0, 0);

            // Position 0 is the first scene row, not the header, and it is drawn without a top
            // divider.
            if (position == 0) {
                convertView.findViewById(R.id.item_scene_divider).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.item_scene_divider).setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private View inflateWaitAction(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_scene_wait, parent, false);
            }

            ViewDataModel action = getItem(position);

            TextView textView = (TextView) convertView.findViewById(R.id.item_scene_wait);
            textView.setText(action.actionName);

            if (position == 0) {
                convertView.findViewById(R.id.item_scene_divider).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.item_scene_divider).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    @Override
    public void drop(int from, int to) {
        // The dragged row moves to its drop position and the rows between shift. The scene's
        // actions move alike, so rebuilt rows and long-press removal keep the shown order.
        mAdapter.getData().add(to, mAdapter.getData().remove(from));
        mInteface.getScene().actions.add(to, mInteface.getScene().actions.remove(from));
        mAdapter.notifyDataSetChanged();
    }

    private class DragController extends DragSortController {

        /**
         * Reused across drags; created on the first drag only.
         */
        private ImageView mImageView;
        /**
         * Copy of the dragged row's image, kept so onDestroyFloatView can recycle it when the drag
         * ends.
         */
        private Bitmap mFloatBitmap;
        private ListView mListView;
        private int mFloatBGColor = Color.TRANSPARENT;

        public DragController(DragSortListView dslv, int dragHandleId, int dragInitMode, int removeMode) {
            super(dslv, dragHandleId, dragInitMode, removeMode);
            mListView = dslv;
        }

        @Override
        public View onCreateFloatView(int position) {

            // Converts an adapter position to a visible child index. With one header and first
            // visible position 0, adapter position 2 is list position 3 and child 3.
            final int pos = position + mListView.getHeaderViewsCount() - mListView.getFirstVisiblePosition();

            View v = mListView.getChildAt(pos);

            // A row that is not currently on screen has no child view, so no float view is made.
            if (v == null) {
                return null;
            } else {

                // The handle and divider are set to their dragging look just for the snapshot and
                // restored afterwards. Only the floating bitmap shows the enabled handle with no
                // divider.
                ImageView icon = (ImageView) v.findViewById(R.id.item_scene_dragger);
                icon.setImageResource(R.drawable.dragger_enabled);
                v.setPressed(false);
                v.findViewById(R.id.item_scene_divider).setVisibility(View.GONE);
                v.setDrawingCacheEnabled(true);

                // Create a copy of the drawing cache so that it does not get recycled
                // by the framework when the list tries to clean up memory
                Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
                v.setDrawingCacheEnabled(false);

                mFloatBitmap = bitmap;

                if (mImageView == null)
                    mImageView = new ImageView(mListView.getContext());

                v.findViewById(R.id.item_scene_divider).setVisibility(View.VISIBLE);
                mImageView.setBackgroundColor(mFloatBGColor);
                mImageView.setPadding(0, 0, 0, 0);
                mImageView.setImageBitmap(bitmap);
                // The float view takes the exact size of the row it copies.
                mImageView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));
                icon.setImageResource(R.drawable.dragger_disabled);

                return mImageView;
            }
        }

        @Override
        public void onDragFloatView(View floatView, Point position, Point touch) {
            super.onDragFloatView(floatView, position, touch);
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            ((ImageView) floatView).setImageDrawable(null);
            // The image is cleared from the view before the bitmap is recycled, so the view never
            // draws a recycled bitmap.
            mFloatBitmap.recycle();
            mFloatBitmap = null;
        }
    }

    private enum ViewDataType {
        /**
         * unknown marks scene actions whose id matches no action of any loaded device.
         */
        wait, secondaryAction, primaryAction, unknown
    }

    /**
     * One list row. metaData is the Integer seconds for a wait and the String action id otherwise.
     * The icon fields are drawable ids, where 0 draws no icon.
     */
    private class ViewDataModel {
        public String deviceName;
        public String deviceId;
        public String actionName;
        public int deviceIcon;
        public int actionIcon;
        public ViewDataType dataType;
        public Object metaData;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // list positions include the header view
        mAdapter.remove(mAdapter.getItem(position - 1));
        mInteface.getScene().actions.remove(position - 1);
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle savedStateInstance) {
        return DeviceMeta.getLoader(getActivity(), mInteface.getElan()._id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {

        ArrayList<ViewDataModel> list = new ArrayList<ViewDataModel>();
        // Devices are keyed by serverId, secondary actions by id and primary actions by type name,
        // all gathered across every device. Lookups are not tied to the action's own device, and a
        // later device overwrites an equal key.
        HashMap<String, Device> map = new HashMap<String, Device>();
        HashMap<String, SecondaryAction> secondaryMap = new HashMap<String, SecondaryAction>();
        HashMap<String, PrimaryAction> primaryMap = new HashMap<String, PrimaryAction>();

        if (data.moveToFirst()) {
            do {
                Device tmp = DeviceMeta.make(data);
                map.put(tmp.serverId, tmp);

                for (SecondaryAction secAction : tmp.secondaryActions) {
                    secondaryMap.put(secAction.id, secAction);
                }

                for (PrimaryAction primAction : tmp.primaryActions) {
                    primaryMap.put(primAction.type.toString(), primAction);
                }
            } while (data.moveToNext());
        }

        for (SceneAction action : mInteface.getScene().actions) {
            Device device = map.get(action.deviceId);
            ViewDataModel model = new ViewDataModel();

            // A device id with no loaded device and a positive delay is a wait, e.g. delay 5 gives
            // "<wait text> 5 s" with device id "elan ir". Any other unmatched id becomes an
            // unknown-device row, whose action is still looked up below.
            if (device == null) {
                if (action.delay > 0) {
                    model.actionName = getString(R.string.scene_wait_text) + " " + action.delay + " s";
                    model.dataType = ViewDataType.wait;
                    model.metaData = action.delay;
                    model.deviceId = "elan ir";
                    list.add(model);
                    continue;
                } else {
                    model.deviceName = getString(R.string.scenes_unknown_device);
                    model.deviceIcon = R.drawable.ic_small_action_type_unknow;
                    model.deviceId = action.deviceId;
                }
            } else {
                model.deviceName = device.name;
                model.deviceId = action.deviceId;
                model.deviceIcon = ResourceManager.deviceTypeToIcon(device.deviceType);
            }

            if (secondaryMap.containsKey(action.actionId)) {
                model.dataType = ViewDataType.secondaryAction;
                model.actionName = secondaryMap.get(action.actionId).name;
                model.actionIcon = R.drawable.ic_small_secondary_action;

            } else if (primaryMap.containsKey(action.actionId)){
                model.dataType = ViewDataType.primaryAction;
                ActionType type = primaryMap.get(action.actionId).type;
                String tmpName = getString(ResourceManager.actionTypeToText(type));

                // An unknown type gets its raw id appended, so two different unknown actions do
                // not show the same text.
                if (type == ActionType.unknown) {
                    tmpName = tmpName + " - " + action.actionId;
                }

                model.actionName = tmpName;
                model.actionIcon = ResourceManager.actionTypeToIcon(type);
            } else {
                model.dataType = ViewDataType.unknown;
                model.actionName = getString(R.string.scenes_unknown_action);
                model.actionIcon = R.drawable.ic_small_action_type_unknow;
            }
            // sendScene uses this as the key of the action's JSON object.
            model.metaData = action.actionId;

            list.add(model);
        }

        // A new adapter is built on every load, replacing the old one and any rows added to it.
        mAdapter = new SceneDetailAdapter(getActivity(), list);
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    @Override
    public void onSaveDelay(int seconds) {
        try {
            ViewDataModel model = new ViewDataModel();
            model.dataType = ViewDataType.wait;
            model.metaData = seconds;
            model.deviceId = "elan ir";
            model.actionName = getString(R.string.scene_wait_text) + " " + seconds + " s";
            mAdapter.add(model);
            mInteface.getScene().actions.add(new SceneAction(model.deviceId, "wait", seconds));
        } catch (NumberFormatException e) {
            Toast.makeText(Application.getApplication(), R.string.scene_wait_error_format, Toast.LENGTH_SHORT).show();
        }
    }
}
