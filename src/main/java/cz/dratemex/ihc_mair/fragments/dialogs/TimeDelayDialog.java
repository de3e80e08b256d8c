/*
 * Shows an untitled dialog with a number picker for a delay in seconds and a save button. Saving
 * zero shows an error toast and leaves the dialog open. Any other value goes to the
 * SaveDelayListener, if set, and the dialog closes.
 */
package cz.dratemex.ihc_mair.fragments.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Toast;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.view.NumberPicker;

public class TimeDelayDialog extends DialogFragment implements
		OnClickListener{

	private SaveDelayListener listener;

	public static TimeDelayDialog newInstance() {
		return new TimeDelayDialog();
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme());
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent window background lets the inflated layout supply the visible
		// background.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The fragment itself receives the dismiss callback.
		dialog.setOnDismissListener(this);
		dialog.setContentView(setupContentView());

		// Converts 350 dp to pixels for the window height; at a density of 2.0 that is 700 px.
		int height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 350, getResources()
						.getDisplayMetrics());
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, height);

		return dialog;
	}

	private View setupContentView() {
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_time_delay, null);
		NumberPicker picker = ((NumberPicker) v.findViewById(R.id.delayPicker));
		picker.hideHoursPicker();
		picker.showSecondsPicker();
		picker.setMinSeconds(0);
		// With hours hidden the range tops out at 3599 seconds, which is 59 minutes 59 seconds.
		picker.setMaxSeconds(3599);
		picker.setSeconds(0);

		v.findViewById(R.id.saveBtn).setOnClickListener(this);

		return v;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.saveBtn :
				saveSchedule();
				break;
		}
	}


	/**
	 * Returns whether the delay was accepted; onClick ignores the result.
	 */
	private boolean saveSchedule() {
		boolean saved = false;

		// The picker is found again through the dialog because no field holds it.
		NumberPicker picker = ((NumberPicker) getDialog().findViewById(
				R.id.delayPicker));

		int delay = picker.getSeconds();

		if (delay == 0) {
			Toast.makeText(getActivity(), R.string.scene_wait_error_format,
					Toast.LENGTH_SHORT).show();
		} else {
			if (listener != null) {
				listener.onSaveDelay(delay);
			}
			saved = true;
			// Closes only after a successful save, so a rejected zero keeps the picker open for
			// another try.
			dismissAllowingStateLoss();

		}

		return saved;
	}

	public void setDelaySaveListener(SaveDelayListener listener) {
		this.listener = listener;
	}

	public interface SaveDelayListener {
		void onSaveDelay(int seconds);
	}

}
