/*
 * Lets the user edit one secondary action of the selected device, which is an ordered list of IR
 * code ids, each shown with a type looked up in the device's primary actions. onCreateView
 * restores the action and calls prepareData to build mCodes, the list behind mAdapter. The user
 * can drag rows to reorder them, long-press a row to delete it, pick a primary action to add its
 * code, or record a new code from the unit's IR endpoint. The done menu item copies the list into
 * the action, inserts or replaces it in the device's secondary actions and POSTs the whole device.
 * On success it stores the actions through DeviceMeta and pops back. onAttach must set mInterface
 * before onCreateView, and onCreateView must set mAction before onActivityCreated reads its name.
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
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.common.ResourceManager;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.fragments.dialogs.ProgressDialogFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.network.NetworkUtils;
import cz.dratemex.ihc_mair.provider.DeviceMeta;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles long clicks to delete a row and drops to reorder rows.
 */
public class SecondaryActionDetail extends Fragment implements AdapterView.OnItemLongClickListener,
        DragSortListView.DropListener {

    /**
     * The host activity, cast in onAttach. It supplies the Elan with the selected device and the
     * configuration URLs. A host that does not implement ElanInterface throws ClassCastException
     * on attach.
     */
    private ElanInterface mInterface;
    /**
     * The same list object is handed to mAdapter, so mAdapter.add and remove change it directly.
     * Edits made straight on this list, as in drop, need notifyDataSetChanged.
     */
    private ArrayList<ViewDataModel> mCodes;
    private ArrayAdapter<ViewDataModel> mAdapter;
    private DragSortListView mList;
    /**
     * Set on the first drop so the options menu is invalidated only once.
     */
    private boolean mWasDragged;
    /**
     * The action being edited, changed in place. Its irCodes are refreshed from mCodes only in
     * sendAction, so the copy saved in onSaveInstanceState holds the list as of the last send or
     * as it was first loaded.
     */
    private Device.SecondaryAction mAction;

    /**
     * Stores the action under "action"; onCreateView reads it from here when there is no saved
     * state.
     */
    public static Fragment newInstance(Device.SecondaryAction action) {
        final Bundle args = new Bundle();
        args.putSerializable("action", action);
        final SecondaryActionDetail f = new SecondaryActionDetail();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the done, record and add items inflated in onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        mInterface = (ElanInterface) a;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ActionBar b = ((ActionBarActivity) getActivity()).getSupportActionBar();
        b.setDisplayShowTitleEnabled(true);
        // mAction is already set here because onCreateView runs before onActivityCreated.
        b.setTitle(mAction.name);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.secondary_action_detail_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.setupDone:
                // A JSONException is only printed, and the item still counts as handled.
                try {
                    sendAction();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.setupRecord:
                recordNewIrCode();
                break;
            case R.id.setupAdd:
                addNewPrimaryType();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Builds the edited action from mCodes, merges it into the selected device's secondary
     * actions, then sends the whole device. The in-memory list is changed before the request, so
     * it stays changed even if the request fails.
     */
    private void sendAction() throws JSONException {
        final ArrayList<Device.SecondaryAction> actions = mInterface.getElan().selectedDevice.secondaryActions;

        // Stores the device's current LED as its enum ordinal.
        mAction.irLed = mInterface.getElan().selectedDevice.deviceLed.ordinal();
        // The code order saved is the row order on screen, including drags.
        mAction.irCodes = new ArrayList<>();
        for (final ViewDataModel code : mCodes)
            mAction.irCodes.add(code.irCodeId);

        // An action with no id, or any action when the list is empty, is appended and given the
        // current time in milliseconds as its id.
        if (actions.size() == 0 || mAction.id == null) {
            actions.add(mAction);
            mAction.id = String.valueOf(System.currentTimeMillis());
        } else {
            // Finds the entry with the same id and replaces it in place, keeping its position. For
            // ids [a, b, c] and id b, i stops at 1, so b is removed and the new action is put back
            // at index 1.
            int i = 0;
            for (final Device.SecondaryAction act : actions) {
                if (act.id.equals(mAction.id))
                    break;
                i++;
            }
            actions.remove(i);
            actions.add(i, mAction);
        }



        // The dialog stays up until one of the two callbacks dismisses it.
        final ProgressDialogFragment f = ProgressDialogFragment.newInstance(R.string.settings_sending_new);
        f.show(getFragmentManager(), null);

        // The body is the whole device, so it includes the secondary actions list just changed.
        final JSONObject body = Utils.makeDeviceJSON(mInterface.getElan().selectedDevice);
        NetworkUtils.INSTANCE.makeRequest(Request.Method.POST, body, mInterface.getElan().configuration.devicesUrl,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(null, response.toString());
                        Toast.makeText(Application.getApplication(), R.string.settings_succes, Toast.LENGTH_SHORT).show();

                        try {
                            // Stores the actions locally under the device's _id, but only after
                            // the server has accepted them.
                            DeviceMeta.saveSecondaryActions(
                                    Utils.makeDeviceSecondaryAction(actions).toString(),
                                    mInterface.getElan().selectedDevice._id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        mAction.irCodes.clear();
                        for (final ViewDataModel d : mCodes)
                            mAction.irCodes.add(d.irCodeId);

                        f.dismissAllowingStateLoss();
                        // Inclusive pop removes every entry above the named one and the named
                        // entry itself.
                        getFragmentManager().popBackStack("deviceSecondaryActionConfiguration", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(null, error.toString());
                        Toast.makeText(Application.getApplication(), R.string.action_failed, Toast.LENGTH_SHORT).show();
                        // Only the dialog is closed, and this screen stays open so the user can
                        // try again.
                        f.dismissAllowingStateLoss();
                    }
                });
    }

    /**
     * Shows a picker of the device's primary actions sorted by text. Choosing one appends a row
     * with that action's first IR code and its type.
     */
    private void addNewPrimaryType() {
        final List<Device.PrimaryAction> actions = new ArrayList<>();
        actions.addAll(mInterface.getElan().selectedDevice.primaryActions);

        // NFD splits an accented letter into its base letter plus a combining mark, so accented
        // names sort beside their base letter. For example "čaj" becomes "c" plus a caron, then
        // "aj", and comes before "dum". Without normalizing, "č" (U+010D) would sort after "d".
        Collections.sort(actions, new Comparator<Device.PrimaryAction>() {
            @Override
            public int compare(Device.PrimaryAction lhs, Device.PrimaryAction rhs) {
                String lString = Normalizer.normalize(lhs.getStringText(), Normalizer.Form.NFD);
                String rString = Normalizer.normalize(rhs.getStringText(), Normalizer.Form.NFD);

                return lString.compareTo(rString);
            }
        });

        // With no primary actions, only a toast is shown and no dialog opens.
        if (actions == null || actions.size() == 0)
            Toast.makeText(Application.getApplication(), R.string.add_primary_type_error, Toast.LENGTH_SHORT).show();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setAdapter(new SecondaryActionTypePickerAdapter(getActivity(), actions), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each primary action must hold at least one IR code, or get(0)
                            // throws.
                            final int irId = actions.get(which).irCodes.get(0);

                            final Device.ActionType type = actions.get(which).type;
                            // Adding through the adapter also appends to mCodes and refreshes the
                            // list.
                            mAdapter.add(
                                    new ViewDataModel(irId,
                                            type));
                        }
                    })
                    .setTitle(R.string.add_primary_dialog_title)
                    .setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Asks the unit to capture an IR code. A 120-second handler post and the request's two
     * callbacks all dismiss the progress dialog, and either callback cancels the handler post.
     */
    private void recordNewIrCode() {
        final Elan elan = mInterface.getElan();
        final ProgressDialogFragment f = ProgressDialogFragment.newInstance(R.string.awaiting_ir_code);
        f.show(getFragmentManager(), null);

        // The Handler is bound to the calling thread's looper, which here is the main thread that
        // handles menu clicks.
        final Handler handler = new Handler();
        // Fires only if neither callback ran within 120 seconds and then reports a failure.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                f.dismissAllowingStateLoss();
                Toast.makeText(Application.getApplication(), R.string.ir_code_request_failed, Toast.LENGTH_SHORT).show();
            }
        }, 120 * 1000);

        final String url = elan.configuration.irUrl;
        NetworkUtils.INSTANCE.makeRequest(Request.Method.POST, null, url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.e(null, response.toString());

                // Cancels the 120-second fallback so a second failure toast is not shown.
                handler.removeCallbacksAndMessages(null);
                try {
                    // The code is read from the "ir code" key. It is added as unknown, so its row
                    // shows the number.
                    final int irCode = response.getInt("ir code");
                    mAdapter.add(new ViewDataModel(irCode, Device.ActionType.unknown));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(Application.getApplication(), R.string.ir_code_request_failed, Toast.LENGTH_SHORT).show();
                }
                f.dismissAllowingStateLoss();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                handler.removeCallbacksAndMessages(null);
                f.dismissAllowingStateLoss();
                Toast.makeText(Application.getApplication(), R.string.ir_code_request_failed, Toast.LENGTH_SHORT).show();

            }
        }, (110 * 1000));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only mAction is saved, and mCodes is rebuilt from it in onCreateView.
        outState.putSerializable("action", mAction);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_secondary_actions, container, false);

        // A fresh fragment reads the action from its arguments, while a recreated one reads it
        // from the saved state.
        if (savedInstanceState == null)
            mAction = (Device.SecondaryAction) getArguments().getSerializable("action");
        else
            mAction = (Device.SecondaryAction) savedInstanceState.getSerializable("action");

        v.setBackgroundResource(R.drawable.bcg_settings);
        mList = (DragSortListView) v.findViewById(android.R.id.list);
        mList.setEmptyView(v.findViewById(android.R.id.empty));
        mList.setOnItemLongClickListener(this);
        mList.setDropListener(this);

        // ON_DOWN starts a drag as soon as the secondaryActionHandle view is touched. The same
        // controller both draws the float view and receives touches.
        final DragController dragger = new DragController(mList, R.id.secondaryActionHandle, DragSortController.ON_DOWN,
                DragSortController.FLING_REMOVE);
        mList.setFloatViewManager(dragger);
        mList.setOnTouchListener(dragger);
        // Must run before the adapter is built, because the adapter wraps the mCodes list created
        // here.
        prepareData();
        mAdapter = new SecondaryActionDetailAdapter(getActivity(), mCodes);
        mList.setAdapter(mAdapter);

        return v;
    }

    /**
     * Turns mAction.irCodes into rows in the same order. Each id gets the type of the first
     * primary action whose first IR code equals it, or unknown if none matches. For codes [5, 9]
     * where a primary action has code 9 of type X, the backward walk gives [(9, X), (5, unknown)],
     * and reversing gives [(5, unknown), (9, X)]. If primaryActions is null, no rows are made at
     * all.
     */
    private void prepareData() {
        mCodes = new ArrayList<>();
        final ArrayList<Integer> irCodes = new ArrayList<>(mAction.irCodes);

        ViewDataModel toAdd = null;
        if (mInterface.getElan().selectedDevice.primaryActions != null) {

            // Walking backwards lets irCodes.remove(i) run without shifting the indices still to
            // be visited.
            for (int i = irCodes.size() - 1; i >= 0; i--) {
                int currentId = irCodes.get(i);
                for (final Device.PrimaryAction act : mInterface.getElan().selectedDevice.primaryActions) {
                    // The Integer from get(0) is unboxed, so this compares values and not
                    // references.
                    if (act.irCodes.get(0) == currentId) {
                        toAdd = new ViewDataModel(currentId, act.type);
                        irCodes.remove(i);
                        break;

                    }
                }

                if (toAdd == null)
                    toAdd = new ViewDataModel(currentId, Device.ActionType.unknown);
                // Every code gets exactly one row, even one that no primary action matches.
                mCodes.add(toAdd);
                toAdd = null;
            }

            Collections.reverse(mCodes);
        }
    }

    @Override
    public void drop(int from, int to) {
        // Only the first drop invalidates the options menu, which re-runs onCreateOptionsMenu.
        if (!mWasDragged) {
            getActivity().supportInvalidateOptionsMenu();

            mWasDragged = true;
        }

        // The dragged code moves to its drop position and the codes between shift. For example,
        // [A, B, C] dropped from 0 to 2 becomes [B, C, A].
        mCodes.add(to, mCodes.remove(from));
        // mCodes was edited directly rather than through the adapter, so the adapter must be told.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens an action mode for the row at the long-pressed position. Its title names the row's
     * type, and any item clicked in it deletes that row. Returning true consumes the long click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        ((ActionBarActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.add_elan_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                mode.setTitle(ResourceManager.actionTypeToText(mAdapter.getItem(position).type));
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                //deleting currently selected actionType
                mAdapter.remove(mAdapter.getItem(position));
                // Closes the mode so a later long press starts a new one bound to its own
                // position.
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        return true;
    }
    /**
     * One row: a raw IR code id and the type it resolved to.
     */
    private class ViewDataModel {

        public int irCodeId;
        public Device.ActionType type;

        public ViewDataModel(int irCodeId, Device.ActionType type) {
            this.irCodeId = irCodeId;
            this.type = type;
        }
    }

    /**
     * Draws each code row with its type's text and icon from ResourceManager.
     */
    private class SecondaryActionDetailAdapter extends ArrayAdapter<ViewDataModel> {

        private LayoutInflater mInflater;


        public SecondaryActionDetailAdapter(Context context, ArrayList<ViewDataModel> codes) {
            super(context, 0, codes);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.item_sort_secondary_action_detail, parent, false);

            ViewDataModel current = getItem(position);
            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            // An unknown row adds its code to the text, for example "<unknown text> - 42", so
            // unmatched codes can be told apart. Known rows show only the type text.
            if (current.type == Device.ActionType.unknown)
                text.setText(getString(ResourceManager.actionTypeToText(current.type)) + " - " + current.irCodeId);
            else
                text.setText(ResourceManager.actionTypeToText(getItem(position).type));

            text = (TextView) convertView.findViewById(R.id.device_type_icon);
            // The icon is set as the TextView's background and not as its text.
            text.setBackgroundResource(ResourceManager.actionTypeToIcon(current.type));

            return convertView;
        }

    }

    /**
     * Draws the primary actions in the add picker, using each action's own text and image.
     */
    private class SecondaryActionTypePickerAdapter extends ArrayAdapter<Device.PrimaryAction> {

        private LayoutInflater mInflater;

        public SecondaryActionTypePickerAdapter(Context context, List<Device.PrimaryAction> actions) {
            super(context, 0, actions);

            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.item_secondary_action_picker, parent, false);

            final Device.PrimaryAction action = getItem(position);
            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            text.setText(action.getText());

            text = (TextView) convertView.findViewById(R.id.device_type_icon);
            text.setBackgroundResource(action.getImage());

            return convertView;
        }
    }

    /**
     * Builds the floating image that follows the finger while a row is dragged.
     */
    private class DragController extends DragSortController {

        private ListView mListView;
        private int mFloatBGColor = Color.TRANSPARENT;
        private Bitmap mFloatBitmap;
        private ImageView mImageView;

        public DragController(DragSortListView dslv, int dragHandleId, int dragInitMode,
                              int removeMode) {
            super(dslv, dragHandleId, dragInitMode, removeMode);

            mListView = dslv;
        }

        @Override
        public View onCreateFloatView(int position) {
            // Maps the adapter position to an on-screen child index. For example, position 7 with
            // one header and first visible position 5 gives child 3.
            final View v = mListView.getChildAt(position + mListView.getHeaderViewsCount() -
                    mListView.getFirstVisiblePosition());

            // A row that is not on screen has no view, and null is returned so no float view is
            // drawn.
            if (v == null)
                return null;

            final ImageView iv = (ImageView) v.findViewById(R.id.secondaryActionHandle);
            iv.setImageResource(R.drawable.dragger_enabled);

            // Clears the pressed state so the snapshot has no touch highlight.
            v.setPressed(false);

            // The drawing cache is turned on only long enough to capture the row's current look
            // into mFloatBitmap.
            v.setDrawingCacheEnabled(true);
            mFloatBitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);

            // One ImageView is kept and reused for every drag.
            if (mImageView == null)
                mImageView = new ImageView(mListView.getContext());
            mImageView.setBackgroundColor(mFloatBGColor);
            mImageView.setPadding(0, 0, 0, 0);
            mImageView.setImageBitmap(mFloatBitmap);
            // Sized to the source row so the floating copy covers it exactly.
            mImageView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));

            iv.setImageResource(R.drawable.dragger_disabled);
            return mImageView;
        }

        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
            super.onDragFloatView(floatView, floatPoint, touchPoint);
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            ((ImageView) floatView).setImageDrawable(null);

            // The image is cleared first so the view no longer draws the bitmap once it is
            // recycled. onCreateFloatView makes a new bitmap for the next drag.
            mFloatBitmap.recycle();
            mFloatBitmap = null;
        }
    }
}
