/*
 * Shows the settings menu for one eLAN as a fixed list of three rows: detail, devices and scenes.
 * Tapping a row opens the matching screen in SettingsActivity. The eLAN comes from the hosting
 * activity through ElanInterface, and its name becomes the action-bar title. Utils.checkElanFw
 * runs for it on every resume with false, and with true from the refresh menu item. The hosting
 * activity must be a SettingsActivity that is an ActionBarActivity and implements ElanInterface,
 * or the casts here fail.
 */
package cz.dratemex.ihc_mair.fragments.elan_detail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.common.Utils;

public class ElanDetailFragment extends Fragment {

	private ElanDetailAdapter mAdapter;

	private ElanInterface mElanInterface;

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// A ClassCastException here means the activity does not implement ElanInterface.
		mElanInterface = (ElanInterface) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ListView list = (ListView) inflater.inflate(R.layout.fragment_elan_detail, container, false);

		mAdapter = new ElanDetailAdapter(getActivity());
		list.setAdapter(mAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				selectItem(position);
			}
		});

		return list;
	}

	@Override
	public void onActivityCreated(Bundle savedStateInstance) {

		super.onActivityCreated(savedStateInstance);

		// getElan() must return a non-null Elan by this point, because its name is read directly
		// for the title.
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mElanInterface.getElan().name);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.elan_detail_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean output = true;

		switch (item.getItemId()) {

			case R.id.setupRefresh:

				// Same check as in onResume, but with true. That is the only difference between
				// the manual refresh and the automatic check.
				Utils.checkElanFw(mElanInterface.getElan(), true, getFragmentManager());
				break;

			default:
				output = super.onOptionsItemSelected(item);
				break;
		}

		return output;
	}

	@Override
	public void onResume() {

		super.onResume();

		Utils.checkElanFw(mElanInterface.getElan(), false, getFragmentManager());
	}

	/**
	 * Positions 0 to 2 must match the row order in getControlView. Reordering one without the
	 * other opens the wrong screen.
	 */
	private void selectItem(int position) {

		switch (position) {

			case 0:
				((SettingsActivity) getActivity()).showElanDetail();
				break;
			case 1:
				((SettingsActivity) getActivity()).showDeviceList();
				break;
			case 2:
				((SettingsActivity) getActivity()).showScenesList();
				break;
			default:
				break;
		}
	}

	/**
	 * The adapter always has three rows. getItem and getItemId return fixed values because clicks
	 * are dispatched by position alone.
	 */
	private class ElanDetailAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ElanDetailAdapter(Context context) {

			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return 3;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			return getControlView(position, convertView, parent);
		}

		/**
		 * Reuses convertView when given. Every handled position sets both the drawables and the
		 * text, so a recycled row never keeps another row's icon or label. Positions above 2 do
		 * not occur, because getCount returns 3.
		 */
		private View getControlView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (convertView == null) {

				v = mInflater.inflate(R.layout.item_elan_detail, parent, false);
			}

			TextView tv = (TextView) v.findViewById(android.R.id.text1);

			switch (position) {

				case 0:

					// Sets the row's own icon on the left and the shared arrow on the right. The
					// zeros leave the top and bottom empty.
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_elan_detail, 0, R.drawable.ic_drawer_arrow, 0);
					tv.setText(R.string.settings_elan_detail_text);
					break;

				case 1:

					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_drawer_settings, 0, R.drawable.ic_drawer_arrow, 0);
					tv.setText(R.string.settings_elan_detail_settings);
					break;

				case 2:

					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_scene, 0, R.drawable.ic_drawer_arrow, 0);
					tv.setText(R.string.settings_elan_detail_scenes);
					break;

				default:
					break;

			}

			return v;
		}
	}
}
