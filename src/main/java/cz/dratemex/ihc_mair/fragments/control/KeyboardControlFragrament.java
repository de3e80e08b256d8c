/*
 * Shows a numeric and lettered remote-control keypad for the device currently selected in
 * mInteface.getElan() and binds each key to one of that device's primary actions. onDeviceSelected
 * gathers all sixteen key views into a candidate list and registers listeners outside control
 * mode. It then hands the list to fillPrimaryControlView, which calls showDeviceAction once per
 * primary action. Each matched key is enabled, tagged and taken off the list, so the keys left
 * over at the end are the ones passed to Utils.invalidateViews. fillTags separately labels every
 * key with its ActionType, using the same key-to-type pairing as showDeviceAction.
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
 * Implementation of basic keyboard layout.
 */
public class KeyboardControlFragrament  extends ControlFragment {


    /**
     * Inflates with attachToRoot false, so the container supplies only layout parameters and the
     * fragment's host attaches the returned view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_keyboard, container, false);
        return view;
    }

    @Override
    public void onDeviceSelected(Device selected) {
        // Does nothing unless the controller, the inflated view and a selected device all exist,
        // so a call made before onCreateView has run is harmless. The device is always read from
        // getElan().selectedDevice; the selected argument is not used.
        if(mInteface.getElan()!=null && getView()!=null && mInteface.getElan().selectedDevice!=null) {
            Device device = mInteface.getElan().selectedDevice;
            // The fragment is passed as both listener arguments, and the last argument is true in
            // every mode except control.
            Utils.validateDefaultView(getView(),device.primaryActions,this,this,mMode!=ControllerMode.control);
            // This list is the pool of keys still without an action; showDeviceAction shrinks it,
            // and whatever remains is invalidated.
            ArrayList<View> viewList = new ArrayList<>();
            viewList.add(getView().findViewById(R.id.keyA));
            viewList.add(getView().findViewById(R.id.keyB));
            viewList.add(getView().findViewById(R.id.keyC));
            viewList.add(getView().findViewById(R.id.keyD));
            viewList.add(getView().findViewById(R.id.keyChannel));
            viewList.add(getView().findViewById(R.id.keyTelext));
            viewList.add(getView().findViewById(R.id.keyOne));
            viewList.add(getView().findViewById(R.id.keyTwo));
            viewList.add(getView().findViewById(R.id.keyThree));
            viewList.add(getView().findViewById(R.id.keyFour));
            viewList.add(getView().findViewById(R.id.keyFive));
            viewList.add(getView().findViewById(R.id.keySix));
            viewList.add(getView().findViewById(R.id.keySeven));
            viewList.add(getView().findViewById(R.id.keyEight));
            viewList.add(getView().findViewById(R.id.keyNine));
            viewList.add(getView().findViewById(R.id.keyZero));
            //Register Click Event when this is not control panel
            if(mMode!=ControllerMode.control){
                for(View view : viewList){
                    // Long-click listeners are attached only here, so in control mode a key
                    // receives just the click listener that showDeviceAction sets.
                    view.setOnClickListener(this);
                    view.setOnLongClickListener(this);
                }
            }

            //Remove all button when no primary action is found
            if(device.primaryActions==null){
                // With a null action list all sixteen keys are invalidated. An empty list takes
                // the else branch and reaches the same result, because the loop in
                // fillPrimaryControlView adds nothing.
                Utils.invalidateViews(viewList);
            }else{
                fillPrimaryControlView(viewList);
            }
        }
    }


    @Override
    protected void fillTags() {
        // Tags each key with its bare ActionType whatever the device offers, and leaves listeners
        // and enabled state alone; getView() must be non-null here.
        getView().findViewById(R.id.keyA).setTag(Device.ActionType.button_a);
        getView().findViewById(R.id.keyB).setTag(Device.ActionType.button_b);
        getView().findViewById(R.id.keyC).setTag(Device.ActionType.button_c);
        getView().findViewById(R.id.keyD).setTag(Device.ActionType.button_d);
        getView().findViewById(R.id.keyChannel).setTag(Device.ActionType.button_channel);
        getView().findViewById(R.id.keyTelext).setTag(Device.ActionType.button_keyboard);
        getView().findViewById(R.id.keyOne).setTag(Device.ActionType.button_one);
        getView().findViewById(R.id.keyTwo).setTag(Device.ActionType.button_two);
        getView().findViewById(R.id.keyThree).setTag(Device.ActionType.button_three);
        getView().findViewById(R.id.keyFour).setTag(Device.ActionType.button_four);
        getView().findViewById(R.id.keyFive).setTag(Device.ActionType.button_five);
        getView().findViewById(R.id.keySix).setTag(Device.ActionType.button_six);
        getView().findViewById(R.id.keySeven).setTag(Device.ActionType.button_seven);
        getView().findViewById(R.id.keyEight).setTag(Device.ActionType.button_eight);
        getView().findViewById(R.id.keyNine).setTag(Device.ActionType.button_nine);
        getView().findViewById(R.id.keyZero).setTag(Device.ActionType.button_zero);
    }

    @Override
    protected void showDeviceAction(Device.PrimaryAction action, ArrayList<View> viewList) {
        // -1 stays as a sentinel for action types this keypad has no key for, and such actions are
        // skipped.
        int viewId = -1;
        switch (action.type) {
            case button_a:
                viewId = R.id.keyA;
                break;
            case button_b:
                viewId = R.id.keyB;
                break;
            case button_c:
                viewId = R.id.keyC;
                break;
            case button_d:
                viewId = R.id.keyD;
                break;
            case button_channel:
                viewId = R.id.keyChannel;
                break;
            case button_keyboard:
                viewId = R.id.keyTelext;
                break;
            case button_one:
                viewId = R.id.keyOne;
                break;
            case button_two:
                viewId = R.id.keyTwo;
                break;
            case button_three:
                viewId = R.id.keyThree;
                break;
            case button_four:
                viewId = R.id.keyFour;
                break;
            case button_five:
                viewId = R.id.keyFive;
                break;
            case button_six:
                viewId = R.id.keySix;
                break;
            case button_seven:
                viewId = R.id.keySeven;
                break;
            case button_eight:
                viewId = R.id.keyEight;
                break;
            case button_nine:
                viewId = R.id.keyNine;
                break;
            case button_zero:
                viewId = R.id.keyZero;
                break;
        }
        if(viewId!=-1) {
            View tmp = getView().findViewById(viewId);
            tmp.setOnClickListener(this);
            tmp.setTag(mMode == ControllerMode.primaryActions ? action.type : action); //when is in controller the tag contain the name of the action, otherwise the real action is stored here
            Utils.enableView(tmp);
            // Removal is by identity. If two actions share a type, the second finds the key
            // already removed, remove returns false, and the key keeps the later action as its
            // tag.
            viewList.remove(tmp);
        }
    }

    @Override
    protected void fillPrimaryControlView(ArrayList<View> viewList) {
        // Assumes getElan(), selectedDevice and primaryActions are all non-null; onDeviceSelected
        // checks these before calling.
        Device device = mInteface.getElan().selectedDevice;
        // Example: actions button_one and button_a enable keyOne and keyA, and the other 14 keys
        // remain in the list and are invalidated below.
        for (Device.PrimaryAction action : device.primaryActions) {
            showDeviceAction(action, viewList);
        }

        //Remove all non-used button
        Utils.invalidateViews(viewList);
    }
}
