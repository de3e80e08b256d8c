/*
 * Drives a media-player button panel (play, pause, stop, record, the wind buttons, menu and smart)
 * for the device selected in the controller. When a device is selected, the ten buttons are
 * collected, listeners are attached outside control mode, and each primary action is mapped to its
 * button by showDeviceAction. A matched button is enabled, tagged and removed from the list, and
 * the buttons still listed are invalidated. fillTags tags each button with its bare ActionType.
 */
package cz.dratemex.ihc_mair.fragments.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.model.Device;

import java.util.ArrayList;

/**
 * Implementation of basic player controller
 */
public class PlayerControlFragment extends ControlFragment {

    /**
     * The container is used only for layout parameters; the view is returned unattached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        return view;
    }

    @Override
    protected void fillTags() {
        // Applies the same button-to-ActionType pairing as showDeviceAction, but stores only the
        // type and needs getView() to be non-null.
        getView().findViewById(R.id.player_fw_btn).setTag(Device.ActionType.fw);
        getView().findViewById(R.id.player_pause_btn).setTag(Device.ActionType.pause);
        getView().findViewById(R.id.player_play_btn).setTag(Device.ActionType.play);
        getView().findViewById(R.id.player_rec_btn).setTag(Device.ActionType.rec);
        getView().findViewById(R.id.player_rw_btn).setTag(Device.ActionType.rw);
        getView().findViewById(R.id.player_smart_btn).setTag(Device.ActionType.smart);
        getView().findViewById(R.id.player_stop_btn).setTag(Device.ActionType.stop);
        getView().findViewById(R.id.player_menu_btn).setTag(Device.ActionType.menu);
        getView().findViewById(R.id.player_ff_fw_btn).setTag(Device.ActionType.ff_fw);
        getView().findViewById(R.id.player_ff_rw_btn).setTag(Device.ActionType.ff_rw);
    }

    @Override
    protected void showDeviceAction(Device.PrimaryAction action, ArrayList<View> viewList) {
        // -1 marks an action type with no button on this panel; such actions are left out.
        int viewId = -1;
        switch (action.type) {
            case fw:
                viewId = R.id.player_fw_btn;
                break;
            case pause:
                viewId = R.id.player_pause_btn;
                break;
            case play:
                viewId = R.id.player_play_btn;
                break;
            case rec:
                viewId = R.id.player_rec_btn;
                break;
            case rw:
                viewId = R.id.player_rw_btn;
                break;
            case smart:
                viewId = R.id.player_smart_btn;
                break;
            case stop:
                viewId = R.id.player_stop_btn;
                break;
            case menu:
                viewId = R.id.player_menu_btn;
                break;
            case ff_fw:
                viewId = R.id.player_ff_fw_btn;
                break;
            case ff_rw:
                viewId = R.id.player_ff_rw_btn;
                break;
        }
        if (viewId != -1) {
            View tmp = getView().findViewById(viewId);
            tmp.setOnClickListener(this);
            tmp.setTag(mMode == ControllerMode.primaryActions ? action.type : action); //when is in controller the tag contain the name of the action, otherwise the real action is stored here
            Utils.enableView(tmp);
            // After removal the button escapes invalidation. A duplicate action type finds it
            // already gone, and its action becomes the tag.
            viewList.remove(tmp);
        }
    }

    @Override
    protected void fillPrimaryControlView(ArrayList<View> viewList) {
        // selectedDevice and its primaryActions must be non-null; onDeviceSelected ensures this
        // before calling.
        Device device = mInteface.getElan().selectedDevice;
        for (Device.PrimaryAction action : device.primaryActions) {
            showDeviceAction(action, viewList);
        }

        //Remove all non-used button
        Utils.invalidateViews(viewList);
    }

    @Override
    public void onDeviceSelected(Device selected) {
        // Nothing happens until the controller, the inflated view and a selected device exist. The
        // device comes from getElan().selectedDevice, not from the argument.
        if (mInteface.getElan() != null && getView() != null && mInteface.getElan().selectedDevice != null) {

            Device device = mInteface.getElan().selectedDevice;
            Utils.validateDefaultView(getView(), device.primaryActions, this, this, mMode != ControllerMode.control);
            ArrayList<View> viewList = new ArrayList<>();
            // The order of this list does not matter, because matched buttons are removed by
            // identity, not by position.
            viewList.add(getView().findViewById(R.id.player_fw_btn));
            viewList.add(getView().findViewById(R.id.player_pause_btn));
            viewList.add(getView().findViewById(R.id.player_play_btn));
            viewList.add(getView().findViewById(R.id.player_rec_btn));
            viewList.add(getView().findViewById(R.id.player_rw_btn));
            viewList.add(getView().findViewById(R.id.player_smart_btn));
            viewList.add(getView().findViewById(R.id.player_stop_btn));
            viewList.add(getView().findViewById(R.id.player_menu_btn));
            viewList.add(getView().findViewById(R.id.player_ff_rw_btn));
            viewList.add(getView().findViewById(R.id.player_ff_fw_btn));

            //Register Click Event when this is not control panel
            if (mMode != ControllerMode.control) {
                for (View view : viewList) {
                    // Long-click handling exists only outside control mode; showDeviceAction adds
                    // just a click listener.
                    view.setOnClickListener(this);
                    view.setOnLongClickListener(this);
                }
            }


            //Remove all button when no primary action is found
            if (device.primaryActions == null) {
                // Without an action list all ten buttons are invalidated. An empty list ends the
                // same way through fillPrimaryControlView.
                Utils.invalidateViews(viewList);
            } else {
                fillPrimaryControlView(viewList);
            }
        }

    }
}
