/*
 * Lets the user pick a device type from every value of Device.DeviceType. The choice is written
 * straight into the Device given to newInstance, and the listener is then told. The device and
 * listener live only in fields, not in the arguments, so they exist only for the instance
 * newInstance built. Each row shows the type's text and icon from ResourceManager.
 */
package cz.dratemex.ihc_mair.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.common.ResourceManager;
import cz.dratemex.ihc_mair.model.Device;

import java.util.Arrays;
import java.util.List;

public class DeviceTypePicker extends DialogFragment {

	private Device device;
	private IDeviceTypePickerListener listener;

	public static DeviceTypePicker newInstance(Device _device,
			IDeviceTypePickerListener _listener) {
		DeviceTypePicker deviceTypePicker = new DeviceTypePicker();
		// Fields rather than Bundle entries, so a recreated instance has null here; onCreate
		// relies on that.
		deviceTypePicker.device = _device;
		deviceTypePicker.listener = _listener;
		Bundle args = new Bundle();
		// The arguments Bundle stays empty; nothing is restored from it.
		deviceTypePicker.setArguments(args);

		return deviceTypePicker;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated after a rotation, the picker has no device or listener to write to, so it
		// closes; the type row opens it again.
		if (device == null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.select_device_type);

		// Rows follow the order of DeviceType.values(), which is why the click handler can index
		// values() with the row position.
		builder.setAdapter(
				new DeviceTypeDialogListAdapter(getActivity(),
						R.layout.item_device_type, Arrays
								.asList(Device.DeviceType.values())),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {
						// The row index maps directly onto the enum: index 0 selects the first
						// constant, index 2 the third.
						device.deviceType = Device.DeviceType.values()[index];
						// The listener gets no value; it has to read device.deviceType, which is
						// already updated.
						listener.onSelectionChanged();
					}
				});

		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}

	private class DeviceTypeDialogListAdapter extends
			ArrayAdapter<Device.DeviceType> {
		private Context context;
		private int resource;
		private List<Device.DeviceType> deviceTypes;

		public DeviceTypeDialogListAdapter(Context _context, int _resource,
				List<Device.DeviceType> objects) {
			super(_context, _resource, objects);
			// Keeps its own reference to the list so getView can look up the type for each
			// position.
			this.deviceTypes = objects;
			this.context = _context;
			this.resource = _resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated only when none is recycled; both branches then set the text,
			// icon and tag for this position, so a reused row never shows an old type.
			if (convertView == null) {
				LayoutInflater layoutInflator = LayoutInflater.from(context);
				convertView = layoutInflator.inflate(resource, null);

				((TextView) convertView.findViewById(R.id.deviceType))
						.setText(ResourceManager.deviceTypeToText(deviceTypes
								.get(position)));

				((ImageView) convertView.findViewById(R.id.iconView))
						.setImageResource(ResourceManager.deviceTypeToIcon(deviceTypes
								.get(position)));


				// The tag holds the DeviceType constant shown in the row.
				convertView.setTag(deviceTypes.get(position));
			} else {
				((TextView) convertView.findViewById(R.id.deviceType))
						.setText(ResourceManager.deviceTypeToText(deviceTypes
								.get(position)));

				((ImageView) convertView.findViewById(R.id.iconView))
						.setImageResource(ResourceManager.deviceTypeToIcon(deviceTypes
								.get(position)));

				convertView.setTag(deviceTypes.get(position));
			}

			return convertView;
		}

	}

}
