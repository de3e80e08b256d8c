/*
 * Volley JSON object request that logs each call and each raw response, and treats an empty
 * response body as an empty JSON object.
 */
package cz.dratemex.ihc_mair.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import cz.dratemex.ihc_mair.common.Logger;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MAIRRequest extends JsonObjectRequest {

	public MAIRRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
		
		// The method is logged as Volley's integer constant, not as a verb name.
		Logger.logEvent("Calling ELAN: " + url + " with method " + method + " with data: " + ((jsonRequest == null) ? " no data" : jsonRequest.toString()));
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> result = null;
        try {
            // Always decoded as UTF-8, whatever charset the response headers name.
            String jsonString = new String(response.data, "UTF-8");
            Logger.logEvent("ELAN returned: " + jsonString);
            // An empty body gives success with {} rather than a parse error. Invalid JSON becomes
            // a ParseError, which leaves the response's result null.
            result = !TextUtils.isEmpty(jsonString) ? Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response)) : 
            	Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
        	result = Response.error(new ParseError(e));
        } catch (JSONException je) {
        	result = Response.error(new ParseError(je));
        }

        return result;
	}
	
	@Override
	public void deliverError(VolleyError error) {
		// The error is handed to the listener first and logged afterwards.
		super.deliverError(error);
		
		Logger.logEvent("Request failed for: " + error.toString());
	}
}
