/*
 * Shows an indeterminate progress dialog that cannot be cancelled, with a string resource passed
 * as its message. Showing commits the transaction even after state is saved, with back stack
 * entries only when tagged. Dismissing does nothing once the fragment has no FragmentManager.
 */
package cz.dratemex.ihc_mair.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cz.dratemex.ihc_mair.R;

public class ProgressDialogFragment extends DialogFragment {

	/**
	 * message is a string resource id and is resolved in onCreateDialog.
	 */
	public static ProgressDialogFragment newInstance(int message) {
		ProgressDialogFragment f = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putInt("msg", message);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedState) {
		// The dialog from the superclass is not used; a ProgressDialog is built instead.
		super.onCreateDialog(savedState);

		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle(R.string.wait_pls);
		progressDialog.setMessage(getString(getArguments().getInt("msg")));

		return progressDialog;
	}

	/**
	 * Works only once the dialog exists, since getDialog is null before onCreateDialog runs.
	 */
	public void setMessage(int message) {
		((ProgressDialog) getDialog()).setMessage(getString(message));
	}

	public void show(FragmentManager fragmentManager, String tag) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(this, tag);
		// A null tag adds the fragment without a back stack entry.
		if (tag != null) ft.addToBackStack(tag);

		// Unlike a plain commit, this does not throw after onSaveInstanceState, though the
		// transaction may then be lost.
		ft.commitAllowingStateLoss();
	}

	public void dismissAllowingStateLoss() {
		// A detached fragment has no FragmentManager, so the call returns instead of dismissing.
		if (getFragmentManager() == null) { return; }
		super.dismissAllowingStateLoss();
	}

}
