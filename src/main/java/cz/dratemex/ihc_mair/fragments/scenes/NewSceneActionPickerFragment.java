/*
 * Lets the user pick one device of the current elan and check any of its actions, which are then
 * appended to the scene held by the host activity. On a fresh start the device loader fills the
 * list with the first device in the cursor; the DevicePicker dialog or the device saved in the
 * bundle can replace it, and both go through onDeviceSelected. That method merges the device's
 * primary and secondary actions, sorts them by text and binds them to the list. The done menu item
 * turns each checked row into a SceneAction on the shared scene and pops the back stack.
 */
package cz.dratemex.ihc_mair.fragments.scenes;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.activity.MainActivity;
import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.common.ResourceManager;
import cz.dratemex.ihc_mair.fragments.dialogs.DevicePicker;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Device.PrimaryAction;
import cz.dratemex.ihc_mair.model.Device.SecondaryAction;
import cz.dratemex.ihc_mair.model.Scene.SceneAction;
import cz.dratemex.ihc_mair.provider.DeviceMeta;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NewSceneActionPickerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, MainActivity.OnDeviceSelected {

    private ListView mList;
    /**
     * Actions in the order shown. List position p maps to index p - 1 here, because the list
     * carries one header row. A new list is built on every onDeviceSelected call.
     */
    private ArrayList<PrimaryAction> mData;
    /**
     * Set in onAttach by casting the host activity, so the host must implement SceneInterface. It
     * supplies both the scene being edited and the current elan.
     */
    protected ElanInterface.SceneInterface mInteface;
    /**
     * Device whose actions are listed. It is saved under "device" in onSaveInstanceState and read
     * back in onCreateView.
     */
    private Device mPickedDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the done item from R.menu.new_scene_action would never be shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.new_scene_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.setupDone:

                // The array can hold unchecked positions with a false value, so each entry is
                // tested. Keys are list positions, header included: checking the first action row
                // gives key 1, which maps to mData index 0.
                SparseBooleanArray checked = mList.getCheckedItemPositions();
                int count = checked.size();

                for (int i = 0; i < count; i++) {
                    if (checked.valueAt(i)) {
                        // list positions include the header view
                        PrimaryAction action = mData.get(checked.keyAt(i) - 1);

                        String actionId;
                        // Secondary actions are stored by their id and primary actions by their
                        // type name. SceneDetailFragment looks actions up by the same two keys
                        // when it rebuilds its rows.
                        if (action instanceof SecondaryAction) {
                            actionId = ((SecondaryAction) action).id;
                        } else {
                            actionId = action.type.toString();
                        }
                        // A delay of -1 keeps this row from being read as a wait, because
                        // SceneDetailFragment treats only a positive delay without a matching
                        // device as a wait.
                        mInteface.getScene().actions.add(new SceneAction(mPickedDevice.serverId, actionId, -1));
                    }
                }

                // Returns to the previous screen; the new actions stay on the shared scene object.
                getFragmentManager().popBackStack();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mInteface = (ElanInterface.SceneInterface) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On a fresh start the loader picks the first device. On recreation the loader is not
        // started and the saved device is used instead, and onViewCreated lists its actions again.
        if (savedInstanceState == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            mPickedDevice = (Device) savedInstanceState.getSerializable("device");
        }

        View rootView = inflater.inflate(R.layout.fragment_new_scene_action, container, false);

        // Tapping the device area opens the picker for this elan. The picker reports its choice
        // back through onDeviceSelected.
        rootView.findViewById(R.id.new_scene_device_container).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DevicePicker dialog = DevicePicker.newInstance(mInteface.getElan()._id,false);
                dialog.setOnDeviceSelected(NewSceneActionPickerFragment.this);
                dialog.show(getFragmentManager(), "devicePickerDialog");
            }
        });



        // A 20 dp spacer added as a non-selectable header. It shifts every action row's list
        // position by one, which the done handler undoes.
        View view = new View(getActivity());
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, Application.getDpInt(20)));
        mList = (ListView) rootView.findViewById(android.R.id.list);
        mList.setEmptyView(rootView.findViewById(android.R.id.empty));
        mList.addHeaderView(view, null, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the saved device fills the list again.
        if (mPickedDevice != null) {
            onDeviceSelected(mPickedDevice);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("device", mPickedDevice);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int cursorId, Bundle bundle) {
        return DeviceMeta.getLoader(getActivity(), mInteface.getElan()._id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // Only the first device in the cursor is used. An empty cursor leaves the list unset, so
        // the empty view shows.
        if (cursor.moveToFirst()) {
            onDeviceSelected(DeviceMeta.make(cursor));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Binds each action to a checkable text row plus a small icon. Secondary actions show their
     * own name and a fixed icon; primary actions take their text, icon and short label from
     * ResourceManager by type.
     */
    private class DeviceActionsAdapter extends ArrayAdapter<PrimaryAction> {

        private LayoutInflater mInflater;

        public DeviceActionsAdapter(Context context, ArrayList<PrimaryAction> data) {
            super(context, 0, data);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled: convertView is reused when given and inflated only when null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_new_scene_device_action, parent, false);
            }

            PrimaryAction action = getItem(position);

            CheckedTextView text1 = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            if (action instanceof SecondaryAction) {
                text1.setText(((SecondaryAction)action).name);
            } else {
                text1.setText(ResourceManager.actionTypeToText(action.type));
            }


            TextView icon = (TextView) convertView.findViewById(R.id.device_type_icon);
            if (action instanceof SecondaryAction) {
                // The icon text is cleared, because a recycled row may still hold a primary
                // action's label.
                icon.setText(null);
                icon.setBackgroundResource(R.drawable.ic_small_secondary_action);
            } else {
                
                icon.setBackgroundResource(ResourceManager.actionTypeToIcon(action.type));
                int nameId = ResourceManager.actionTypeToName(action.type);
                // A value of -1 means there is no short label resource for this type, so the text
                // is cleared.
                if (nameId > 0) {
                    icon.setText(nameId);
                } else {
                    icon.setText(null);
                }
            }
            return convertView;
        }
    }

    @Override
    public void onDeviceSelected(Device device) {
        mPickedDevice = device;
        mData = new ArrayList<PrimaryAction>();

        if (mPickedDevice.primaryActions != null) {
            mData.addAll(mPickedDevice.primaryActions);
        }

        if (mPickedDevice.secondaryActions != null) {
            mData.addAll(mPickedDevice.secondaryActions);
        }

        // Primary actions are added before secondary ones, but the sort fixes the final order.
        // Collections.sort is stable, so equal texts keep that primary-first order.
        Collections.sort(mData, new Comparator<PrimaryAction>() {
            @Override
            public int compare(PrimaryAction action, PrimaryAction action2) {

                // NFD splits accented letters into a base letter plus a combining mark, so "č"
                // becomes "c" and a mark and sorts beside "c" instead of after "z". compareTo
                // still compares UTF-16 code units, so upper case sorts before lower case.
                String n1 = Normalizer.normalize(action.getStringText(), Normalizer.Form.NFD);
                String n2 = Normalizer.normalize(action2.getStringText(), Normalizer.Form.NFD);

                return n1.compareTo(n2);
            }
        });

        // Each call replaces the adapter with one built on the new mData.
        mList.setAdapter(new DeviceActionsAdapter(getActivity(), mData));
        ImageView iconImage = (ImageView) getView().findViewById(R.id.iconView);
        // The header shows the picked device's type icon.
        iconImage.setImageResource(ResourceManager.deviceTypeToIcon(mPickedDevice.deviceType));
        TextView type = (TextView) getView().findViewById(R.id.deviceType);
        type.setText(ResourceManager.deviceTypeToText(mPickedDevice.deviceType));
        type.setText(mPickedDevice.name);
    }


}
