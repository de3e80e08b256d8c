/*
 * Handles one request to register a device with its Elan by uploading the device's IR codes and
 * then the device, reporting the outcome in a local broadcast. Each IR code is posted to the
 * Elan's IR URL, and the server id returned is mapped from the code's local id. replaceActionIds
 * then rewrites those ids inside the actions before Utils builds the device JSON that is posted to
 * the devices URL. The device is stored through DeviceMeta only when that post returns a response,
 * so the stored copy carries the rewritten ids.
 */
package cz.dratemex.ihc_mair.network;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;

import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.provider.DeviceMeta;
import cz.dratemex.ihc_mair.provider.ElanMeta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendDeviceService extends IntentService {

    public static final String MESSAGE = "send_device_done";
    public static final String STATUS = "status";
    public static final String ID = "id";

    private Network network;

    public SendDeviceService() {
        super("SendDeviceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry a Device under "device"; if it is absent, reading elanId throws.
        Device device = (Device) intent.getSerializableExtra("device");
        Elan elan = ElanMeta.getElan(device.elanId);
        // Must be assigned before makeIRRequest runs, since it sends through this field.
        network = new BasicNetwork(new HurlStack());

        // IR codes are posted first so their server ids can replace the local ids in the actions
        // before the device JSON is built. A code that fails is skipped and keeps its local id.
        // All new ids are known before any is replaced, so a new id equal to another code's old
        // id is not rewritten again.
        Map<Integer, Integer> newIds = new HashMap<>();
        for (Device.IRCode code : device.irCodes) {
            try {
                int id = makeIRRequest(code, elan.configuration.irUrl);
                // makeIRRequest returns -1 when no response came, so such a code keeps its local
                // id.
                if (id > 0) {
                    newIds.put(Integer.valueOf(code.id), id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        }
        replaceActionIds(newIds, device);
        boolean success = false;
        // Stays -1 unless the post succeeded and the device was inserted locally.
        long id = -1;
        try {
            JSONObject jsonObject = Utils.makeDeviceJSON(device);
            MAIRRequest request = new MAIRRequest(Request.Method.POST, elan.configuration.devicesUrl, jsonObject, null, null);
            JSONObject response = NetworkUtils.prepareRequest(request, network);
            if (response != null) {
                success = true;
                id = DeviceMeta.insertDevice(device);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // STATUS is true only when the devices URL answered; ID is then the inserted row id.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MESSAGE).putExtra(STATUS, success).putExtra(ID, id));
    }

    private void replaceActionIds(Map<Integer, Integer> newIds, Device device) {
        // Every matching entry in both primary and secondary actions gets the new id.
        List<Device.PrimaryAction> actions = new ArrayList<Device.PrimaryAction>(device.primaryActions);
        actions.addAll(device.secondaryActions);
        for (Device.PrimaryAction action : actions) {
            // Entries are looked up as Integer keys, so a local id 5 mapped to server id 17
            // becomes 17 at every position where 5 appears.
            int lenght = action.irCodes.size();
            for (int i = 0; i < lenght; i++) {
                if (newIds.containsKey(action.irCodes.get(i))) {
                    action.irCodes.set(i, newIds.get(action.irCodes.get(i)));
                }
            }
        }
    }

    private int makeIRRequest(Device.IRCode code, String url) throws JSONException, VolleyError {
        int id = -1;
        JSONObject object = new JSONObject();
        // Body example: frequency 38000 with delays 9000 and 4500 gives
        // {"frequency":38000,"delays":[9000,4500]}.
        object.put("frequency", code.frequency);
        JSONArray array = new JSONArray();
        for (int delay: code.delays) {
            array.put(delay);
        }
        object.put("delays", array);

        MAIRRequest request = new MAIRRequest(Request.Method.POST, url, object, null, null);
        JSONObject response = NetworkUtils.prepareRequest(request, network);
        if (response != null) {
            // A response without an integer "ir code" throws JSONException, which onHandleIntent
            // catches, skipping that code.
            id = response.getInt("ir code");
        }
        return id;
    }
}
