/*
 * A screen for recording a device's primary actions, made of four control pages in a ViewPager
 * with a matching strip of four tabs. The two stay in step through each other's listeners: swiping
 * a page highlights its tab, and clicking a tab moves the pager. The device arrives through the
 * arguments bundle, and the host activity is reached as an ElanInterface. The options menu's save
 * item posts the Elan's selected device to the configured devices URL. On success it stores the
 * primary actions locally, and on either outcome it closes the screen by popping its back-stack
 * entry.
 */
package cz.dratemex.ihc_mair.fragments.device_detail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.fragments.control.ChanellVolumeControlFragment;
import cz.dratemex.ihc_mair.fragments.control.ControlFragment;
import cz.dratemex.ihc_mair.fragments.control.KeyboardControlFragrament;
import cz.dratemex.ihc_mair.fragments.control.NavigationControlFragment;
import cz.dratemex.ihc_mair.fragments.control.PlayerControlFragment;
import cz.dratemex.ihc_mair.fragments.dialogs.ProgressDialogFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.network.NetworkUtils;
import cz.dratemex.ihc_mair.provider.DeviceMeta;
import cz.dratemex.ihc_mair.view.TabContainer;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicePrimaryActionsFragment extends Fragment implements TabContainer.OnTabSelectionChanged, ViewPager.OnPageChangeListener {

	private TabContainer mTabContainer;
	private ViewPager mPager;
	private Device mDevice;
	/**
	 * Set in onAttach by casting the host activity, so any host that does not implement
	 * ElanInterface fails there with a ClassCastException; sendSettings uses it for the selected
	 * device and the devices URL.
	 */
	protected ElanInterface mInteface;

	/**
	 * The device is stored under the "device" key, which is the key onCreate reads back, so the
	 * two must stay the same.
	 */
	public static Fragment newInstance(Device device) {
		Fragment fragment = new DevicePrimaryActionsFragment();
		Bundle args = new Bundle();
		args.putSerializable("device", device);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mInteface = (ElanInterface) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call Android never invokes onCreateOptionsMenu or onOptionsItemSelected for
		// this fragment.
		setHasOptionsMenu(true);
		mDevice = (Device) getArguments().getSerializable("device");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_primary_actions, container, false);

		mTabContainer = (TabContainer) v.findViewById(android.R.id.tabs);
		mTabContainer.setTabSelectionListener(this);

		mPager = (ViewPager) v.findViewById(R.id.pager);
		mPager.setOnPageChangeListener(this);
		// The child fragment manager keeps the control pages nested inside this fragment, so they
		// go away with it.
		mPager.setAdapter(new FragAdapter(getChildFragmentManager(), getActivity()));

		// Tabs are added in the same order as the cases in FragAdapter.getItem, so tab index
		// equals page index; reordering one without the other would show the wrong page for a tab.
		mTabContainer.addView(Utils.makeTabview(R.string.tab_ch_volume, R.drawable.tab_ch_vol, 0.25f, getActivity()));
		mTabContainer.addView(Utils.makeTabview(R.string.tab_navigation, R.drawable.tab_navigation, 0.25f, getActivity()));
		mTabContainer.addView(Utils.makeTabview(R.string.tab_keyboard, R.drawable.tab_keyboard, 0.25f, getActivity()));
		mTabContainer.addView(Utils.makeTabview(R.string.tab_player, R.drawable.tab_player, 0.25f, getActivity()));
		// The pager starts on item 0 when first built, so the first tab is highlighted to match.
		mTabContainer.setCurrentTab(mPager.getCurrentItem());

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.primary_actions_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.setupAdd:
				// A JSONException while building the request body is only printed, and the item is
				// still reported as handled.
				try {
					sendSettings();
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void sendSettings() throws JSONException {
		// The dialog is shown before the request and dismissed in both the success and the error
		// callback.
		final ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(R.string.settings_sending_new);
		fragment.show(getFragmentManager(), "waitDialog");

		// The body is built from the Elan's selectedDevice, not from the mDevice argument.
		JSONObject body = Utils.makeDeviceJSON(mInteface.getElan().selectedDevice);
		NetworkUtils.INSTANCE.makeRequest(Request.Method.POST, body, mInteface.getElan().configuration.devicesUrl, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e(null, response.toString());
						Toast.makeText(Application.getApplication(), R.string.settings_succes, Toast.LENGTH_SHORT)
								.show();
						try {
							// The primary actions are turned into a JSON string and saved under
							// the device's _id; if that conversion fails, the dialog is still
							// dismissed and the screen still closes.
							DeviceMeta.saveActions(Utils.makeDevicePrimaryAction(mInteface.getElan().selectedDevice.primaryActions)
									.toString(), mInteface.getElan().selectedDevice._id);
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
						fragment.dismissAllowingStateLoss();
						// getFragmentManager returns null once the fragment is detached, which can
						// happen before the response arrives. POP_BACK_STACK_INCLUSIVE removes the
						// named entry as well as everything above it.
						if (getFragmentManager() != null) {
							getFragmentManager().popBackStack("devicePrimaryActionsConfiguration", FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(null, error.toString());
						// Failure also closes the screen, just as success does, and then shows a
						// failure toast.
						fragment.dismissAllowingStateLoss();
						if (getFragmentManager() != null) {
							getFragmentManager().popBackStack("devicePrimaryActionsConfiguration", FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}
						Toast.makeText(Application.getApplication(), R.string.action_failed, Toast.LENGTH_SHORT)
								.show();
					}
				}
		);
	}

	@Override
	public void onPageScrolled(int i, float v, int i2) {
	}

	@Override
	public void onPageSelected(int i) {
		mTabContainer.setCurrentTab(i);
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	@Override
	public void onTabSelectionChanged(int tabIndex, boolean clicked) {
		// Only selections flagged as clicks move the pager.
		if (clicked) {
			mPager.setCurrentItem(tabIndex);
		}
	}

	/**
	 * FragmentStatePagerAdapter may destroy pages that are off screen and keep only their saved
	 * state.
	 */
	private class FragAdapter extends FragmentStatePagerAdapter {

		private Context mContext;

		public FragAdapter(FragmentManager fm, Context context) {
			super(fm);
			mContext = context;
		}

		@Override
		public Fragment getItem(int i) {
			String className = null;
			switch (i) {
				case 0:
					className = ChanellVolumeControlFragment.class.getName();
					break;
				case 1:
					className = NavigationControlFragment.class.getName();
					break;
				case 2:
					className = KeyboardControlFragrament.class.getName();
					break;
				case 3:
					className = PlayerControlFragment.class.getName();
					break;
				default:
					return null;
			}

			Bundle args = new Bundle();
			args.putSerializable("mode", ControlFragment.ControllerMode.primaryActions);
			return Fragment.instantiate(mContext, className, args);
		}

		@Override
		public int getCount() {
			return 4;
		}
	}
}
