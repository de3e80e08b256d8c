/*
 * Shows a dialog of entries from ElanLoader, each pairing an elan with a device, and switches to
 * the tapped pair. onAttach stores the host's ElanInterface before onCreateDialog needs its
 * current elan. mList is shared: the adapter displays it, onLoadFinished refills it in place, and
 * clicks index into it.
 */
package cz.dratemex.ihc_mair.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.fragments.NavigationDrawerFragment.Item;
import cz.dratemex.ihc_mair.fragments.NavigationDrawerFragment.MainDeviceAdapter;
import cz.dratemex.ihc_mair.provider.DeviceMeta;
import cz.dratemex.ihc_mair.provider.ElanLoader;
import cz.dratemex.ihc_mair.provider.ElanMeta;

import java.util.ArrayList;
import java.util.List;

public class MainDevicePicker extends DialogFragment implements LoaderCallbacks<List<Item>> {

	private List<Item> mList;
	private ElanInterface mInterface;
	private MainDeviceAdapter mAdapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mList = new ArrayList<Item>();
		// The adapter gets mList itself, so later changes to that list show up after
		// notifyDataSetChanged.
		mAdapter = new MainDeviceAdapter(getActivity(), -1, mList, mInterface.getElan(), R.layout.item_menu_elan_picker);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is a position in the adapter, and the adapter shows mList, so the same
				// index picks the tapped entry.
				Item i = mList.get(which);
				selectItem(i);
			}
		}).setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mInterface = (ElanInterface) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<List<Item>> onCreateLoader(int id, Bundle args) {
		return new ElanLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<Item>> loader, List<Item> data) {
		// Clearing and refilling keeps the same list instance the adapter holds; assigning a new
		// list would leave the adapter showing the old one.
		mList.clear();
		mList.addAll(data);
		mAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void onLoaderReset(Loader<List<Item>> loader) {

	}
	
	private void selectItem(Item i) {
		// Stores the device and the elan as selected, then hands the item's elan to the host to
		// make it current.
		DeviceMeta.updateSelected(i.device._id);
		ElanMeta.updateSelected(i.elan._id);
		mInterface.setElan(i.elan);
	}

}
