/*
 * Lists the secondary actions of the device currently selected in the host's Elan and sends the
 * tapped one to that device. The list is built in onCreateView when a device is already selected,
 * and is rebuilt whenever the host calls onDeviceSelected. The host activity must implement
 * ElanInterface, because onAttach casts it.
 */
package cz.dratemex.ihc_mair.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.activity.MainActivity;
import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;

import org.json.JSONException;

public class SecondaryActionFragment extends Fragment implements MainActivity.OnDeviceSelected {
    /**
     * The host activity, stored in onAttach so it is available before onCreateView runs.
     */
    protected ElanInterface mInteface;

    private DragSortListView mList;

    public SecondaryActionFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mInteface = (ElanInterface) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_secondary_actions, container, false);
        view.setBackgroundResource(R.drawable.bcg);

        //init secondary action list
        mList = (DragSortListView) view.findViewById(android.R.id.list);
        // The drag-sort list is used only as a plain list, with dragging turned off.
        mList.setDragEnabled(false);
        mList.setEmptyView(view.findViewById(android.R.id.empty));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectItem(i);
            }
        });
        // The adapter is set only when the host has an Elan with a selected device; otherwise the
        // empty view shows until onDeviceSelected supplies one.
        if (mInteface.getElan() != null && mInteface.getElan().selectedDevice != null)
            mList.setAdapter(new ArrayAdapter<Device.SecondaryAction>(getActivity(),
                    R.layout.item_secondary_action, android.R.id.text1,
                    mInteface.getElan().selectedDevice.secondaryActions));

        return view;
    }

    private void selectItem(int position) {
        // The position indexes the same secondaryActions list that the adapter was built from, so
        // the row and the action match.
        Device.SecondaryAction action = mInteface.getElan().selectedDevice.secondaryActions.get(position);
        Elan elan = mInteface.getElan();
        Device device = mInteface.getElan().selectedDevice;
        try {
            // The target is devicesUrl plus "/" plus the device's serverId, for example
            // ".../devices" and 7 give ".../devices/7"; a JSONException is reported with a short
            // toast.
            Utils.makeAction(elan.configuration.devicesUrl + "/" + device.serverId, action.id);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(Application.getApplication(), R.string.action_failed, Toast.LENGTH_SHORT)
                    .show();
        }
    }


    @Override
    public void onDeviceSelected(Device d) {
        // The argument is not used; the list is rebuilt from the host's currently selected device.
        mList.setAdapter(new ArrayAdapter<Device.SecondaryAction>(getActivity(),
                R.layout.item_secondary_action, android.R.id.text1,
                mInteface.getElan().selectedDevice.secondaryActions));
    }
}
