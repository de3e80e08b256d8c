/*
 * Builds a remote-control navigation pad (arrows, OK, tools, return, info, exit) for the selected
 * device and links each pad button to a matching primary action. onDeviceSelected collects the
 * nine buttons and, outside control mode, gives them click and long-click listeners. It then runs
 * every primary action through showDeviceAction, which enables and tags the matching button and
 * drops it from the list. The buttons no action claimed are invalidated afterwards. fillTags
 * labels each button with its ActionType by the same pairing.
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
 * Implementation of basic navigation layout.
 */
public class NavigationControlFragment extends ControlFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout for this fragment, narrow screens get the compact variant
        View view;
        // widthPixels counts physical pixels, not dp: a 480 px wide screen gets the compact layout
        // and a 1080 px one the full layout. Both layouts need all nine ids used below, since a
        // missing id would give a null view and the listener loop would throw.
        if (getResources().getDisplayMetrics().widthPixels < 500) {
            view = inflater.inflate(R.layout.fragment_navigation_lowdpi, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_navigation, container, false);
        }
        return view;
    }


    @Override
    public void onDeviceSelected(Device selected) {
        // Same guard as the other control fragments: it needs the controller, the view and a
        // selected device, and it ignores the passed device in favour of getElan().selectedDevice.
        if (mInteface.getElan() != null && getView() != null && mInteface.getElan().selectedDevice != null) {

            Device device = mInteface.getElan().selectedDevice;
            Utils.validateDefaultView(getView(), device.primaryActions, this, this, mMode != ControllerMode.control);
            // Holds the nine pad buttons; those still listed after matching are the unused ones.
            ArrayList<View> viewList = new ArrayList<>();
            viewList.add(getView().findViewById(R.id.navigationTools));
            viewList.add(getView().findViewById(R.id.navigationReturn));
            viewList.add(getView().findViewById(R.id.navigationInfo));
            viewList.add(getView().findViewById(R.id.navigationExit));
            viewList.add(getView().findViewById(R.id.navigationOkBtn));
            viewList.add(getView().findViewById(R.id.navigationUp));
            viewList.add(getView().findViewById(R.id.navigationDown));
            viewList.add(getView().findViewById(R.id.navigationLeft));
            viewList.add(getView().findViewById(R.id.navigationRight));


            //Register Click Event when this is not control panel
            if (mMode != ControllerMode.control) {
                for (View view : viewList) {
                    // Outside control mode every button also gets a long-click listener, even one
                    // that ends up invalidated.
                    view.setOnClickListener(this);
                    view.setOnLongClickListener(this);
                }
            }


            //Remove all button when no primary action is found
            if (device.primaryActions == null) {
                // A device without a primary action list leaves the whole pad invalidated.
                Utils.invalidateViews(viewList);
            } else {
                fillPrimaryControlView(viewList);
            }
        }
    }

    @Override
    protected void fillTags() {
        // Tags each button with its ActionType only, with no link to a concrete action of the
        // device.
        getView().findViewById(R.id.navigationTools).setTag(Device.ActionType.tools);
        getView().findViewById(R.id.navigationReturn).setTag(Device.ActionType.return_type);
        getView().findViewById(R.id.navigationInfo).setTag(Device.ActionType.sub_info);
        getView().findViewById(R.id.navigationExit).setTag(Device.ActionType.sub_exit);
        getView().findViewById(R.id.navigationOkBtn).setTag(Device.ActionType.ok);
        getView().findViewById(R.id.navigationUp).setTag(Device.ActionType.arrow_up);
        getView().findViewById(R.id.navigationDown).setTag(Device.ActionType.arrow_down);
        getView().findViewById(R.id.navigationLeft).setTag(Device.ActionType.arrow_left);
        getView().findViewById(R.id.navigationRight).setTag(Device.ActionType.arrow_right);
    }

    @Override
    protected void showDeviceAction(Device.PrimaryAction action, ArrayList<View> viewList) {
        // Action types outside the nine cases below keep -1 and change nothing.
        int viewId = -1;
        switch (action.type) {
            case tools:
                viewId = R.id.navigationTools;
                break;
            case return_type:
                viewId = R.id.navigationReturn;
                break;
            case sub_info:
                viewId = R.id.navigationInfo;
                break;
            case sub_exit:
                viewId = R.id.navigationExit;
                break;
            case ok:
                viewId = R.id.navigationOkBtn;
                break;
            case arrow_up:
                viewId = R.id.navigationUp;
                break;
            case arrow_down:
                viewId = R.id.navigationDown;
                break;
            case arrow_right:
                viewId = R.id.navigationRight;
                break;
            case arrow_left:
                viewId = R.id.navigationLeft;
                break;
        }
        if(viewId!=-1) {
            View tmp = getView().findViewById(viewId);
            tmp.setOnClickListener(this);
            tmp.setTag(mMode == ControllerMode.primaryActions ? action.type : action); //when is in controller the tag contain the name of the action, otherwise the real action is stored here
            Utils.enableView(tmp);
            // Taking the button off the list keeps it out of the invalidateViews call in
            // fillPrimaryControlView.
            viewList.remove(tmp);
        }
    }

    @Override
    protected void fillPrimaryControlView(ArrayList<View> viewList) {
        // Relies on the null checks done in onDeviceSelected. Example: arrow_up and ok enable
        // navigationUp and navigationOkBtn, and the other seven buttons are invalidated.
        Device device = mInteface.getElan().selectedDevice;
        for (Device.PrimaryAction action : device.primaryActions) {
            showDeviceAction(action, viewList);
        }


        //Remove all non-used button
        Utils.invalidateViews(viewList);
    }
}
