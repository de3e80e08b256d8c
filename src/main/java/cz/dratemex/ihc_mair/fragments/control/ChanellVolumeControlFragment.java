/*
 * Volume, channel, channel-select and guide buttons for a device remote, on top of the quick
 * buttons that ControlFragment handles. The layout is chosen by screen width. onDeviceSelected
 * collects the six buttons and lets Utils prepare the view. Outside control mode it then gives
 * every button click and long-click listeners. Each primary action of the device enables its
 * matching button, and the buttons left over are invalidated. The tag on an enabled button depends
 * on the mode: an ActionType while primary actions are being edited, or the PrimaryAction itself
 * in control mode, which is what ControlFragment's click handlers cast it to.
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

public class ChanellVolumeControlFragment extends ControlFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // The narrower layout is used below 500 pixels of width, so a 480-pixel-wide screen gets
        // the low-density layout and a 720-pixel-wide one gets the normal one.
        if (getResources().getDisplayMetrics().widthPixels < 500)
            v = inflater.inflate(R.layout.fragment_ch_vol_lowdpi, container, false);
        else
            v = inflater.inflate(R.layout.fragment_ch_vol, container, false);
        return v;
    }

    @Override
    public void onDeviceSelected(Device d) {
        // ControlFragment calls this with null from onActivityCreated, which can be before any
        // Elan or device is selected, so the method returns without drawing.
        if (mInteface.getElan() == null || getView() == null
                || mInteface.getElan().selectedDevice == null)
            return;

        Device device = mInteface.getElan().selectedDevice;
        // The last argument is true in every mode except control.
        Utils.validateDefaultView(getView(), device.primaryActions, this, this,
                mMode != ControllerMode.control);

        ArrayList<View> viewList = new ArrayList<View>();
        viewList.add(getView().findViewById(R.id.kapkaPlus));
        viewList.add(getView().findViewById(R.id.kapkaMinus));
        viewList.add(getView().findViewById(R.id.kapkaArrowUp));
        viewList.add(getView().findViewById(R.id.kapkaArrowDown));
        viewList.add(getView().findViewById(R.id.channelBtn));
        viewList.add(getView().findViewById(R.id.guideBtn));

        // While actions are being edited, every button gets listeners, even one without an action,
        // so it can be tapped to request a new IR code or long-pressed to clear its actions.
        if (mMode != ControllerMode.control) {
            //set onclick and onlongclick listeners for all views
            for (View view : viewList) {
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }
        }

        //if there are some primary actions set
        if (device.primaryActions == null) {
            // A device with no primary-action list gets all six buttons invalidated.
            Utils.invalidateViews(viewList);
            return;
        }

        fillPrimaryControlView(viewList);
    }

    /**
     * ControlFragment calls this only outside control mode, after it has tagged the quick buttons,
     * so each button carries the ActionType that a tap or long press would learn or clear.
     */
    @Override
    protected void fillTags() {
        getView().findViewById(R.id.kapkaPlus).setTag(Device.ActionType.volume_up);
        getView().findViewById(R.id.kapkaMinus).setTag(Device.ActionType.volume_down);
        getView().findViewById(R.id.kapkaArrowUp).setTag(Device.ActionType.channel_up);
        getView().findViewById(R.id.kapkaArrowDown).setTag(Device.ActionType.channel_down);
        getView().findViewById(R.id.channelBtn).setTag(Device.ActionType.channel_select);
        getView().findViewById(R.id.guideBtn).setTag(Device.ActionType.guide);
    }

    @Override
    protected void showDeviceAction(Device.PrimaryAction action, ArrayList<View> viewList) {
        int viewId;
        // Maps an action type to its button; any other type gets -1 and is ignored by this panel.
        switch (action.type) {
            case volume_down:
                viewId = R.id.kapkaMinus;
                break;
            case volume_up:
                viewId = R.id.kapkaPlus;
                break;
            case channel_down:
                viewId = R.id.kapkaArrowDown;
                break;
            case channel_up:
                viewId = R.id.kapkaArrowUp;
                break;
            case channel_select:
                viewId = R.id.channelBtn;
                break;
            case guide:
                viewId = R.id.guideBtn;
                break;
            default:
                viewId = -1;
        }
        if (viewId != -1) {
            View tmp = getView().findViewById(viewId);
            tmp.setOnClickListener(this);
            // The tag type follows the mode because the click handlers cast it differently: to
            // ActionType when editing and to PrimaryAction in control mode.
            switch (mMode) {
                case primaryActions:
                    tmp.setTag(action.type);
                    break;
                case control:
                    tmp.setTag(action);
            }
            Utils.enableView(tmp);
            // The button is taken out of the list so the final invalidateViews leaves it alone; a
            // second action of the same type finds it already gone and removes nothing.
            viewList.remove(tmp);
        }
    }

    @Override
    protected void fillPrimaryControlView(ArrayList<View> viewList) {
        Device device = mInteface.getElan().selectedDevice;
        for (Device.PrimaryAction action : device.primaryActions) {
            showDeviceAction(action, viewList);
        }
        // Only buttons that matched none of the device's actions are left here to be invalidated.
        Utils.invalidateViews(viewList);
    }
}
