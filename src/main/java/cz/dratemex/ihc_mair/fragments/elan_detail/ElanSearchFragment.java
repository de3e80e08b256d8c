/*
 * Finds eLAN units on the network by running SearchService and listening for its local broadcasts,
 * and lists each unit once by MAC address. Every resume and every refresh clears the list and
 * restarts the search; pause clears it and stops the service at once. Broadcast results go into
 * mMap and the adapter together under one lock. Tapping an enabled row either asks for a name for
 * a unit not yet stored, or reuses the stored name. The unit is then stored through
 * DownloadElanTask, and the screen goes back on success.
 */
package cz.dratemex.ihc_mair.fragments.elan_detail;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ResourceManager;
import cz.dratemex.ihc_mair.common.TextFormatter;
import cz.dratemex.ihc_mair.fragments.dialogs.ProgressDialogFragment;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.network.DownloadElanTask;
import cz.dratemex.ihc_mair.network.SearchService;

import java.util.HashMap;

public class ElanSearchFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Guards mMap and mAdapter as a pair, so the lookup map and the visible list always hold the
	 * same entries.
	 */
	private final Object lock = new Object();

	/**
	 * Keyed by MAC address. Repeated reports of one unit during a search add only one row.
	 */
	private HashMap<String, ElanData> mMap;

	private ElanAdapter mAdapter;

	private View mHeader;

	/** Set when the eLAN was stored while the screen was away; onResume goes back then. */
	private boolean mPopOnResume;

	/**
	 * Registered only between startSearch and stopSearch, so results arrive while the fragment is
	 * resumed.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("elan_searched")) {

				Elan elan = (Elan) intent.getParcelableExtra("elan_data");
				Elan.SearchData data = (Elan.SearchData) intent.getSerializableExtra("elan_exists");

				addElan(elan, data);

			} else if (intent.getAction().equals("elan_searched_end")) {

				if (getView() != null) {

					mHeader.setVisibility(View.GONE);
				}

			} else {

				// The filter holds three actions, so this branch handles "elan_searched_start" and
				// shows the searching header. "elan_searched_end" hides it again.
				if (getView() != null) {

					mHeader.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_elan_search, container, false);

		// The map and adapter are recreated with each view. They must exist before onResume calls
		// clear and before any broadcast reaches addElan.
		mMap = new HashMap<String, ElanSearchFragment.ElanData>();
		mAdapter = new ElanAdapter(getActivity());
		mHeader = view.findViewById(R.id.search_header);

		ListView list = (ListView) view.findViewById(android.R.id.list);
		list.setEmptyView(view.findViewById(android.R.id.empty));
		list.setOnItemClickListener(this);
		list.setAdapter(mAdapter);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.elan_search, menu);
	}

	@Override
	public void onResume() {

		super.onResume();

		if (mPopOnResume) {

			mPopOnResume = false;
			getFragmentManager().popBackStack();
		}

		// Clearing before the restart means the list shows only units found by the new search.
		clear();

		// stopSearch unregisters the receiver first, so startSearch does not register it twice.
		// Both post their service call 1000 ms ahead on the main thread. The stop is posted first,
		// so it runs before the new start.
		stopSearch(true);
		startSearch();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean output = true;

		switch (item.getItemId()) {

			case R.id.elan_refresh:

				clear();

				stopSearch(true);
				startSearch();
				break;

			default:
				output = super.onOptionsItemSelected(item);
				break;
		}

		return output;
	}

	private void clear() {

		synchronized (lock) {

			mMap.clear();
			mAdapter.clear();
		}
	}

	private void addElan(Elan elan, Elan.SearchData exists) {

		synchronized (lock) {

			// The first report for a MAC address wins. Later reports for it are ignored until the
			// next clear, even if their state differs.
			if (!mMap.containsKey(elan.macAddress)) {

				ElanData ld = new ElanData(elan, exists);

				mMap.put(elan.macAddress, ld);
				mAdapter.add(ld);
			}
		}
	}

	private void startSearch() {

		IntentFilter filter = new IntentFilter("elan_searched");
		filter.addAction("elan_searched_end");
		filter.addAction("elan_searched_start");

		// The receiver is registered at once, but the service starts only after 1000 ms. The
		// runnable checks that the fragment is still attached before starting it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);

		Handler h = new Handler();

		h.postDelayed(new Runnable() {

			@Override
			public void run() {

				if (getActivity() != null) {

					getActivity().startService(new Intent(getActivity(), SearchService.class));
				}
			}
		}, 1000);

	}

	private void stopSearch(boolean delayed) {

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);

		if (delayed) {

			Handler h = new Handler();

			h.postDelayed(new Runnable() {

				@Override
				public void run() {

					if (getActivity() != null) {

						getActivity().stopService(new Intent(getActivity(), SearchService.class));
					}
				}
			}, 1000);

		} else {

			getActivity().stopService(new Intent(getActivity(), SearchService.class));
		}
	}

	@Override
	public void onPause() {

		super.onPause();

		clear();

		// Stops the service immediately, because the fragment may lose its activity before a
		// delayed stop could run.
		stopSearch(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// ListView positions count header views, so they are subtracted to get the adapter index.
		ElanData elanData = mAdapter.getItem(position - ((ListView) parent).getHeaderViewsCount());
		elanData.elan._id = elanData.data.getId();

		// A negative id from the search data means this Elan is not stored yet, so a name is asked
		// for. Otherwise the stored name is reused and the entry is downloaded again at its new
		// address, which stores it with its configuration.
		if (elanData.elan._id < 0) {

			addNewElan(elanData.elan);

		} else {

			elanData.elan.name = elanData.data.getName();

			processWithNewElan(elanData.elan);
		}
	}

	private void addNewElan(final Elan elan) {

		final EditText input = new EditText(getActivity());
		// Shows the keyboard 50 ms later, after the dialog below has been shown with this EditText
		// attached.
		input.postDelayed(new Runnable() {

			@Override
			public void run() {

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, 0);
			}
		}, 50L);

		AlertDialog dlg = new AlertDialog.Builder(getActivity()).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// An empty name only shows a toast. The dialog still closes, and nothing is
				// stored.
				if (!TextUtils.isEmpty(input.getText())) {

					elan.name = input.getText().toString();

					processWithNewElan(elan);

				} else {

					Toast.makeText(getActivity(), R.string.elan_add_name_error, Toast.LENGTH_SHORT).show();
				}
			}
		}).setTitle(R.string.elan_name_dialog_title).setMessage(R.string.elan_msg_dialog).setView(input).create();

		dlg.show();
	}

	private void processWithNewElan(final Elan elan) {

		final ProgressDialogFragment pdf = ProgressDialogFragment.newInstance(R.string.add_new_elan_wait_dialog_msg);
		pdf.show(getFragmentManager(), null);

		new DownloadElanTask(elan, true, false) {

			@Override
			public void onPostExecute(OperationResult result) {

				switch (result) {

					case success:

						pdf.dismissAllowingStateLoss();

						// Pops back only while still attached, and once resumed, since the state may
						// already be saved.
						if (getActivity() != null) {

							// If the fragment is not resumed, the pop is left to onResume, which
							// checks mPopOnResume before restarting the search.
							if (isResumed()) {

								getFragmentManager().popBackStack();
							} else {

								mPopOnResume = true;
							}
						}

						break;

					case duplicatedElan:

						// The unit was already stored. The list stays open so another unit can be
						// picked.
						showErrorCommunication(pdf, R.string.duplicated_elan);
						break;

					default:

						showErrorCommunication(pdf, R.string.add_new_elan_error_communication);
						break;
				}
			}
		}.execute();
	}

	private void showErrorCommunication(ProgressDialogFragment pdf, int idResources) {

		Toast.makeText(Application.getApplication(), idResources, Toast.LENGTH_SHORT).show();
		pdf.dismissAllowingStateLoss();
	}

	/**
	 * Pairs a found Elan with its search status: its state, stored id and stored name.
	 */
	static class ElanData {

		Elan elan;

		Elan.SearchData data;

		public ElanData(Elan elan, Elan.SearchData data) {

			this.elan = elan;
			this.data = data;
		}
	}

	static class ViewHolder {

		ImageView icon;
		TextView  text;
	}

	class ElanAdapter extends ArrayAdapter<ElanData> {

		private LayoutInflater mInflater;

		public ElanAdapter(Context context) {

			super(context, -1);

			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Rows whose state is saved are disabled, so onItemClick never receives an already stored
		 * unit.
		 */
		@Override
		public boolean isEnabled(int position) {

			ElanData elan = getItem(position);
			return elan.data.getState() != Elan.ElanState.saved;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (convertView == null) {

				v = mInflater.inflate(R.layout.item_elan_search, parent, false);

				ViewHolder holder = new ViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.elan_image);
				holder.text = (TextView) v.findViewById(R.id.elan_text);
				v.setTag(holder);
			}

			ElanData elanData = getItem(position);
			ViewHolder holder = (ViewHolder) v.getTag();

			holder.icon.setImageResource(ResourceManager.getElanStateIcon(elanData.data.getState()));

			String subtitle = getString(ResourceManager.getElanStateText(elanData.data.getState()));

			switch (elanData.data.getState()) {

				case newest:

					holder.text.setText(TextFormatter.setSpanBetweenTokens(elanData.elan.ip + "\n##" + subtitle + "##", "##", new RelativeSizeSpan(0.8f)));
					break;

				case saved:

					holder.text.setText(TextFormatter.setSpanBetweenTokens(elanData.data.getName() + "\n##" + subtitle + "##", "##", new RelativeSizeSpan(0.8f)));
					break;

				case updated:

					holder.text
							.setText(TextFormatter.setSpanBetweenTokens(elanData.data.getName() + " - " + elanData.elan.ip + "\n##" + subtitle + "##", "##", new RelativeSizeSpan(0.8f)));
					break;

				default:
					break;

			}

			return v;
		}
	}
}
