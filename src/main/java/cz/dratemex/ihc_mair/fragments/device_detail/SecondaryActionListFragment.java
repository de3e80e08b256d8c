/*
 * Shows one device's secondary actions in a drag-sortable list where rows can be reordered by
 * their handle, deleted from a long-press action mode, or started from a name dialog and opened in
 * SettingsActivity. The device comes from the fragment arguments, and the list displays the copy
 * mActions, so dragging changes only that copy until Done copies it back into the device and POSTs
 * to the configured devices URL. Deletion works the other way: it edits the device's list first
 * and the copy only after the server accepts. Each request shows a progress dialog and, on
 * success, stores the device's secondary actions through DeviceMeta. The host activity must be an
 * ActionBarActivity that also implements ElanInterface and is a SettingsActivity.
 */
package cz.dratemex.ihc_mair.fragments.device_detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.fragments.dialogs.ProgressDialogFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.network.NetworkUtils;
import cz.dratemex.ihc_mair.provider.DeviceMeta;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryActionListFragment extends Fragment implements AdapterView.OnItemLongClickListener,
        DragSortListView.DropListener {

    /**
     * Device read from the arguments in onCreate; its secondaryActions list is what gets sent and
     * saved.
     */
    private Device mDevice;
    private DragSortListView mList;
    /**
     * Copy of the device's actions that backs the adapter; drops reorder it and a successful
     * delete removes from it. It stays null when the device or its list is null.
     */
    private ArrayList<Device.SecondaryAction> mActions;
    private ArrayAdapter<Device.SecondaryAction> mAdapter;
    /**
     * Host activity cast in onAttach; gives access to the Elan configuration holding the devices
     * URL.
     */
    protected ElanInterface mInteface;

    /**
     * Set by the first drop so the options menu is rebuilt from drag_menu instead of the add menu.
     */
    private boolean mWasDragged;

    /**
     * The device travels as a Serializable under the "device" key, so it is restored with the
     * arguments when the fragment is recreated.
     */
    public static Fragment newInstance(Device device) {
        SecondaryActionListFragment f = new SecondaryActionListFragment();

        final Bundle args = new Bundle();
        args.putSerializable("device", device);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedStateInstance) {
        super.onActivityCreated(savedStateInstance);
        // Throws ClassCastException unless the host is an ActionBarActivity.
        final ActionBar bar = ((ActionBarActivity) getActivity())
                .getSupportActionBar();
        bar.setDisplayShowTitleEnabled(true);
        bar.setTitle(R.string.settings_device_detail_record_secondary_actions);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time if the host does not implement ElanInterface, before any
        // menu action can use mInteface.
        mInteface = ((ElanInterface) activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // getArguments() is only set by newInstance; creating the fragment another way makes this
        // line throw.
        mDevice = (Device) getArguments().getSerializable("device");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_secondary_actions,
                container, false);
        root.setBackgroundResource(R.drawable.bcg_settings);
        mList = (DragSortListView) root.findViewById(android.R.id.list);
        mList.setEmptyView(root.findViewById(android.R.id.empty));
        // Opens the detail screen for the tapped row; positions index mActions directly, so they
        // reflect any reordering already dropped.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ((SettingsActivity) getActivity())
                        .showSecondaryActionDetail(mActions.get(position));

            }
        });
        // The long-click handler returns true, which consumes the gesture so this item-click
        // listener does not also fire.
        mList.setOnItemLongClickListener(this);
        mList.setDropListener(this);

        // Dragging starts on touch down over the row's handle view, and a fling removes the row;
        // the same controller draws the float view and handles touches.
        DragController controller = new DragController(mList,
                R.id.secondaryActionHandle,
                DragSortController.ON_DOWN,
                DragSortController.FLING_REMOVE);
        mList.setFloatViewManager(controller);
        mList.setOnTouchListener(controller);

        // Without a device or action list no adapter is set and the empty view shows instead.
        if (mDevice != null && mDevice.secondaryActions != null) {
            mActions = new ArrayList<Device.SecondaryAction>(
                    mDevice.secondaryActions);
            mAdapter = new ArrayAdapter<Device.SecondaryAction>(getActivity(),
                    R.layout.item_sort_secondary_actions,
                    android.R.id.text1, mActions);
            mList.setAdapter(mAdapter);
        }
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Chooses the menu from mWasDragged; drop calls supportInvalidateOptionsMenu so this runs
        // again after the first reorder.
        inflater.inflate(mWasDragged ? R.menu.drag_menu : R.menu.secondary_action_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.setupAdd:
                addNewAction();
                break;
            case R.id.setupDone:
                // A JSON failure is only printed, so the menu item still counts as handled.
                try {
                    sendNewPositions();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                // Unknown items go to the base Fragment, whose result is returned.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void addNewAction() {
        final EditText input = new EditText(getActivity());
        // The keyboard is requested 50 ms later, giving the dialog time to show and attach the
        // field before showSoftInput is called.
        input.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(input, 0);
            }
        }, 50L);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                handleNewAction(input.getText());
                            }

                            private void handleNewAction(Editable text) {
                                // Blank input only shows a toast; no detail screen opens.
                                if (text == null || text.length() == 0) {
                                    showError();
                                    return;
                                }
                                // The new action starts with the typed name and an empty IR code
                                // list, and goes straight to the detail screen without being added
                                // to mActions or the device here.
                                Device.SecondaryAction action = new Device.SecondaryAction();
                                action.name = text.toString();
                                action.irCodes = new ArrayList<>();

                                ((SettingsActivity) getActivity())
                                        .showSecondaryActionDetail(action);
                            }
                        }).setTitle(R.string.dialog_new_secondary_action_title)
                .setMessage(R.string.dialog_new_secondary_action_message)
                .setView(input).create();
        dialog.show();
    }

    private void showError() {
        Toast.makeText(Application.getApplication(), R.string.add_new_secondary_action_error,
                Toast.LENGTH_SHORT).show();
    }

    private void sendNewPositions() throws JSONException {
        // A copy of the reordered list replaces the device's list before the request, so the
        // adapter's list is never changed through the device. It stays in place whether or not
        // the request succeeds, but only success writes it to DeviceMeta.
        mDevice.secondaryActions = new ArrayList<Device.SecondaryAction>(mActions);
        final ProgressDialogFragment fragment = ProgressDialogFragment
                .newInstance(R.string.settings_sending_new);
        fragment.show(getFragmentManager(), null);
        // The request body is built from the ElanInterface's selected device, while DeviceMeta
        // below is written from mDevice.
        JSONObject body = Utils.makeDeviceJSON(mInteface.getElan().selectedDevice);
        NetworkUtils.INSTANCE.makeRequest(Request.Method.POST, body,
                mInteface.getElan().configuration.devicesUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(null, response.toString());
                        fragment.dismissAllowingStateLoss();
                        Toast.makeText(Application.getApplication(), R.string.settings_succes,
                                Toast.LENGTH_SHORT).show();
                        try {
                            // Stores the device's action list serialized to JSON under the device
                            // id, so the local copy matches what the server accepted.
                            DeviceMeta.saveSecondaryActions(Utils
                                            .makeDeviceSecondaryAction(
                                                    mDevice.secondaryActions).toString(),
                                    mDevice._id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        fragment.dismissAllowingStateLoss();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(null, error.toString());
                        fragment.dismissAllowingStateLoss();
                        Toast.makeText(Application.getApplication(), R.string.action_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Customizes the drag preview: a snapshot of the dragged row, taken while its handle shows the
     * enabled image, floats above the list.
     */
    private class DragController extends DragSortController {

        private ImageView mImageView;
        /**
         * Background behind the floating snapshot; transparent lets the list show around the
         * copied row.
         */
        private int mFloatBGColor = Color.TRANSPARENT;
        private ListView mListView;
        private Bitmap mFloatBitmap;

        public DragController(DragSortListView dslv, int dragHandleId,
                              int dragInitMode, int removeMode) {
            super(dslv, dragHandleId, dragInitMode, removeMode);
            mListView = dslv;
        }

        @Override
        public View onCreateFloatView(int position) {

            // Converts the adapter position to a child index among the visible rows; for example,
            // with one header, first visible position 3 and position 5 this gives child 1 + 5 - 3
            // = 3.
            View v = mListView.getChildAt(mListView.getHeaderViewsCount()
                    + position - mListView.getFirstVisiblePosition());

            // A row that is not on screen has no child view, and returning null gives no float
            // view.
            if (v == null) {
                return null;
            }
            ImageView handle = (ImageView) v
                    .findViewById(R.id.secondaryActionHandle);
            // The handle is switched to the enabled image only while the snapshot is taken, so the
            // floating copy shows it and the row itself is set back to disabled below.
            handle.setImageResource(R.drawable.dragger_enabled);

            // Clears the touch-down pressed state so the snapshot shows the row in its normal
            // look.
            v.setPressed(false);

            // Create a copy of the drawing cache so that it does not get
            // recycled
            // by the framework when the list tries to clean up memory
            v.setDrawingCacheEnabled(true);
            mFloatBitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);

            // One ImageView is created lazily and reused for every drag; only its bitmap and size
            // change.
            if (mImageView == null) {
                mImageView = new ImageView(mListView.getContext());
            }
            mImageView.setBackgroundColor(mFloatBGColor);
            mImageView.setPadding(0, 0, 0, 0);

            mImageView.setImageBitmap(mFloatBitmap);
            // Gives the float view the exact size of the row it copies.
            mImageView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(),
                    v.getHeight()));

            handle.setImageResource(R.drawable.dragger_disabled);
            return mImageView;
        }

        @Override
        public void onDragFloatView(View floatView, Point position, Point touch) {
            // Only delegates; the base controller's positioning is kept unchanged.
            super.onDragFloatView(floatView, position, touch);
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            ((ImageView) floatView).setImageDrawable(null);

            // Frees the snapshot made in onCreateFloatView; that bitmap must exist, because
            // recycle is called on it without a null check.
            mFloatBitmap.recycle();
            mFloatBitmap = null;
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // The action is captured now, so the action mode acts on this object even if rows move
        // later.
        final Device.SecondaryAction action = mActions.get(position);
        ((ActionBarActivity) getActivity())
                .startSupportActionMode(new ActionMode.Callback() {

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Any item chosen from this menu deletes the action, since
                        // onActionItemClicked does not look at the item id.
                        mode.getMenuInflater().inflate(R.menu.add_elan_action_menu, menu);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode,
                                                       Menu menu) {
                        // The mode's title is the long-pressed action's name.
                        mode.setTitle(action.name);
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        try {
                            deleteAction(mode, action);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                });
        return true;
    }

    private void deleteAction(final ActionMode mode, final Device.SecondaryAction action) throws JSONException {
        // The action leaves the device's list before the request is sent and goes back to its
        // place if the request fails. The displayed copy mActions only loses it on success,
        // through the adapter.
        final int index = mDevice.secondaryActions.indexOf(action);
        mDevice.secondaryActions.remove(action);
        final ProgressDialogFragment fragment = ProgressDialogFragment
                .newInstance(R.string.settings_sending_new);
        fragment.show(getFragmentManager(), null);
        // Unlike sendNewPositions, the body is built from mDevice, which no longer contains the
        // action.
        JSONObject body = Utils.makeDeviceJSON(mDevice);
        NetworkUtils.INSTANCE.makeRequest(Request.Method.POST, body,
                mInteface.getElan().configuration.devicesUrl,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Toast.makeText(Application.getApplication(), R.string.settings_succes,
                                Toast.LENGTH_SHORT).show();
                        try {
                            DeviceMeta.saveSecondaryActions(Utils
                                            .makeDeviceSecondaryAction(
                                                    mDevice.secondaryActions).toString(),
                                    mDevice._id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The action mode is closed before the row goes away, and the same happens
                        // after a failure.
                        mode.finish();
                        // Needed because the adapter is only created when the device had an action
                        // list; its remove also takes the action out of mActions.
                        if (mAdapter != null) {
                            mAdapter.remove(action);
                        }
                        fragment.dismissAllowingStateLoss();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(null, error.toString());
                        mDevice.secondaryActions.add(index, action);
                        fragment.dismissAllowingStateLoss();
                        Toast.makeText(Application.getApplication(), R.string.action_failed,
                                Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                });
    }

    @Override
    public void drop(int from, int to) {
        if (!mWasDragged) {
            // Only the first drop rebuilds the menu; after that the flag stays set and later drops
            // skip it.
            getActivity().supportInvalidateOptionsMenu();
            mWasDragged = true;
        }
        // move the dragged item to its drop position
        mActions.add(to, mActions.remove(from));
        // Without this notification the list would keep drawing rows in their old order.
        mAdapter.notifyDataSetChanged();
    }
}
