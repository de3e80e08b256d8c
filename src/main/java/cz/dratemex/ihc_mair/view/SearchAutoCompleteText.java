/*
 * A search field that wraps an AutoCompleteTextView as its first child and a ProgressBar as its
 * second, with suggestions fetched over the network. Each text edit cancels any running request
 * and reports the new text and search type to the listener, which can then call makeRequest. The
 * JSON array in the response refills the dropdown adapter. init must run before makeRequest,
 * because init creates the adapter.
 */
package cz.dratemex.ihc_mair.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import cz.dratemex.ihc_mair.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAutoCompleteText extends FrameLayout implements TextWatcher {

    public enum SearchType {vendor, product}

    private OnTextChangedListener mListener;
    private NetworkUtils.NotSecureTask mTask;
    private ArrayAdapter<String> adapter;
    private SearchType mType;

    public interface OnTextChangedListener {
        void onTextChanged(String newString, SearchType type);
    }

    public SearchAutoCompleteText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The text is set before this object is added as a watcher, so the initial text does not reach
     * the listener.
     */
    public void init(int drawableLeft, String text, final SearchType type) {
        mType = type;
        final AutoCompleteTextView editText = (AutoCompleteTextView) getChildAt(0);
        editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                // Callback when the user chooses a suggestion from the dropdown
                String string = (String) ((ArrayAdapter) parent.getAdapter()).getItem(pos);
                // Choosing a suggestion is reported the same way as typed text, tagged with this
                // field's type.
                mListener.onTextChanged(string, mType);
            }
        });
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line);
        editText.setText(text);
        editText.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0);
        editText.setAdapter(adapter);
        editText.addTextChangedListener(this);
    }

    public void setOnTextChangedListener(OnTextChangedListener listner) {
        this.mListener = listner;
    }

    /**
     * Cancels the previous request so that only the latest one refills the suggestions; the
     * progress bar stays visible until a response or an error arrives.
     */
    public void makeRequest(String url, JSONObject object) {
        if (mTask != null) {
            mTask.cancel(true);
        }
        final ProgressBar progressBar = (ProgressBar) getChildAt(1);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(VISIBLE);
        mTask = new NetworkUtils.NotSecureTask(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The list is cleared first, so a response that is not a JSON array of strings
                // leaves it empty or holding the items parsed before the error.
                adapter.clear();
                try {
                    JSONArray suggestions = new JSONArray(response);
                    int length = suggestions.length();
                    for (int i = 0; i < length; i++) {
                        adapter.add(suggestions.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The field has already filtered the adapter, so filter again to offer the answer.
                adapter.getFilter().filter(((AutoCompleteTextView) getChildAt(0)).getText());
                progressBar.setVisibility(GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure leaves the current suggestions as they are and only hides the progress
                // bar.
                progressBar.setVisibility(GONE);
            }
        });
        // The task gets the URL and the request body as JSON text.
        mTask.execute(url, object.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Stops any request still running for the previous text before the listener reacts to the
        // new text.
        if (mTask != null) {
            mTask.cancel(true);
        }
        // mListener must be set first, through setOnTextChangedListener.
        mListener.onTextChanged(s.toString(), mType);
    }
}
