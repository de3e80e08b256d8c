/*
 * A settings screen for one device, shown as a five-row list. Row 0 edits the name, type and
 * preferred LED, and rows 1–4 open product info, primary actions or secondary actions, or start a
 * search service. Edits change the mDevice object directly. The menu either deletes the device (a
 * DELETE request, then removal of the local record) or saves it (a POST, then local storage of the
 * name, LED and type). Once a LED change is pending, tapping any row first saves the device and
 * performs the row's action only after the server confirms.
 */
package cz.dratemex.ihc_mair.fragments.device_detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.common.ResourceManager;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.fragments.dialogs.DeviceTypePicker;
import cz.dratemex.ihc_mair.fragments.dialogs.IDeviceTypePickerListener;
import cz.dratemex.ihc_mair.fragments.dialogs.ProgressDialogFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.network.NetworkUtils;
import cz.dratemex.ihc_mair.network.SendSearchDeviceService;
import cz.dratemex.ihc_mair.provider.DeviceMeta;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettingsFragment extends Fragment implements IDeviceTypePickerListener {

	/**
	 * Cast from the host activity in onAttach; it supplies the selected device and the devices URL
	 * used by the requests.
	 */
	protected ElanInterface mInteface;
	private Device mDevice;
	private ImageView iconView;
	private TextView typeTextView;
	private final Device.DeviceType[] devices = Device.DeviceType.values();
	/**
	 * Set each time a LED is picked in showLedSelectDialog: true when the choice differs from the
	 * device's current LED. While it is true, row taps go through sendDevice before navigating.
	 */
	private boolean ledChanged;

	public static Fragment newInstance(Device device) {
		Fragment fragment = new DeviceSettingsFragment();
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
		setHasOptionsMenu(true);
		mDevice = (Device) getArguments().getSerializable("device");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView) inflater.inflate(R.layout.fragment_device_detail, container, false);
		DeviceDetailAdapter mAdapter = new DeviceDetailAdapter(getActivity());
		list.setAdapter(mAdapter);
		// For example, with a changed LED, tapping row 2 posts the device, stores it locally, and
		// only then opens the primary actions configuration; if the request fails, nothing opens.
		// A tap on row 0 reaches selectItem(0), which matches no case.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				if (ledChanged) {
					try {
						sendDevice(i);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					selectItem(i);
				}
			}
		});
		return list;
	}

	/**
	 * Positions are adapter rows. Rows 1–3 cast the activity to SettingsActivity, so they require
	 * that host. Row 4 starts SendSearchDeviceService with the device's _id as the "_id" extra.
	 * Position 0 and -1 do nothing.
	 */
	private void selectItem(int position) {

		switch (position) {
			case 1:
				((SettingsActivity) getActivity()).showDeviceProductinfo(mDevice);
				break;
			case 2:
				((SettingsActivity) getActivity()).showPrimaryActionsConfiguration(mDevice);
				break;
			case 3:
				((SettingsActivity) getActivity()).showSecondaryActionsList(mDevice);
				break;
			case 4:
				getActivity().startService(new Intent(getActivity(), SendSearchDeviceService.class).putExtra("_id", mDevice._id));
				break;
		}
	}


	@Override
	public void onActivityCreated(Bundle savedStateInstance) {
		super.onActivityCreated(savedStateInstance);
		// The title is set once from the device name, so later edits in the name field do not
		// change it.
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mDevice.name);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.device_detail_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.setupDelete:
				deleteDevice();
				break;
			case R.id.setupAdd:
				try {
					// -1 means no row tap is waiting, so a successful save closes the screen
					// instead of navigating.
					sendDevice(-1);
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

	private void sendDevice(final int position) throws JSONException {
		final ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(R.string.settings_sending_new);
		fragment.show(getFragmentManager(), null);

		// The body comes from the Elan's selectedDevice, while the local saves in the success
		// callback read mDevice.
		JSONObject body = Utils.makeDeviceJSON(mInteface.getElan().selectedDevice);
		NetworkUtils.INSTANCE.makeRequest(Request.Method.POST, body, mInteface.getElan().configuration.devicesUrl, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e(null, response.toString());
						Toast.makeText(Application.getApplication(), R.string.settings_succes, Toast.LENGTH_SHORT)
								.show();
						// Local storage is updated only after the server accepts the POST, so a
						// failed request leaves the stored name, LED and type unchanged.
						DeviceMeta.saveName(mDevice.name, mDevice._id);
						DeviceMeta.updateLed(mDevice.deviceLed, mDevice._id);
						DeviceMeta.updateActionsLed(mDevice);
						DeviceMeta.saveType(mDevice.deviceType, mDevice._id);
						fragment.dismissAllowingStateLoss();
						// A negative position (saved from the menu) pops "deviceDetail"
						// inclusively to leave the screen. Any other position carries on with the
						// tapped row's action.
						if (position < 0) {
							if (getFragmentManager() != null) {
								getFragmentManager().popBackStack("deviceDetail", FragmentManager.POP_BACK_STACK_INCLUSIVE);
							}
						}
						else {
							selectItem(position);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the screen stays open and ledChanged is left as it is, so the
						// next row tap sends the device again.
						Log.e(null, error.toString());
						fragment.dismissAllowingStateLoss();
						Toast.makeText(Application.getApplication(), R.string.action_failed, Toast.LENGTH_SHORT)
								.show();
					}
				}
		);
	}

	private void deleteDevice() {
		final ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(R.string.checking_elan_fw);
		fragment.show(getFragmentManager(), null);
		// The URL is devicesUrl followed by "/" and the device's serverId, and the request carries
		// an empty JSON body.
		NetworkUtils.INSTANCE.makeRequest(Request.Method.DELETE, new JSONObject(), mInteface.getElan().configuration.devicesUrl + "/" + mDevice.serverId, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.e(null, response.toString());
						// The local record is removed by serverId and elanId only after the server
						// confirms the delete.
						DeviceMeta.delete(mDevice.serverId, mDevice.elanId);
						fragment.dismissAllowingStateLoss();
						if (getFragmentManager() != null) {
							getFragmentManager().popBackStack("deviceDetail", FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(null, error.toString());
						fragment.dismissAllowingStateLoss();
						Toast.makeText(Application.getApplication(), R.string.action_failed, Toast.LENGTH_SHORT)
								.show();
					}
				}
		);
	}

	/**
	 * Called by DeviceTypePicker after it changes mDevice's type. It refreshes the icon and type
	 * label held in the fields that getNameDetailView fills.
	 */
	@Override
	public void onSelectionChanged() {
		iconView.setImageResource(ResourceManager.deviceTypeToIcon(mDevice.deviceType));
		typeTextView.setText(ResourceManager.deviceTypeToText(mDevice.deviceType));
	}

	private class DeviceDetailAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DeviceDetailAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Gives rows 0 to 4.
			return 5;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			switch (i) {
				case 0:
					return getNameDetailView(convertView, viewGroup);
				default:
					return getControlView(i, convertView, viewGroup);
			}
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep the recycler from handing row 0's item_device_name layout to a
			// control row, or an item_elan_detail layout to row 0.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		/**
		 * A recycled view is reused as it is. Every case sets both the drawables and the text, so
		 * no content from its earlier row remains; row 4 alone has no trailing arrow.
		 */
		private View getControlView(int i, View convertView, ViewGroup viewGroup) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_elan_detail, viewGroup, false);
			}
			TextView text = (TextView) convertView.findViewById(android.R.id.text1);
			switch (i) {
				case 1:
					text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_product_info, 0, R.drawable.ic_drawer_arrow, 0);
					text.setText(R.string.settings_device_detail_product_info);
					break;
				case 2:
					text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_primary_actions, 0, R.drawable.ic_drawer_arrow, 0);
					text.setText(R.string.settings_device_detail_record_primary_actions);
					break;
				case 3:
					text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_secondary_actions, 0, R.drawable.ic_drawer_arrow, 0);
					text.setText(R.string.settings_device_detail_record_secondary_actions);
					break;
				case 4:
					text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_upload_ir_code, 0, 0, 0);
					text.setText(R.string.settings_elan_detail_upload_id);
					break;
			}
			return convertView;
		}

		private View getNameDetailView(View convertView, ViewGroup viewGroup) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_device_name, viewGroup, false);
			}
			EditText deviceName = (EditText) convertView.findViewById(R.id.deviceName);
			deviceName.setText(mDevice.name);
			// Each edit is copied straight into mDevice.name, which sendDevice later saves.
			deviceName.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					mDevice.name = editable.toString();
				}
			});

			// Kept in fields so that onSelectionChanged can update them after the type picker
			// closes.
			iconView = (ImageView) convertView.findViewById(R.id.iconView);
			iconView.setImageResource(ResourceManager.deviceTypeToIcon(mDevice.deviceType));

			typeTextView = (TextView) convertView.findViewById(R.id.deviceType);
			typeTextView.setText(ResourceManager.deviceTypeToText(mDevice.deviceType));
			typeTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showTypeSelectionDialog();
				}
			});

			// Declared final so the click listener can pass it to the dialog, which rewrites its
			// text.
			final TextView preferedLed = (TextView) convertView.findViewById(R.id.devicePreferedLed);
			preferedLed.setText(ResourceManager.deviceLedToText(mDevice.deviceLed));
			preferedLed.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showLedSelectDialog(preferedLed);
				}
			});

			return convertView;
		}
	}

	private void showLedSelectDialog(final TextView textView) {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.select_led_preffered_title)
				.setItems(R.array.led_settings_values, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The list index maps to a LED: 0 gives one, 1 gives two, 2 gives three,
						// and any other index leaves none.
						Device.DeviceLed led = Device.DeviceLed.none;
						switch (which) {
							case 0:
								led = Device.DeviceLed.one;
								break;
							case 1:
								led = Device.DeviceLed.two;
								break;
							case 2:
								led = Device.DeviceLed.three;
								break;
							default:
								break;
						}
						// When the LED differs, every primary and secondary action gets its irLed
						// set to the new LED's enum ordinal. For example, choosing index 1 sets
						// each action's irLed to two.ordinal().
						ledChanged = led != mDevice.deviceLed;
						mDevice.deviceLed = led;
						if (ledChanged) {
							for (Device.PrimaryAction action : mDevice.primaryActions) {
								action.irLed = led.ordinal();
							}
							for (Device.PrimaryAction action : mDevice.secondaryActions) {
								action.irLed = led.ordinal();
							}
						}
						textView.setText(ResourceManager.deviceLedToText(mDevice.deviceLed));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void showTypeSelectionDialog() {
		// The picker receives the device itself and this fragment as its listener, so a type it
		// selects lands in mDevice and is then shown through onSelectionChanged.
		DeviceTypePicker deviceTypePicker = DeviceTypePicker.newInstance(mDevice,this);
		deviceTypePicker.show(getFragmentManager(),"DeviceTypePicer");
	}

}
