package cz.dratemex.ihc_mair.provider;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import cz.dratemex.ihc_mair.fragments.NavigationDrawerFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the navigation drawer list: each elan is followed directly by its devices. The cursors
 * stay open after loading so their observers can trigger reloads.
 */
public class ElanLoader extends AsyncTaskLoader<List<NavigationDrawerFragment.Item>> {
    private List<NavigationDrawerFragment.Item> mData;
    private Cursor elanCursor, deviceCursor;
    final Loader.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();

    public ElanLoader(Context context) {
        super(context);
    }

    @Override
    public List<NavigationDrawerFragment.Item> loadInBackground() {
        List<NavigationDrawerFragment.Item> result = new ArrayList<NavigationDrawerFragment.Item>();
        // The previous load's cursors are closed first, so their observers do not pile up.
        releaseResources();
        elanCursor = getContext().getContentResolver().query(ElanMeta.CONTENT_URI, null, null, null, "name DESC");
        deviceCursor = getContext().getContentResolver().query(DeviceMeta.CONTENT_URI, null, null, null, "name DESC");
        if (elanCursor.moveToFirst()) {
            do {
                NavigationDrawerFragment.Item data = new NavigationDrawerFragment.Item();
                data.elan = ElanMeta.make(elanCursor);
                data.type = NavigationDrawerFragment.MenuItemType.elan;
                result.add(data);
                // The whole device cursor is scanned for each elan, so a device appears only under
                // the elan whose _id matches its elanId.
                addDevices(result, data.elan);
            } while (elanCursor.moveToNext());
        }
        // Observing both cursors makes a change to either table force a new load through
        // mObserver.
        elanCursor.registerContentObserver(mObserver);
        deviceCursor.registerContentObserver(mObserver);
        return result;
    }

    private void addDevices(List<NavigationDrawerFragment.Item> result, Elan elan) {
        if (deviceCursor.moveToFirst()) {
            do {
                Device device = DeviceMeta.make(deviceCursor);
                if (device.elanId == elan._id) {
                    NavigationDrawerFragment.Item data = new NavigationDrawerFragment.Item();
                    data.device = device;
                    data.elan = elan;
                    data.type = NavigationDrawerFragment.MenuItemType.device;
                    result.add(data);
                }
            } while (deviceCursor.moveToNext());
        }
    }

    @Override
    public void deliverResult(List<NavigationDrawerFragment.Item> data) {
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            releaseResources();
            return;
        }
        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null && elanCursor != null && deviceCursor != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mData);
        }

        // A cached list whose cursors are gone counts as unavailable and is loaded again.
        if (takeContentChanged() || mData == null || elanCursor == null || deviceCursor == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(List<NavigationDrawerFragment.Item> data) {
        // The load was canceled; release its cursors.
        releaseResources();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mData != null || elanCursor != null || deviceCursor != null) {
            releaseResources();
        }
        mData = null;
    }

    /**
     * The fields are set to null as well as closed, so onStartLoading sees no cached result and
     * starts a fresh load.
     */
    private void releaseResources() {
        if (elanCursor != null && !elanCursor.isClosed())
            elanCursor.close();
        elanCursor = null;
        if (deviceCursor != null && !deviceCursor.isClosed())
            deviceCursor.close();
        deviceCursor = null;
    }
}
