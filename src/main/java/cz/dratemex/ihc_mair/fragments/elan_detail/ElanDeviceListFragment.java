/*
 * Shows the devices of the host's elan from a DeviceMeta cursor loader keyed by that elan's _id.
 * Each row is bound to a Device built from the cursor and stored as the row's tag, and onItemClick
 * reads that tag back. The host must implement ElanInterface and must be a SettingsActivity,
 * because both the add item and a tap cast getActivity to it. The adapter is made in onCreateView
 * before the loader starts in onActivityCreated, so the loader callbacks always find an adapter.
 */
package cz.dratemex.ihc_mair.fragments.elan_detail;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.common.ResourceManager;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.provider.DeviceMeta;

/**
 * Lists the devices of the host's elan. Add opens the new-device form; a tap makes the device the
 * elan's selected device and opens its settings.
 */
public class ElanDeviceListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    private ElanInterface mInterface;
    private CursorAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mInterface = (ElanInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup, container, false);
        // The adapter starts with no cursor and does not requery. The loader supplies every cursor
        // through swapCursor.
        mAdapter = new CursorAdapter(getActivity(), null, false) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.item_menu_device_picker, parent, false);
            }

            @Override
            public void bindView(View row, Context context, Cursor cursor) {
                // Each bind makes a new Device from the cursor's current row.
                Device device = DeviceMeta.make(cursor);
                TextView text = (TextView) row.findViewById(android.R.id.text1);
                text.setText(device.name);
                text.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.deviceTypeToIcon(device.deviceType), 0,
                        R.drawable.ic_drawer_arrow, 0);
                // Rows are recycled, so the tag is reset on every bind to match the text shown.
                row.setTag(device);
            }
        };
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // The empty view shows while the cursor is null or has no rows.
        list.setEmptyView(view.findViewById(android.R.id.empty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with id 0 and reconnects this fragment as its
        // callback.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.secondary_action_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.setupAdd) {
            ((SettingsActivity) getActivity()).showNewDevice(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The same object becomes the selected device and the settings' device, so the settings
        // screens that read the elan's selected device see their own edits.
        Device device = (Device) view.getTag();
        mInterface.getElan().selectedDevice = device;
        ((SettingsActivity) getActivity()).showDeviceSettings(device);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The host's elan must be set before this runs, because its _id selects the devices.
        return DeviceMeta.getLoader(getActivity(), mInterface.getElan()._id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor. The loader owns and closes it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The reference is dropped so the adapter never reads a cursor the loader has closed.
        mAdapter.swapCursor(null);
    }
}
