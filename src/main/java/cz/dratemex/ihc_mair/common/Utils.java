/*
 * Helpers used by the screens. They dim, enable and tag the four quick action buttons, and build
 * the JSON that describes a device with its primary and secondary IR actions. They also send one
 * action as a PUT through NetworkUtils, inflate weighted tab items, and check an Elan's firmware
 * behind a progress dialog. Apart from the IR database constants, nothing here keeps state.
 */
package cz.dratemex.ihc_mair.common;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nineoldandroids.view.ViewHelper;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.fragments.dialogs.ProgressDialogFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.network.DownloadElanTask;
import cz.dratemex.ihc_mair.network.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Base address of the IR code database: the system property "ir_database_url" when it is set,
     * else the database's own address. The path constants below are appended to it.
     */
    public static final String IR_DATABASE_URL = System.getProperty("ir_database_url", "https://203.0.113.10:4433");
    public static final String IR_DATABASE_SEARCH = "/ircodes/search";
    public static final String IR_DATABASE_VENDOR = "/ircodes/suggest/vendor";
    public static final String IR_DATABASE_PRODUCT = "/ircodes/suggest/product";
    public static final String IR_DATABASE_DEVICES = "/ircodes/devices";

    /**
     * Dims the view to 30% opacity and drops a PrimaryAction tag left by an earlier device, so in
     * control mode it sends nothing. A learning mode ActionType tag stays, so it can still learn.
     */
    public static void disableView(View view) {
        ViewHelper.setAlpha(view, 0.3F);
        if (view.getTag() instanceof Device.PrimaryAction)
            view.setTag(null);
    }

    /**
     * Only restores opacity. A tag removed by disableView is not put back here, so callers set a
     * new tag, as validateDefaultView does.
     */
    public static void enableView(View view) {
        ViewHelper.setAlpha(view, 1);
    }

    public static void invalidateViews(ArrayList<View> views) {
        for (View tmp : views)
            Utils.disableView(tmp);
    }

    /**
     * Sets up the four quick buttons (exit, info, mute, power) from a device's primary actions. A
     * button whose type appears in the list is enabled, given the click listener and tagged: with
     * the ActionType in setup mode, or with the PrimaryAction itself otherwise. Buttons with no
     * matching action are dimmed. Example: actions [mute, volume_up] enable quickMute, skip
     * volume_up and dim exit, info and power.
     */
    public static void validateDefaultView(View rootVie, ArrayList<Device.PrimaryAction> primaryActions, View.OnLongClickListener onLongClickListener, View.OnClickListener onClickListener, boolean isSetup) {
        if (rootVie == null)
            return;
        ArrayList<View> viewList = new ArrayList<>();
        viewList.add(rootVie.findViewById(R.id.quickExit));
        viewList.add(rootVie.findViewById(R.id.quickInfo));
        viewList.add(rootVie.findViewById(R.id.quickMute));
        viewList.add(rootVie.findViewById(R.id.quickPower));
        // In setup mode every button gets both listeners, even those dimmed below, so unassigned
        // buttons still respond to clicks and long presses.
        if (isSetup)
            for (View tmp : viewList) {
                tmp.setOnClickListener(onClickListener);
                tmp.setOnLongClickListener(onLongClickListener);
            }
        // A null list means there are no primary actions, so all four buttons are dimmed.
        if (primaryActions == null) {
            invalidateViews(viewList);
        } else {
            for (Device.PrimaryAction primaryAction : primaryActions) {
                int resoureId = -1;
                switch (primaryAction.type) {
                    case mute:
                        resoureId = R.id.quickMute;
                        break;
                    case exit:
                        resoureId = R.id.quickExit;
                        break;
                    case info:
                        resoureId = R.id.quickInfo;
                        break;
                    case power_off:
                        resoureId = R.id.quickPower;
                        break;
                }
                if (resoureId == -1) {
                    continue;
                }
                View tmp = rootVie.findViewById(resoureId);
                tmp.setOnClickListener(onClickListener);
                tmp.setTag(isSetup?primaryAction.type:primaryAction);
                enableView(tmp);
                // Removing the matched button keeps the final invalidateViews from dimming it. If
                // two actions share a type, the second remove finds nothing and the button stays
                // enabled with the later action's tag.
                viewList.remove(tmp);
            }
            invalidateViews(viewList);
        }
    }

    /**
     * Sends one action to uri as a PUT whose body has the action name as its only key and JSON
     * null as its value, e.g. {"mute": null}. A success only logs the response, and a failure
     * shows the action_failed toast. A null uri or action sends nothing.
     */
    public static void makeAction(String uri, String action) throws JSONException {
        if (uri == null || action == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(action, JSONObject.NULL);
        NetworkUtils.INSTANCE.makeRequest(Request.Method.PUT, jsonObject, uri, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e(null, response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(Application.getApplication(), R.string.action_failed, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Inflates one tab item with the given label and icon resource ids. Width 0 with a weight lets
     * a horizontal LinearLayout share its width by weight, so two tabs of weight 1 each take half.
     * The item is inflated without a parent, which is why the params are set here.
     */
    public static View makeTabview(int string, int image, float weight, Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.main_tab_item, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = weight;
        rootView.setLayoutParams(params);

        TextView textView = (TextView) rootView.findViewById(R.id.tabItemText);
        textView.setText(string);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.tabItemImage);
        imageView.setImageResource(image);

        return rootView;
    }

    /**
     * Builds the JSON for a device. It holds a "device info" object with the type, a fixed product
     * type of IR and the label, and an "IR product info" object with product, vendor and
     * description. It also holds an id, the primary actions keyed by type, and the secondary
     * actions as an array.
     */
    public static JSONObject makeDeviceJSON(Device device) throws JSONException {
        JSONObject deviceRoot = new JSONObject();
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("type", device.deviceType.toString());
        deviceInfo.put("product type", "IR");
        deviceInfo.put("label", device.name);
        deviceRoot.put("device info", deviceInfo);

        JSONObject irProductInfo = new JSONObject();
        irProductInfo.put("product", device.irProduct);
        irProductInfo.put("vendor", device.irVendor);
        irProductInfo.put("description", device.irDescription);
        deviceRoot.put("IR product info", irProductInfo);

        // A device without a server id gets the current time in milliseconds as a string, e.g.
        // "1400000000000", so each call for such a device yields a new id.
        if (device.serverId != null) {
            deviceRoot.put("id",device.serverId);
        } else {
            deviceRoot.put("id","" + (System.currentTimeMillis()));
        }
        deviceRoot.put("actions info", makeDevicePrimaryAction(device.primaryActions));
        deviceRoot.put("secondary actions", makeDeviceSecondaryAction(device.secondaryActions));
        return deviceRoot;
    }

    /**
     * Returns an object keyed by each action's type name. Each value holds a null type, the IR
     * codes as an array and the IR LED. Null irCodes give an empty array, and a null list gives an
     * empty object. Two actions of the same type leave only the later one, since put replaces the
     * key.
     */
    public static JSONObject makeDevicePrimaryAction(ArrayList<Device.PrimaryAction> primaryActions) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (primaryActions == null) {
            return jsonObject;
        }
        for (Device.PrimaryAction action : primaryActions) {
            JSONObject actionObject = new JSONObject();
            JSONArray irArray = new JSONArray();
            actionObject.put("type", JSONObject.NULL);
            if (action.irCodes != null) {
                for (int tmp : action.irCodes) {
                    irArray.put(tmp);
                }
            }
            actionObject.put("ir codes", irArray);
            actionObject.put("ir LED", action.irLed);
            jsonObject.put(action.type.toString(), actionObject);
        }
        return jsonObject;
    }

    /**
     * Returns an array holding one single-key object per secondary action, keyed by the action's
     * id and holding its label, a null type, its IR codes and its IR LED. Unlike primary actions,
     * list order is kept and duplicate ids are not merged.
     */
    public static JSONArray makeDeviceSecondaryAction(ArrayList<Device.SecondaryAction> secondaryActions) throws JSONException {
        JSONArray rootArray = new JSONArray();
        if (secondaryActions == null) {
            return rootArray;
        }
        for (Device.SecondaryAction action : secondaryActions) {
            JSONObject actionRoot = new JSONObject();
            JSONArray actionIrCodes = new JSONArray();
            JSONObject actionObject = new JSONObject();
            actionObject.put("label", action.name);
            actionObject.put("type", JSONObject.NULL);
            if (action.irCodes != null) {
                for (int tmp : action.irCodes) {
                    actionIrCodes.put(tmp);
                }
            }
            actionObject.put("ir codes", actionIrCodes);
            actionObject.put("ir LED", action.irLed);
            actionRoot.put(action.id,actionObject);
            rootArray.put(actionRoot);
        }
        return rootArray;
    }

    /**
     * Shows a progress dialog and runs a DownloadElanTask for the Elan. When the task finishes, it
     * dismisses the dialog and, if notify is set, shows a toast chosen from the result: refreshed,
     * no change, network error, duplicated Elan, or a generic error for any other result.
     */
    public static void checkElanFw(final Elan elan, final boolean notify, final FragmentManager manager) {
        final ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(R.string.checking_elan_fw);
        progressDialogFragment.show(manager,null);
        new DownloadElanTask(elan, false, true) {
            @Override
            public void onPostExecute(OperationResult operationResult) {
                if (manager != null) {
                    // dismissAllowingStateLoss closes the dialog even if the activity saved its
                    // state while the task ran, where plain dismiss would throw.
                    progressDialogFragment.dismissAllowingStateLoss();
                }
                if (notify) {
                    int messageId;
                    switch (operationResult) {
                        case success:
                            messageId = R.string.settings_refreshed;
                            break;
                        case noChange:
                            messageId = R.string.settings_no_change;
                            break;
                        case failedNetwork:
                            messageId = R.string.add_new_elan_error_communication;
                            break;
                        case duplicatedElan:
                            messageId = R.string.duplicated_elan;
                            break;
                        default:
                            messageId = R.string.global_unknown_error;
                            break;
                    }
                    Toast.makeText(Application.getApplication(), messageId, Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }
}
