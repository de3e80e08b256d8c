/*
 * Base fragment for a device remote panel, run in one of two modes read from the "mode" argument.
 * In control mode, tapping a button sends its stored primary action to the selected device. In
 * primaryActions mode, tapping asks the IR endpoint for a code, turns the reply into a new
 * PrimaryAction, and may first ask which LED to use; a long press removes every action of that
 * button's type. After each change the panel is redrawn by calling onDeviceSelected(null).
 * Subclasses provide the button tags and the code that enables buttons for each action. The host
 * must implement ElanInterface, because onAttach casts it.
 */
package cz.dratemex.ihc_mair.fragments.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.activity.MainActivity;
import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.fragments.dialogs.ProgressDialogFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.network.NetworkUtils;
import cz.dratemex.ihc_mair.provider.DeviceMeta;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ControlFragment extends Fragment implements
        MainActivity.OnDeviceSelected, View.OnClickListener, View.OnLongClickListener {

    /**
     * control sends stored actions to the device; primaryActions edits the list of actions itself.
     */
    public enum ControllerMode {
        control,
        primaryActions;
    }

    protected ElanInterface mInteface;

    protected ControllerMode mMode;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mInteface = (ElanInterface) activity;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must hold a ControllerMode under "mode"; onClick and onLongClick switch on
        // mMode, so a missing value makes them throw.
        mMode = (ControllerMode) getArguments().getSerializable("mode");

        // ActionType tags are set up front only for editing; in control mode the subclass tags
        // enabled buttons with their PrimaryAction instead.
        if(mMode != ControllerMode.control) {
            fillDefaultTag();
            fillTags();
        }

        // Draws the panel for the first time; subclasses read the device from the host, not from
        // the argument.
        onDeviceSelected(null);
    }

    private void fillDefaultTag() {
        // These quick-button ids must exist in every subclass layout, or getView().findViewById
        // returns null here.
        getView().findViewById(R.id.quickMute).setTag(Device.ActionType.mute);
        getView().findViewById(R.id.quickExit).setTag(Device.ActionType.exit);
        getView().findViewById(R.id.quickInfo).setTag(Device.ActionType.info);
        getView().findViewById(R.id.quickPower).setTag(Device.ActionType.power_off);
    }

    protected abstract void fillTags();

    @Override
    public void onClick(View v) {
        switch (mMode) {
            case control:
                handleControlTouch(v);
                break;
            case primaryActions:
                handlePrimaryActionTouch(v);
                break;
        }
    }

    private void handleControlTouch(View v) {
        // Buttons without an action have no tag in control mode, so tapping them does nothing.
        if (v.getTag() != null) {
            Device.PrimaryAction action = (Device.PrimaryAction) v.getTag();
            Elan elan = mInteface.getElan();
            Device device = mInteface.getElan().selectedDevice;
            try {
                // The action's type name is sent as the action to the device's URL, built from
                // devicesUrl plus "/" plus serverId.
                Utils.makeAction(elan.configuration.devicesUrl + "/" + device.serverId,
                        action.type.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(Application.getApplication(), R.string.action_failed, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    private void handlePrimaryActionTouch(View v) {
        Elan elan = mInteface.getElan();
        final Device.ActionType type = (Device.ActionType) v.getTag();
        final ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(R.string.awaiting_ir_code);
        fragment.show(getFragmentManager(), null);

        final Handler handler = new Handler();

        // Fallback: if neither listener has run within 120000 ms, the progress dialog is closed
        // and a failure toast is shown; makeRequest is given 110000 as its last argument.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fragment.dismissAllowingStateLoss();
                Toast.makeText(Application.getApplication(), R.string.ir_code_request_failed,
                        Toast.LENGTH_SHORT).show();
            }
        }, 120000);

        Device.PrimaryAction action = actionExists(type);
        // If the button already has an action, its first IR code is appended, for example irUrl
        // plus "/42"; otherwise the bare irUrl is requested.
        String url = elan.configuration.irUrl + ((action != null) ?
                ("/" + action.irCodes.get(0)) : "");

        NetworkUtils.INSTANCE.makeRequest(Request.Method.POST, null, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e(null, response.toString());
                        // Cancels the 120000 ms fallback so it cannot show a failure toast after a
                        // reply has arrived.
                        handler.removeCallbacksAndMessages(null);
                        try {
                            // A reply without an "ir code" integer throws here and ends in the
                            // failure toast, with no action added.
                            int irCode = response.getInt("ir code");
                            final Device.PrimaryAction action = new Device.PrimaryAction();
                            action.irCodes = new ArrayList<Integer>();
                            action.irCodes.add(irCode);
                            action.type = type;
                            // A device with no LED chosen yet sends the action to the LED dialog;
                            // otherwise the device's LED ordinal is used and the action is added
                            // and drawn at once.
                            if (mInteface.getElan().selectedDevice.deviceLed == Device.DeviceLed.none) {
                                showSelectLedDialog(action);
                            } else {
                                action.irLed = mInteface.getElan().selectedDevice.deviceLed.ordinal();
                                mInteface.getElan().selectedDevice.primaryActions.add(action);
                                onDeviceSelected(null);
                            }
                            // The confirmation appears even while the LED dialog is still open, so
                            // it is shown for both branches.
                            showOkDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(Application.getApplication(), R.string.ir_code_request_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Runs after both the success and the JSONException paths, so the progress
                        // dialog always closes on a reply.
                        fragment.dismissAllowingStateLoss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Both the fallback and the progress dialog are cleared before the failure
                        // toast, so the toast is shown only once.
                        handler.removeCallbacksAndMessages(null);
                        fragment.dismissAllowingStateLoss();
                        Toast.makeText(Application.getApplication(), R.string.ir_code_request_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }, 110000);
    }

    private void showOkDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ir_code_request_finished);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // The confirmation closes itself after 2000 ms, and the timer's thread ends with it.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                dialog.dismiss();
                t.cancel();
            }
        }, 2000);
    }

    private void showSelectLedDialog(final Device.PrimaryAction action) {

        // This dialog is only shown in primaryActions mode; in control mode the learned action is
        // neither shown nor added.
        if (mMode == ControllerMode.primaryActions) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.select_led_title).setItems(R.array.led_settings_values,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The list position picks the LED: 0 gives DeviceLed.one, 1 gives
                            // DeviceLed.two and 2 gives DeviceLed.three, each stored as its
                            // ordinal.
                            switch (which) {
                                case 0:
                                    action.irLed = Device.DeviceLed.one.ordinal();
                                    break;
                                case 1:
                                    action.irLed = Device.DeviceLed.two.ordinal();
                                    break;
                                case 2:
                                    action.irLed = Device.DeviceLed.three.ordinal();
                                    break;
                            }
                            // Saves the chosen LED on the device and persists it through
                            // DeviceMeta, so later codes for this device skip the dialog.
                            mInteface.getElan().selectedDevice.deviceLed = Device.DeviceLed.values()[action.irLed];
                            DeviceMeta.updateLed(mInteface.getElan().selectedDevice.deviceLed,
                                    mInteface.getElan().selectedDevice._id);
                            mInteface.getElan().selectedDevice.primaryActions.add(action);
                            onDeviceSelected(null);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (mMode) {
            case primaryActions:
                handlePrimaryLongClick(v);
                break;
        }
        // Returns true in every mode, so a long press never also counts as a click.
        return true;
    }

    private void handlePrimaryLongClick(View v) {
        Device.ActionType type = (Device.ActionType) v.getTag();
        if (mInteface.getElan().selectedDevice.primaryActions != null) {
            // Walks backwards so that removing index i does not shift entries not yet checked; for
            // types [a, b, a], clearing a removes index 2 and then index 0.
            for (int i = mInteface.getElan().selectedDevice.primaryActions.size() - 1; i >= 0; i--) {
                Device.PrimaryAction action = mInteface.getElan().selectedDevice.primaryActions.get(i);
                if (action.type == type) {
                    mInteface.getElan().selectedDevice.primaryActions.remove(i);
                }
            }
            // Redraws only when a list existed; with a null list there was nothing to remove.
            onDeviceSelected(null);
        }
    }

    /**
     * Returns the first action of the given type, or null when the device has no action list or no
     * action of that type.
     */
    private Device.PrimaryAction actionExists(Device.ActionType type) {
        if (mInteface.getElan().selectedDevice.primaryActions == null)
            return null;

        for (Device.PrimaryAction action : mInteface.getElan().selectedDevice.primaryActions)
            if (action.type == type)
                return action;

        return null;
    }

    /**
     * Enables buttons for the selected device's primary actions and invalidates whatever is left
     * in viewList.
     */
    protected abstract void fillPrimaryControlView(ArrayList<View> viewList);

    /**
     * Enables the button for one action and removes that button from viewList so it is not
     * invalidated.
     */
    protected abstract void showDeviceAction(Device.PrimaryAction action, ArrayList<View> viewList);
}
