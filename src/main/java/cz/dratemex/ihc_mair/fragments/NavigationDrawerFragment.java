package cz.dratemex.ihc_mair.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.common.ResourceManager;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.provider.DeviceMeta;
import cz.dratemex.ihc_mair.provider.ElanLoader;
import cz.dratemex.ihc_mair.provider.ElanMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer: every stored elan followed by its devices, as ElanLoader lists them, and
 * a last entry that opens the settings. Tapping a device makes it the main device.
 */
public class NavigationDrawerFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<NavigationDrawerFragment.Item>>,
        AdapterView.OnItemClickListener {

    public enum MenuItemType {
        elan, device
    }

    /**
     * One drawer row. Elan rows leave device null; device rows carry their elan too.
     */
    public static class Item {
        public Elan elan;
        public Device device;
        public MenuItemType type;
    }

    /**
     * Shows elan rows as headers that cannot be picked and device rows that can. The selected
     * device of the given elan is marked.
     */
    public static class MainDeviceAdapter extends ArrayAdapter<Item> {
        private final Elan mElan;
        private final int mLayout;
        private final LayoutInflater mInflater;

        public MainDeviceAdapter(Context context, int resource, List<Item> objects, Elan elan, int layout) {
            super(context, resource, objects);
            mElan = elan;
            mLayout = layout;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position).type == MenuItemType.device;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(mLayout, parent, false);
            }
            Item item = getItem(position);
            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            if (item.type == MenuItemType.elan) {
                text.setText(item.elan.name);
                text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_elan_detail, 0, 0, 0);
            } else {
                boolean selected = mElan != null && mElan.selectedDevice != null
                        && mElan._id == item.elan._id && mElan.selectedDevice._id == item.device._id;
                text.setText(item.device.name);
                text.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.deviceTypeToIcon(item.device.deviceType), 0,
                        selected ? R.drawable.ic_picker_on : 0, 0);
            }
            return convertView;
        }
    }

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private final List<Item> mItems = new ArrayList<Item>();
    private ElanInterface mInterface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_elan_detail, container, false);
        list.setBackgroundResource(R.drawable.bcg_settings);
        TextView settings = (TextView) inflater.inflate(R.layout.item_menu_device_picker, list, false);
        settings.setText(R.string.drawer_settings);
        settings.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_drawer_settings, 0, 0, 0);
        list.addFooterView(settings);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mInterface = (ElanInterface) getActivity();
        // The stored selected elan becomes the activity's elan at start.
        handStoredElan();
        getLoaderManager().initLoader(0, null, this);
    }

    private void handStoredElan() {
        long elanId = ElanMeta.getSelected();
        if (elanId >= 0) {
            mInterface.setElan(ElanMeta.getElan(elanId));
        }
    }

    /**
     * Called by the activity with the id of this fragment's view and the drawer that holds it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        if (position >= mItems.size()) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
            return;
        }
        Item item = mItems.get(position);
        DeviceMeta.updateSelected(item.device._id);
        ElanMeta.updateSelected(item.elan._id);
        mInterface.setElan(item.elan);
    }

    @Override
    public Loader<List<Item>> onCreateLoader(int id, Bundle args) {
        return new ElanLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Item>> loader, List<Item> data) {
        mItems.clear();
        mItems.addAll(data);
        // The first elan stored while the activity runs becomes its elan too.
        if (mInterface.getElan() == null) {
            handStoredElan();
        }
        // A new adapter each time, so the mark follows the activity's current elan.
        ((ListView) getView()).setAdapter(new MainDeviceAdapter(getActivity(), -1, mItems, mInterface.getElan(),
                R.layout.item_menu_device_picker));
    }

    @Override
    public void onLoaderReset(Loader<List<Item>> loader) {
    }
}
