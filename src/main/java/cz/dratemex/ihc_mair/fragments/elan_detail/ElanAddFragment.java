/*
 * Shows a form for creating or editing an eLAN's name, IP address and port, and stores the result
 * through DownloadElanTask. The Elan comes from ElanMeta by id, or is a blank new one; a copy
 * parceled in saved state replaces either. onCreateView fills the fields from it, and onResume
 * asks the eLAN API for its firmware version, saves that and shows it. The done menu item runs
 * checkValidField, which writes valid values into mElan, and then downloadNewElan; on success the
 * Elan goes to the hosting activity's ElanInterface and the form closes.
 */
package cz.dratemex.ihc_mair.fragments.elan_detail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.fragments.dialogs.ProgressDialogFragment;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.network.DownloadElanTask;
import cz.dratemex.ihc_mair.network.NetworkUtils;
import cz.dratemex.ihc_mair.provider.ElanMeta;

import org.json.JSONException;
import org.json.JSONObject;

public class ElanAddFragment extends Fragment {

	/**
	 * True when creating. The MAC and firmware rows are then hidden, and the API URL is not parsed
	 * into the address fields.
	 */
	private boolean isNew;
	private Elan   mElan;

	private ElanInterface mElanInterface;

	/** Set when the eLAN was stored while the screen was away; onResume closes the form then. */
	private boolean mPopOnResume;

	/**
	 * The id is read only when newElan is false. Keeping both values in the arguments Bundle lets
	 * a re-created fragment read them again in onCreate.
	 */
	public static ElanAddFragment newInstance(boolean newElan, long id) {

		Bundle arguments = new Bundle();
		arguments.putBoolean("isNew", newElan);
		arguments.putLong("id", id);

		ElanAddFragment frag = new ElanAddFragment();
		frag.setArguments(arguments);

		return frag;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// The hosting activity must implement ElanInterface, or this cast throws
		// ClassCastException.
		mElanInterface = (ElanInterface) activity;
	}

	@Override
	public void onCreate(final Bundle savedState) {

		super.onCreate(savedState);

		setHasOptionsMenu(true);

		isNew = getArguments().getBoolean("isNew");

		if (!isNew) {

			mElan = ElanMeta.getElan(getArguments().getLong("id"));

		} else {

			mElan = new Elan();
		}

		// The parceled copy replaces the one loaded above, so name, ip and port already written by
		// checkValidField are kept when the fragment is re-created.
		if (savedState != null && savedState.containsKey("elan")) {

			mElan = savedState.getParcelable("elan");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.add_elan_menu, menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putParcelable("elan", mElan);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_add_elan, container, false);

		EditText et = (EditText) view.findViewById(R.id.ipName);
		et.setText(mElan.name);

		if (isNew) {

			view.findViewById(R.id.elan_mac_title).setVisibility(View.GONE);
			view.findViewById(R.id.elan_mac).setVisibility(View.GONE);
			view.findViewById(R.id.elan_fw_version_title).setVisibility(View.GONE);
			view.findViewById(R.id.elan_fw_version).setVisibility(View.GONE);

		} else {

			String[] adressPort = mElan.getApi().replace("http://", "").replace("/api", "").split(":");

			EditText editText = (EditText) view.findViewById(R.id.ipAddress);
			editText.setText(adressPort[0]);

			editText = (EditText) view.findViewById(R.id.ipPort);
			editText.setText(adressPort[1]);

			TextView textView = (TextView) view.findViewById(R.id.elan_mac);
			textView.setText(mElan.macAddress);

			textView = (TextView) view.findViewById(R.id.elan_fw_version);
			textView.setText(mElan.fwVersion);
		}

		return view;
	}

	@Override
	public void onResume() {

		super.onResume();

		// The pop was deferred by downloadNewElan because the task finished while the fragment was
		// not resumed. It is done here, once the state can change again.
		if (mPopOnResume) {

			mPopOnResume = false;
			getFragmentManager().popBackStack();
		}

		// Runs on every resume, so the shown firmware version and the stored one both follow the
		// device.
		refreshElanFW();
	}

	@Override
	public void onPause() {

		super.onPause();

		hideKeyboard();
	}

	private void hideKeyboard() {

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getView() is still set in onPause, because the view lives until onDestroyView.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean output = true;

		switch (item.getItemId()) {

			case R.id.elan_add_done:

				// Returns 0 when all fields are valid. Otherwise it returns a string resource id,
				// which is shown directly as the toast text.
				int res = checkValidField();

				if (res != 0) {

					Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT).show();
					break;
				}

				downloadNewElan();
				break;

			default:

				output = super.onOptionsItemSelected(item);
				break;
		}

		return output;
	}

	private void refreshElanFW() {

		NetworkUtils.INSTANCE.makeRequest(Request.Method.GET, null, mElan.getApi(), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				try {

					// A missing "info" object or "ELAN-IR version" key throws JSONException, which
					// is only logged. Nothing is stored or shown in that case.
					String fwVersion = response.getJSONObject("info").getString("ELAN-IR version");

					ElanMeta.updateFwVersion(mElan._id, fwVersion);

					// The response can arrive after the fragment has detached. The database is
					// updated regardless, but the label only while an activity is attached.
					if (getActivity() != null) {

						((TextView) getView().findViewById(R.id.elan_fw_version)).setText(fwVersion);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
	}

	private int checkValidField() {

		int res = R.string.elan_add_port_error_number;

		EditText et = (EditText) getView().findViewById(R.id.ipName);

		if (TextUtils.isEmpty(et.getText())) {

			res = R.string.elan_add_name_error;

		} else {

			mElan.name = et.getText().toString();

			et = (EditText) getView().findViewById(R.id.ipAddress);

			if (TextUtils.isEmpty(et.getText())) {

				res = R.string.elan_add_ip_error;

			} else {

				String ip = et.getText().toString();

				et = (EditText) getView().findViewById(R.id.ipPort);

				if (TextUtils.isEmpty(et.getText())) {

					res = R.string.elan_add_port_error;

				} else {

					int port;

					try {

						port = Integer.valueOf(et.getText().toString());

					} catch (NumberFormatException ex) {
						return res;
					}

					// The URL is built from the parsed int, so a port typed as "080" is checked
					// and stored as 80.
					String url = "http://" + ip + ":" + port;

					if (URLUtil.isValidUrl(url)) {

						res = 0;

						mElan.ip = ip;
						mElan.port = port;
					}
				}
			}
		}

		return res;
	}

	/**
	 * Uses the application context because the task may finish after the fragment has lost its
	 * activity.
	 */
	private void showErrorCommunication(ProgressDialogFragment pdf, int idResources) {

		Toast.makeText(Application.getApplication(), idResources, Toast.LENGTH_SHORT).show();
		pdf.dismissAllowingStateLoss();
	}

	private void downloadNewElan() {

		final ProgressDialogFragment pdf = ProgressDialogFragment.newInstance(R.string.add_new_elan_wait_dialog_msg);
		pdf.show(getFragmentManager(), null);

		// onPostExecute runs once the download ends. It always dismisses the progress dialog,
		// either directly or through showErrorCommunication.
		new DownloadElanTask(mElan, true, false) {

			@Override
			public void onPostExecute(OperationResult result) {

				switch (result) {

					case success:

						pdf.dismissAllowingStateLoss();

						if (mElanInterface != null) {

							// Hands the stored Elan to the hosting activity before the form
							// closes.
							mElanInterface.setElan(mElan);
						}

						// Pops back only while still attached, and once resumed, since the state may
						// already be saved.
						if (getActivity() != null) {

							if (isResumed()) {

								getFragmentManager().popBackStack();
							} else {

								mPopOnResume = true;
							}
						}

						break;

					case duplicatedElan:

						// The task reported that this eLAN is already stored. The form stays open
						// so the fields can be changed.
						showErrorCommunication(pdf, R.string.duplicated_elan);
						break;

					default:

						showErrorCommunication(pdf, R.string.add_new_elan_error_communication);
						break;
				}
			}

		}.execute();
	}
}
