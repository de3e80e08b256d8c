package cz.dratemex.ihc_mair.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.model.Device;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

/**
 * Single-choice list of devices parsed from JSON descriptions. OK hands the chosen Device to the
 * listener.
 */
public class SearchedDeviceDialog extends DialogFragment {

	private OnDialogEndListener mListener;
	private String[] mTexts;
	private Device[] mDevices;
	private Device mDevice;

	public interface OnDialogEndListener {
		void onDialogEnd(Device device);
	}

	public static SearchedDeviceDialog newInstance(ArrayList<String> data) {
		Bundle args = new Bundle();
		args.putStringArrayList("data", data);
		SearchedDeviceDialog dialog = new SearchedDeviceDialog();
		dialog.setArguments(args);
		return dialog;
	}

	public void setOnDialogEndListener(OnDialogEndListener listener) {
		this.mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedState) {
		ArrayList<String> data = getArguments().getStringArrayList("data");

		mTexts = new String[data.size()];
		mDevices = new Device[data.size()];

		// i counts only entries that parsed. A failed entry leaves its slot to the next one, so
		// mTexts and mDevices stay aligned with each other, not with data. For example, with three
		// entries where the second fails, the third lands at index 1, and the unused last slots
		// are cut off below.
		int i = 0;
		for (String irDescription : data) {
			Device d;
			try {
				d = Device.makeDevice(irDescription);
				mTexts[i] = d.irDescription;
				mDevices[i] = d;
				i++;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mTexts = Arrays.copyOf(mTexts, i);
		mDevices = Arrays.copyOf(mDevices, i);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// -1 means no row is preselected.
		builder.setSingleChoiceItems(mTexts, -1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes mDevices in the same order as mTexts.
						mDevice = mDevices[which];
					}
				})
				.setTitle(R.string.device_searched_dialog_title)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// If OK is pressed before any row is chosen, the listener receives
								// null.
								if (mListener != null) {
									mListener.onDialogEnd(mDevice);
								}
							}
						});

		return builder.create();
	}

}
