/*
 * Runs a device search against a remote IR database: it POSTs the JSON body from the intent's
 * "data" extra to its "url" extra and expects a JSON array of ids back. It then GETs each id from
 * the database's devices path on the same client and collects the response bodies. It always
 * finishes with a local broadcast that carries the list, even after failures.
 */
package cz.dratemex.ihc_mair.network;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cz.dratemex.ihc_mair.common.Logger;
import cz.dratemex.ihc_mair.common.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;

public class DownloadSearchDeviceService extends IntentService {
	public static final String MESSAGE = "search_done";

	public static final String STATUS = "status";
	public static final String EXTRA = "extra";
	
	/**
	 * Reset at the start of each intent. IntentService handles intents one at a time on its worker
	 * thread, so runs never share this list.
	 */
	private ArrayList<String> mData;
	
	public DownloadSearchDeviceService() {
		super("DownloadDeviceService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mData = new ArrayList<String>();
		String data = intent.getStringExtra("data");
		String url = intent.getStringExtra("url");
		
		String result = null;
		HttpClient mClient = null;
		try {
			mClient = NetworkUtils.getNewHttpClient();
			HttpPost post = new HttpPost(url);
			post.setHeader("Content-Type", "application/json");
			ResponseHandler<String> mHandler = new BasicResponseHandler();

			post.setEntity(new StringEntity(data, "UTF-8"));

			Logger.logEvent("Requesting data from search: " + data);

			// BasicResponseHandler throws for non-2xx statuses, which leaves result null just as a
			// connection failure does.
			result = mClient.execute(post, mHandler);

			Logger.logEvent("Response is: " + result);

		} catch (IOException e) {
			e.printStackTrace();
			Logger.logEvent("Failure is: " + e.toString());
		}
		
		// With no search response, an empty list goes out with status false.
		if (result == null) {
			mClient.getConnectionManager().shutdown();
			sendResult();
			return;
		} else {
			try {
				// A malformed array stops the loop, but the devices downloaded before it are still
				// sent.
				JSONArray array = new JSONArray(result);
				int size = array.length();
				for (int i = 0; i < size; i++) {
					downloadDevice(array.getString(i), mClient);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		mClient.getConnectionManager().shutdown();
		sendResult();
	}

	/**
	 * Builds the URL as base + devices path + "/" + id. A failed download is only logged and the
	 * device is left out.
	 */
	private void downloadDevice(String id, HttpClient mClient) throws JSONException {
		String result = null;
		try {
			String url = Utils.IR_DATABASE_URL + Utils.IR_DATABASE_DEVICES + "/" + id;
			Logger.logEvent("Downloading device: " + url);

			HttpGet get = new HttpGet(url);
			get.setHeader("Content-Type", "application/json");
			
			ResponseHandler<String> mHandler = new BasicResponseHandler();

			result = mClient.execute(get, mHandler);

			Logger.logEvent("Response is: " + result);

		} catch (IOException e) {
			e.printStackTrace();
			Logger.logEvent("Failure is: " + e.toString());
		}
		
		if (result != null) {
			mData.add(result);
		}
	}

	private void sendResult() {
		Intent localIntent = new Intent(MESSAGE);
		// True only when at least one device body was collected.
		localIntent.putExtra(STATUS, mData.size() != 0);
		localIntent.putStringArrayListExtra(EXTRA, mData);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}
