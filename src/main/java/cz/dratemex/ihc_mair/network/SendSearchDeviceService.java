/*
 * Uploads one stored device to a shared IR database, together with the full data of every IR code
 * its actions use, and shows toasts for start, success and failure. The device is read from
 * DeviceMeta by the "_id" extra. The IR ids from its primary and secondary actions are gathered
 * into a set, each is fetched from the Elan's IR URL, and the results are nested under "IR codes"
 * in the device JSON. That JSON is posted with an Apache HttpClient rather than Volley. Toasts go
 * through a Handler, because onHandleIntent runs on the worker thread.
 */
package cz.dratemex.ihc_mair.network;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.common.Logger;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.provider.DeviceMeta;
import cz.dratemex.ihc_mair.provider.ElanMeta;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class SendSearchDeviceService extends IntentService {

    private Network network;
    private Handler handler;

    public SendSearchDeviceService() {
        super("SendDeviceService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent reaches onHandleIntent, so the
        // Handler is bound to the main looper and exists before the first postToast.
        handler = new Handler();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        postToast(R.string.send_device_start);
        network = new BasicNetwork(new HurlStack());

        //Get device from DB
        Device device = DeviceMeta.getDevice(intent.getLongExtra("_id", -1));
        // A set, so an IR code shared by several actions is fetched only once.
        HashSet<Integer> irIds = new HashSet<>();
        // With no stored device, only the start toast appears and no failure toast follows.
        if (device != null) {
            if (device.primaryActions != null) {
                for (Device.PrimaryAction action : device.primaryActions) {
                    irIds.addAll(action.irCodes);
                }
            }
            if (device.secondaryActions != null) {
                for (Device.SecondaryAction action : device.secondaryActions) {
                    irIds.addAll(action.irCodes);
                }
            }

            Elan elan = ElanMeta.getElan(device.elanId);
            try {
                JSONObject json = Utils.makeDeviceJSON(device);
                // A VolleyError from any single IR lookup aborts the whole upload and leads to the
                // failure toast.
                JSONObject codes = makeIrJson(elan, irIds);
                json.put("IR codes", codes);
                Logger.logEvent("Sending search device: " + json.toString());
                HttpClient mClient = NetworkUtils.getNewHttpClient();
                final HttpPost post = new HttpPost(Utils.IR_DATABASE_URL + Utils.IR_DATABASE_DEVICES);
                post.setHeader("Content-Type", "application/json");
                ResponseHandler<String> mHandler = new BasicResponseHandler();
                post.setEntity(new StringEntity(json.toString(), "UTF-8"));
                // BasicResponseHandler returns the body and throws for a status of 300 or more,
                // which lands in the ClientProtocolException branch.
                String result = mClient.execute(post, mHandler);
                Logger.logEvent("Received response: " + result);
                postToast(R.string.send_device_finished);
                // Returning here skips the failure toast below.
                return;
            } catch (VolleyError volleyError) {
                volleyError.printStackTrace();
                Logger.logEvent("Failure is: " + volleyError.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            postToast(R.string.send_device_failed);
        }
    }

    private JSONObject makeIrJson(Elan elan, HashSet<Integer> codes) throws VolleyError, JSONException {
        JSONObject json = new JSONObject();
        for (int id : codes) {
            MAIRRequest request = new MAIRRequest(Request.Method.GET, elan.configuration.irUrl + "/" + id, null, null, null);
            // Uses the three-argument prepareRequest with 2000. Codes without a response are left
            // out, so the result maps id strings to code JSON, e.g. {"5": {...}}.
            JSONObject response = NetworkUtils.prepareRequest(request, network, 2000);
            if (response != null) {
                json.put(String.valueOf(id), response);
            }
        }
        return json;
    }

    private void postToast(final int resource) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread through the Handler; the application context outlives
                // this service, which IntentService stops once its queue is empty.
                Toast.makeText(getApplication(), resource, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
