/*
 * Shows the stored Elan entries in a list and routes the user's choices to the hosting
 * SettingsActivity. A cursor loader started in onActivityCreated fills the list through ElanMeta,
 * and each row shows the entry's name with its API address in smaller text. Tapping a row opens
 * that entry's configuration, and the two options-menu items open the add and search screens. A
 * long press remembers the row's Elan in mSelectedElan and starts an action mode, whose item click
 * deletes that entry. The host must be both a SettingsActivity and an ActionBarActivity, because
 * the code casts getActivity() to each.
 */
package cz.dratemex.ihc_mair.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.TextFormatter;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.provider.ElanMeta;

public class ElanPickerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, ActionMode.Callback {
    /**
     * Set on each long press and read later by the action mode for its title and for the delete,
     * so it holds the most recently long-pressed row.
     */
    private Elan mSelectedElan;

    private SetupAdapter mAdapter;

    private Elan newElan;

    /**
     * Adapter that turns cursor rows into list items; it has no cursor until the loader delivers
     * one.
     */
    private class SetupAdapter extends CursorAdapter {

        private LayoutInflater mInflater;

        public SetupAdapter(Context context) {
            // The adapter starts with a null cursor and no auto-requery, so the list stays empty
            // until onLoadFinished swaps a cursor in.
            super(context, null, false);
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return mInflater.inflate(R.layout.item_menu_device_picker, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Builds an Elan from the cursor's current row, which the adapter has already moved to
            // this item's position.
            Elan elan = ElanMeta.make(cursor);
            TextView text = (TextView) view.findViewById(android.R.id.text1);

            String address = elan.getApi().replace("http://", "").replace("/api", "");
            // The address is wrapped in "##" tokens and passed to setSpanBetweenTokens with a
            // RelativeSizeSpan of 0.8, so the second line shows at 80% of the name's size.
            text.setText(TextFormatter.setSpanBetweenTokens(elan.name + "\n##" + address + "##",
                    "##", new RelativeSizeSpan(0.8f)));

            // The row's Elan is kept as the view tag, so the click handlers read it from the view
            // instead of repositioning the cursor.
            view.setTag(elan);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // used for the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setup, container, false);
        mAdapter = new SetupAdapter(getActivity());
        ListView mList = (ListView) v.findViewById(android.R.id.list);
        mList.setOnItemLongClickListener(this);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        // The empty view is shown whenever the adapter has no rows, including the time before the
        // first load finishes.
        mList.setEmptyView(v.findViewById(android.R.id.empty));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedStateInstance) {
        super.onActivityCreated(savedStateInstance);
        // Loader id 0 is the only loader here; initLoader reuses an existing loader after a
        // configuration change and delivers its data to onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
        ActionBar actionBar =
                ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.settings_activity_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.setup_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add and search items count as handled here; any other item is passed to the
        // superclass, which decides the result.
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.setupAdd:
                addNewElan();
                break;
            case R.id.setup_find:
                showElanSearch();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void showElanSearch() {
        ((SettingsActivity) getActivity()).showElanSearch();
    }

    private void addNewElan() {
        ((SettingsActivity) getActivity()).showAddElan();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return ElanMeta.getLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor, because the loader owns its cursors and
        // closes them itself.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference when the loader's data becomes invalid, so the list does
        // not read a closed cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        mSelectedElan = ((Elan) view.getTag());
        ((ActionBarActivity) getActivity()).startSupportActionMode(this);
        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.add_elan_action_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        actionMode.setTitle(mSelectedElan.name);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // The tapped menu item is not checked, so any item in this action mode ends the mode and
        // deletes the selected entry by its _id.
        actionMode.finish();
        ElanMeta.delete(mSelectedElan._id);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tag was set in bindView, so it is the Elan of the tapped row.
        Elan elan = (Elan) view.getTag();
        ((SettingsActivity) getActivity()).showElanConfiguration(elan);
    }
}
