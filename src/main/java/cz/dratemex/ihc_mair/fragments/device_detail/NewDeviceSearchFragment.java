/*
 * Shows a form for searching an IR device database by device type, vendor and product, as a
 * ListView with a blank header and three rows. Typing in the vendor or product row stores the
 * text, sends an autocomplete request through that row's SearchAutoCompleteText, and shows the
 * done menu once both fields are non-empty. The done action builds JSON criteria and starts
 * DownloadSearchDeviceService, and its "search_done" broadcast delivers a string list for
 * SearchedDeviceDialog. Choosing a device there pops back past "newDevice" and opens the
 * new-device screen for it. Results that arrive while paused are replayed in onResume, and the
 * criteria survive recreation.
 */
package cz.dratemex.ihc_mair.fragments.device_detail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.common.ResourceManager;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.fragments.dialogs.DeviceTypePicker;
import cz.dratemex.ihc_mair.fragments.dialogs.IDeviceTypePickerListener;
import cz.dratemex.ihc_mair.fragments.dialogs.ProgressDialogFragment;
import cz.dratemex.ihc_mair.fragments.dialogs.SearchedDeviceDialog;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.network.DownloadSearchDeviceService;
import cz.dratemex.ihc_mair.view.SearchAutoCompleteText;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewDeviceSearchFragment extends Fragment {

    protected ElanInterface mInteface;
    /**
     * These are the search criteria. The type defaults to tv on first creation, and vendor and
     * product start as null.
     */
    private Device.DeviceType mDeviceType;
    private String mVendor;
    private String mProduct;
    /**
     * True only when vendor and product are both non-empty, and it decides whether the done menu
     * is inflated.
     */
    private boolean mHasMenu;
    private ListView mList;

    private ProgressDialogFragment pdf;
    /** A result that came while the screen was not resumed; onResume handles it. */
    private Intent mResult;
    /**
     * pdf is assigned in searchDevices before the service is started, or found by its tag after
     * recreation. The received list is passed unchanged to the dialog.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the screen is not resumed, the intent is stored and onResume calls this method
            // again with it.
            if (!isResumed()) {
                mResult = intent;
                return;
            }
            pdf.dismissAllowingStateLoss();

            // A missing status extra counts as failure and shows an error toast.
            boolean status = intent.getBooleanExtra("status", false);
            if (!status) {
                Toast.makeText(context, R.string.device_searching_dialog_error, Toast.LENGTH_SHORT).show();
            } else {
                ArrayList<String> extra = intent.getStringArrayListExtra("extra");
                showDeviceDialog(extra);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The receiver stays registered from here to onDestroy, so results sent while paused are
        // not lost.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchReceiver, new IntentFilter("search_done"));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mInteface = (ElanInterface) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = (ListView) inflater.inflate(R.layout.fragment_new_device, container, false);

        // On first creation only the type gets a default. On recreation the criteria are restored,
        // and the progress dialog is found by the "waitDialog" tag that searchDevices used.
        if (savedInstanceState == null) {
            mDeviceType = Device.DeviceType.tv;
        } else {
            mDeviceType = (Device.DeviceType) savedInstanceState.getSerializable("deviceType");
            mVendor = savedInstanceState.getString("vendor");
            mProduct = savedInstanceState.getString("product");
            pdf = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("waitDialog");
        }

        View headsp = new View(getActivity());
        headsp.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Application.getDpInt(14)));
        // Adds a blank 14 dp header that cannot be selected, so adapter positions 0 to 2 come
        // after it.
        mList.addHeaderView(headsp, null, false);

        mList.setAdapter(new NewDeviceSearchAdapter(getActivity()));
        return mList;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The done menu appears only when both fields are filled. The text listener calls
        // supportInvalidateOptionsMenu to run this method again when that changes.
        if (mHasMenu)
            inflater.inflate(R.menu.new_device_search_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.setupDone:
                try {
                    // A JSONException is only logged, and no search starts.
                    searchDevices();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Uses the same keys that onCreateView reads back.
        bundle.putSerializable("deviceType", mDeviceType);
        bundle.putString("vendor", mVendor);
        bundle.putString("product", mProduct);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mResult != null) {
            searchReceiver.onReceive(getActivity(), mResult);
            mResult = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchReceiver);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the list's window token, so this works whichever row has focus.
        imm.hideSoftInputFromWindow(mList.getWindowToken(), 0);
    }

    private void showDeviceDialog(ArrayList<String> data) {
        SearchedDeviceDialog dialog = SearchedDeviceDialog.newInstance(data);
        dialog.setOnDialogEndListener(new SearchedDeviceDialog.OnDialogEndListener() {
            @Override
            public void onDialogEnd(Device device) {
                // Pops back to the entry named "newDevice" and removes that entry too, before the
                // new-device screen opens for the chosen device.
                getFragmentManager().popBackStack("newDevice", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ((SettingsActivity) getActivity()).showNewDevice(device);
            }
        });
        dialog.show(getFragmentManager(), "deviceDialog");
    }

    /**
     * Volaní API pro vyhledaní dle zadaných kríterií
     * @throws JSONException
     */
    private void searchDevices() throws JSONException {
        // Hides the keyboard before showing the progress dialog and starting the search.
        hideKeyboard();

        String url = Utils.IR_DATABASE_URL + Utils.IR_DATABASE_SEARCH;

        JSONObject params = new JSONObject();
        // JSONObject.put with a null value leaves the key out, so a vendor or product that was
        // never typed is not sent.
        params.put("vendor", mVendor);
        params.put("product", mProduct);
        params.put("type", mDeviceType.toString());

        pdf = ProgressDialogFragment.newInstance(R.string.device_searching_dialog_title);
        // The tag lets onCreateView find this dialog again after recreation.
        pdf.show(getFragmentManager(), "waitDialog");

        getActivity().startService(
                new Intent(getActivity(), DownloadSearchDeviceService.class)
                        .putExtra("data", params.toString())
                        .putExtra("url", url));
    }

    /**
     *
     *  Autocomplete vyhledávání (vyplnění autocomplete z ircodes API)
     *
     * @throws JSONException
     */
    private void doSearch(String query, SearchAutoCompleteText.SearchType searchType, SearchAutoCompleteText searchContainer) throws JSONException {
        // A null or empty query sends no autocomplete request.
        if (TextUtils.isEmpty(query))
            return;

        String url = null;

        JSONObject params = new JSONObject();
        // A vendor lookup sends the type and vendor, and a product lookup also sends the product.
        // The request goes through the row's own view, which shows the suggestions.
        switch (searchType) {
            case vendor:
                params.put("type", mDeviceType.toString());
                params.put("vendor", mVendor);
                url = Utils.IR_DATABASE_URL + Utils.IR_DATABASE_VENDOR;
                break;
            case product:
                params.put("type", mDeviceType.toString());
                params.put("vendor", mVendor);
                params.put("product", mProduct);
                url = Utils.IR_DATABASE_URL + Utils.IR_DATABASE_PRODUCT;
                break;
        }

        searchContainer.makeRequest(url, params);
    }

    /**
     * Adapter pro zobrazení vyhledávacího formuláře
     */
    private class NewDeviceSearchAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public NewDeviceSearchAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Provides three rows: 0 is the device type, 1 is the vendor and 2 is the product.
         */
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Vendor and product share type 1 so they can reuse each other's views. Type 2 is
            // never returned for these three positions.
            switch (position) {
                case 0:
                    return 0;
                case 1:
                case 2:
                    return 1;
            }
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Dispatches on view type rather than position, so positions 1 and 2 both go to
            // inflateDeviceInfo.
            switch (getItemViewType(position)) {
                case 0:
                    return inflateDeviceType(mDeviceType, convertView, parent);
                default:
                    return inflateDeviceInfo(position, convertView, parent);
            }
        }

        private View inflateDeviceType(Device.DeviceType deviceType, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_new_device_type, parent, false);
            }

            // Clicking the type opens the picker, and the chosen type is copied back into
            // mDeviceType.
            final TextView type = (TextView) convertView.findViewById(R.id.deviceType);
            type.setText(ResourceManager.deviceTypeToText(deviceType));
            type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker writes into a Device, so a scratch one carries the type.
                    final Device device = new Device();
                    device.deviceType = mDeviceType;
                    DeviceTypePicker.newInstance(device, new IDeviceTypePickerListener() {
                        @Override
                        public void onSelectionChanged() {
                            mDeviceType = device.deviceType;
                            // Only this row's label is refreshed, and the vendor and product text
                            // stay as typed.
                            type.setText(ResourceManager.deviceTypeToText(mDeviceType));
                        }
                    }).show(getFragmentManager(), "DeviceTypePicer");
                }
            });
            return convertView;
        }

        private View inflateDeviceInfo(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_new_device_search, parent, false);
            }

            final SearchAutoCompleteText searchContainer = (SearchAutoCompleteText) convertView.findViewById(R.id.searchContainer);
            TextView hint = (TextView) convertView.findViewById(android.R.id.text1);

            // The row is initialised with its stored value, so a recycled view shows the right
            // field's text.
            switch (position) {
                case 1:
                    searchContainer.init(R.drawable.ic_copyright, mVendor, SearchAutoCompleteText.SearchType.vendor);
                    hint.setText(R.string.settings_device_detail_product_vendor);
                    break;
                case 2:
                    searchContainer.init(R.drawable.ic_product_info, mProduct, SearchAutoCompleteText.SearchType.product);
                    hint.setText(R.string.settings_device_detail_product_name);
                    break;
            }


            searchContainer.setOnTextChangedListener(new SearchAutoCompleteText.OnTextChangedListener() {
                @Override
                public void onTextChanged(String query, SearchAutoCompleteText.SearchType searchType) {
                    // The query is stored before doSearch runs, because doSearch reads mVendor and
                    // mProduct. For example, a product lookup sends the product text that was just
                    // typed.
                    switch (searchType) {
                        case vendor:
                            mVendor = query;
                            break;
                        case product:
                            mProduct = query;
                            break;
                    }

                    try {
                        doSearch(query, searchType, searchContainer);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // For example, vendor "a" with an empty product gives false. Once both fields
                    // are set it becomes true, and the menu is rebuilt only when the value
                    // changes.
                    boolean hasAllData = !TextUtils.isEmpty(mVendor) && !TextUtils.isEmpty(mProduct);
                    if (hasAllData != mHasMenu) {
                        mHasMenu = hasAllData;
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
            });

            return convertView;
        }


    }
}
