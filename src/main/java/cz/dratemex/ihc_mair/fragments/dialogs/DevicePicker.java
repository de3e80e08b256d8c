/*
 * Shows a dialog listing the devices of one elan and acts on the tapped one. The host activity
 * must implement ElanInterface. onCreateDialog reads the arguments and builds the adapter before
 * onActivityCreated starts the loader, so the loader callbacks can rely on mElanId and mAdapter.
 * Each load swaps its cursor into the adapter. A click turns the cursor row into a Device. With
 * persist set, the choice is stored and pushed to the host's current elan; otherwise it goes to
 * the OnDeviceSelected callback.
 */
package cz.dratemex.ihc_mair.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.activity.MainActivity.OnDeviceSelected;
import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.provider.DeviceMeta;

public class DevicePicker extends DialogFragment implements LoaderCallbacks<Cursor> {

	private ElanInterface mInterface;
	private long mElanId;
	private DevicePickerAdapter mAdapter;
	private boolean mNeedPersist;
	private OnDeviceSelected onDeviceSelected;

	/**
	 * Puts both values in the arguments Bundle so they survive when the fragment is recreated.
	 * persist picks the click behaviour described in onCreateDialog.
	 */
	public static DevicePicker newInstance(long elanId, boolean persist) {
		DevicePicker f = new DevicePicker();
		Bundle args = new Bundle();
		args.putLong("elanId", elanId);
		args.putBoolean("persist", persist);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes ElanInterface a requirement of the host activity; any other activity
		// fails here with a ClassCastException.
		mInterface = (ElanInterface) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses a loader that already exists under id 0, so recreating the fragment
		// keeps the loaded cursor instead of querying again.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mElanId = getArguments().getLong("elanId");
		mNeedPersist = getArguments().getBoolean("persist");
		mAdapter = new DevicePickerAdapter(getActivity());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.pick_device)
				.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						// List positions equal cursor rows because the adapter is bound to this
						// cursor, so moving to position leaves DeviceMeta.make reading the clicked
						// row.
						mAdapter.getCursor().moveToPosition(position);
						Device dev = DeviceMeta.make(mAdapter.getCursor());
						if (mNeedPersist) {
							DeviceMeta.updateSelected(dev._id);
							// The device is set on the host's current elan object, and that same
							// object is passed back through setElan so the host applies the
							// change.
							mInterface.getElan().selectedDevice = dev;
							mInterface.setElan(mInterface.getElan());
						} else {
							onDeviceSelected.onDeviceSelected(dev);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The query is limited to mElanId, which onCreateDialog has already read from the
		// arguments.
		return DeviceMeta.getLoader(getActivity(), mElanId);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the previous cursor; the loader owns its cursors and closes
		// them itself.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's reference before the loader releases the cursor, so the list stops
		// reading it.
		mAdapter.swapCursor(null);
	}

	public void setOnDeviceSelected(OnDeviceSelected onDeviceSelected) {
		this.onDeviceSelected = onDeviceSelected;
	}

	private class DevicePickerAdapter extends CursorAdapter {
		private final LayoutInflater inflater;

		public DevicePickerAdapter(Context context) {
			// Starts with no cursor and with auto-requery off, so rows appear only after
			// onLoadFinished swaps in the loaded cursor.
			super(context, null, false);
			this.mContext = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = inflater.inflate(android.R.layout.simple_list_item_1,
					parent, false);
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			// Adds 10 dp between the icon set in bindView and the device name.
			tv.setCompoundDrawablePadding(Application.getDpInt(10));
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Device device = DeviceMeta.make(cursor);
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			tv.setText(device.name);
			// The tag carries the bound Device so code holding the row view can reach it.
			view.setTag(device);
			int drawable;
			// every device type is shown with the TV icon
			switch (device.deviceType) {
			case tv:
			default:
				drawable = R.drawable.ic_action_view_tv;
				break;

			}
			// Puts the chosen icon on the left side only; zeros leave the other sides empty.
			tv.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
		}

	}
}
