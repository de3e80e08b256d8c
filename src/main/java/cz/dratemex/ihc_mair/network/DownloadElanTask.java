/*
 * Downloads an eLAN's description over HTTP on a background thread and stores it locally, filling
 * in the passed Elan object as it goes. When asked, it first compares the remote configuration
 * changes counter with the stored one and stops early if they match. Otherwise it walks a chain of
 * JSON resources in order: the API root gives the firmware version, MAC address and resource URLs,
 * and the configuration gives the label URL, the counter and the device types. After a duplicate
 * check it stores the eLAN and replaces its devices and scenes. Every call goes through
 * NetworkUtils.prepareRequest on the task's own Network, and a null response ends the task with
 * failedNetwork.
 */
package cz.dratemex.ihc_mair.network;

import android.os.AsyncTask;

import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;

import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.provider.DeviceMeta;
import cz.dratemex.ihc_mair.provider.ElanMeta;
import cz.dratemex.ihc_mair.provider.SceneMeta;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadElanTask extends AsyncTask<Void, Void, DownloadElanTask.OperationResult> {

	/**
	 * Updated in place, so after the task finishes the caller's object holds the downloaded fields
	 * and the stored id.
	 */
	private Elan mElan;
	private boolean mSendNewName;
	/**
	 * When true, mElan.configuration must already be set, because its configurationUrl is read
	 * before anything is downloaded.
	 */
	private boolean mCheckChanges;
	
	/**
	 * Used directly rather than through a RequestQueue, so each request blocks this task's worker
	 * thread until it finishes.
	 */
	private Network network;

	public enum OperationResult {
		failedNetwork, 
		noChange, 
		success, 
		otherError, 
		duplicatedElan
	}

	public DownloadElanTask(Elan elan, boolean sendNewName, boolean checkChanges) {
		mElan = elan;
		network = new BasicNetwork(new HurlStack());
		mSendNewName = sendNewName;
		mCheckChanges = checkChanges;
	}

	@Override
	protected OperationResult doInBackground(Void... params) {
		try {
			JSONObject result = null;
			if (mCheckChanges) {
				MAIRRequest tmpRequest = new MAIRRequest(Request.Method.GET, mElan.configuration.configurationUrl, null, null, null);
				result = NetworkUtils.prepareRequest(tmpRequest, network);
				if (result == null) {
					return OperationResult.failedNetwork;
				}
				// For example, a stored counter of 5 against a remote 5 returns noChange with
				// nothing written, while a remote 6 goes on to the full download.
				if (mElan.configurationChangesCounter == result.getInt("configuration changes counter")) {
					return OperationResult.noChange;
				}
			}
			
			MAIRRequest tmpRequest = new MAIRRequest(Request.Method.GET, mElan.getApi(), null, null, null);
			result = NetworkUtils.prepareRequest(tmpRequest, network);

			if (result == null) {
				return OperationResult.failedNetwork;
			}

			JSONObject version = result.getJSONObject("info");
			mElan.fwVersion = version.getString("ELAN-IR version");
			mElan.macAddress = version.getString("MAC address").toUpperCase();
			mElan.configuration = new Elan.ElanConfigurationUrl();
			mElan.configuration.configurationUrl = result.getString("configuration");
			mElan.configuration.notifications = result.getString("notifications");
			mElan.configuration.irUrl = result.getString("ir");
			mElan.configuration.scenesUrl = result.getString("scenes");
			mElan.configuration.devicesUrl = result.getString("devices");
			
			tmpRequest = new MAIRRequest(Request.Method.GET, mElan.configuration.configurationUrl, null, null, null);
			result = NetworkUtils.prepareRequest(tmpRequest, network);

			if (result == null) {
				return OperationResult.failedNetwork;
			}

			mElan.configuration.labelUrl = result.getString("ELAN label");
			mElan.configurationChangesCounter = result.getInt("configuration changes counter");

			tmpRequest = new MAIRRequest(Request.Method.GET, result.getString("device types"), null, null, null);
			result = NetworkUtils.prepareRequest(tmpRequest, network);
			if (result == null) {
				return OperationResult.failedNetwork;
			}

			// Only the key names of the device types object are kept. The array is sized by
			// length(), so the loop fills it exactly.
			String[] data = new String[result.length()];
			Iterator<String> i = result.keys();
			int count = 0;
			while (i.hasNext()) {
				data[count++] = i.next();
			}

			mElan.deviceTypes = data;
			
			// The duplicate check comes before the label is posted, so a refused add leaves the
			// eLAN as it was.
			long id = ElanMeta.exists(mElan);
			// Passes when the id from exists equals the stored one, or when a positive stored id
			// meets a negative result. For example, 3 and 3 pass, 3 and -1 pass, but 3 and 7
			// return duplicatedElan.
			if (mElan._id != id && !(mElan._id > 0 && id < 0)) {
				return OperationResult.duplicatedElan;
			}

			// Either pushes the locally chosen name to the eLAN's label URL, or reads the eLAN's
			// label into mElan.name.
			if (mSendNewName) {
				JSONObject o = new JSONObject();
				o.put("ELAN label", mElan.name);
				tmpRequest = new MAIRRequest(Request.Method.POST,
						mElan.configuration.labelUrl, o, null, null);
				result = NetworkUtils.prepareRequest(tmpRequest, network);
				if (result == null) {
					return OperationResult.failedNetwork;
				}
			} else {
				tmpRequest = new MAIRRequest(Request.Method.GET,
						mElan.configuration.labelUrl, null, null, null);
				result = NetworkUtils.prepareRequest(tmpRequest, network);
				if (result == null) {
					return OperationResult.failedNetwork;
				}
				mElan.name = result.getString("ELAN label");
			}

			// The id returned here is written back and used as the key for the device and scene
			// rows below.
			id = ElanMeta.insert(mElan);
			mElan._id = id;

			tmpRequest = new MAIRRequest(Request.Method.GET, mElan.configuration.devicesUrl, null, null, null);
			result = NetworkUtils.prepareRequest(tmpRequest, network);
			if (result == null) {
				return OperationResult.failedNetwork;
			}
			// Each value is kept as a string and parsed again below to read its "url" field.
			data = new String[result.length()];
			i = result.keys();
			count = 0;
			while (i.hasNext()) {
				data[count++] = result.getString(i.next());
			}

			// Old devices are removed before any new one is fetched, so a failure partway leaves
			// only the devices inserted before it.
			DeviceMeta.delete(id);
			for (String url : data) {
				JSONObject tmp = new JSONObject(url);

				tmpRequest = new MAIRRequest(Request.Method.GET, tmp.getString("url"),
						null, null, null);
				
				result = NetworkUtils.prepareRequest(tmpRequest, network);
				if (result == null) {
					return OperationResult.failedNetwork;
				}

				DeviceMeta.insert(result, mElan._id);
			}

			tmpRequest = new MAIRRequest(Request.Method.GET, mElan.configuration.scenesUrl, null, null, null);
			result = NetworkUtils.prepareRequest(tmpRequest, network);
			if (result == null) {
				return OperationResult.failedNetwork;
			}
			data = new String[result.length()];
			i = result.keys();
			count = 0;
			while (i.hasNext()) {
				// Scene values are the request URLs themselves, unlike the device entries above.
				data[count++] = (result.getString(i.next()));
			}

			SceneMeta.delete(id);
			for (String scenes : data) {
				tmpRequest = new MAIRRequest(Request.Method.GET, scenes, null, null, null);
				result = NetworkUtils.prepareRequest(tmpRequest, network);
				if (result == null) {
					return OperationResult.failedNetwork;
				}
				SceneMeta.insert(result, mElan._id);
			}
			
			// After the refresh, a selected device is added for this eLAN if none exists.
			if (DeviceMeta.getSelectedForElan(mElan) == null) {
				DeviceMeta.addNewSelectedDeviceForElan(mElan);
			}
			
			return OperationResult.success;
		} catch (JSONException e) {
			e.printStackTrace();
			return OperationResult.failedNetwork;
		}
	}

}
