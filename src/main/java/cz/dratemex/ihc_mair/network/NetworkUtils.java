/*
 * Enum singleton that holds one Volley RequestQueue for asynchronous calls to an eLAN, plus static
 * helpers. The queue is created when INSTANCE is first touched, so Application.getApplication()
 * must already return the app by then. prepareRequest runs a MAIRRequest synchronously through a
 * caller-supplied Network. getNewHttpClient builds an Apache client with 10 s timeouts, and
 * NotSecureTask uses such a client to POST JSON in the background.
 */
package cz.dratemex.ihc_mair.network;

import android.os.AsyncTask;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.Logger;

import java.io.IOException;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public enum NetworkUtils {
	INSTANCE;
	
	public static final String HTTP_PREFIX = "http://";
	public static final String API_SUFFIX = "/api";
	public static final int DEFAULT_PORT = 80;

	public RequestQueue mQueue;

	private NetworkUtils() {
		mQueue = Volley.newRequestQueue(Application.getApplication());
	}

	public void makeRequest(int method, JSONObject obj, String url,
			Response.Listener<JSONObject> listener, Response.ErrorListener error) {
		// Asynchronous: the queue runs the request and calls back through the listeners.
		mQueue.add(new MAIRRequest(method, url, obj, listener, error));
	}
	
	public void makeRequest(int method, JSONObject obj, String url, Response.Listener<JSONObject> listener, 
			Response.ErrorListener error, int timeout) {
		MAIRRequest request = new MAIRRequest(method, url, obj, listener, error);
		// One retry with backoff multiplier 1, so the retry timeout doubles. For example, 5000 ms
		// is followed by a 10000 ms attempt.
		request.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, 1));
		mQueue.add(request);
	}
	
	/**
	 * Passes -1, which becomes the 10000 ms default below.
	 */
	public static JSONObject prepareRequest(MAIRRequest request, Network network) {
		return prepareRequest(request, network, -1);
	}
	
	public static JSONObject prepareRequest(MAIRRequest request, Network network, int timeout) {
		// Zero retries means a single attempt. A negative timeout selects 10 s.
		request.setRetryPolicy(new DefaultRetryPolicy((timeout < 0) ? 10000 : timeout, 0, 1));
		JSONObject result = null;
		try {
			// Blocks the calling thread, so callers run this off the main thread, as
			// DownloadElanTask does. parseNetworkResponse is protected but reachable because
			// MAIRRequest is in this package.
			NetworkResponse response = network.performRequest(request);
			Response<JSONObject> objectResponse = request.parseNetworkResponse(response);

			// result is null when the response could not be parsed
			Logger.logEvent("ELAN returned: "
					+ String.valueOf(objectResponse.result));

			// Callers get null both for a parse failure and for a network error, and cannot tell
			// the two apart.
			result = objectResponse.result;
		} catch (VolleyError e) {
			e.printStackTrace();
			Logger.logEvent("ELAN returned error: " + e.toString());
			return null;
		}

		return result;
	}

	/**
	 * HTTP 1.1 with UTF-8, 10 s connect and read timeouts, and http and https registered on ports
	 * 80 and 443. If building this fails, a default client without these settings is returned.
	 * Callers shut down its connection manager when done.
	 */
	public static HttpClient getNewHttpClient() {
		DefaultHttpClient client = null;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			client = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			client = new DefaultHttpClient();
		}

		return client;
	}

	/**
	 * Expects two params: the URL first and the JSON body second. The result reaches the listeners
	 * on the main thread through onPostExecute.
	 */
	public static class NotSecureTask extends AsyncTask<String, Void, String> {

		private Response.Listener<String> mListener;
		private Response.ErrorListener mErrorListener;

		public NotSecureTask(Response.Listener<String> listener, Response.ErrorListener el) {
			mListener = listener;
			mErrorListener = el;
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			HttpClient mClient = null;
			try {
				mClient = NetworkUtils.getNewHttpClient();
				HttpPost post = new HttpPost(params[0]);
				post.setHeader("Content-Type", "application/json");
				ResponseHandler<String> mHandler = new BasicResponseHandler();

				post.setEntity(new StringEntity(params[1], "UTF-8"));

				result = mClient.execute(post, mHandler);
				

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (mClient != null) {
					mClient.getConnectionManager().shutdown();
				}
			}
			
			return result;

		}

		@Override
		public void onPostExecute(String result) {
			// A null result means an IOException or a non-2xx status, and it is reported as an
			// empty VolleyError.
			if (result != null) {
				mListener.onResponse(result);
			} else {
				mErrorListener.onErrorResponse(new VolleyError());
			}
		}

	}

}
