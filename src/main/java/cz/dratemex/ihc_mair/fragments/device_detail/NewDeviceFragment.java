/*
 * Shows a form for creating a device, or for editing one passed in, as a ListView with a blank
 * header and five rows: name, type, product, vendor and description. Each row writes its edits
 * straight into mDevice, either through a text watcher or, for the type row, through the type
 * picker's callback. The done action checks the name, shows a progress dialog and starts
 * SendDeviceService with the device. The service's "send_device_done" local broadcast reaches the
 * receiver, which closes this screen and opens the device settings with the returned id. A result
 * that arrives while paused is kept in mResult and replayed in onResume, and mDevice and the
 * dialog are saved across recreation.
 */
package cz.dratemex.ihc_mair.fragments.device_detail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.common.ResourceManager;
import cz.dratemex.ihc_mair.fragments.dialogs.DeviceTypePicker;
import cz.dratemex.ihc_mair.fragments.dialogs.IDeviceTypePickerListener;
import cz.dratemex.ihc_mair.fragments.dialogs.ProgressDialogFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.network.SendDeviceService;

import org.json.JSONException;

public class NewDeviceFragment extends Fragment implements IDeviceTypePickerListener {

    /**
     * Set in onAttach by casting the host activity, so the host must implement ElanInterface. It
     * supplies the current elan's id and receives the selected device.
     */
    protected ElanInterface mInteface;

    /**
     * The device being edited. onCreateView fills it from the arguments, from a new tv device or
     * from saved state; the row watchers and the type picker then change it in place.
     */
    private Device mDevice;

    /**
     * The progress dialog shown while sending. It is null until sendNewData runs, or until
     * onCreateView restores it from saved state.
     */
    private ProgressDialogFragment fragment;
    /**
     * The type row's views are kept so that onSelectionChanged can refresh them. Each binding of
     * that row sets them again.
     */
    private TextView typeTextView;
    private ImageView iconView;

    /** A result that came while the screen was not resumed; onResume handles it. */
    private Intent mResult;

    /**
     * Registered from onCreate to onDestroy. The progress dialog is stored in sendNewData before
     * the service is started, and kept across recreation while it shows.
     */
    private BroadcastReceiver sendDevice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the screen is not resumed, the intent is stored and onResume calls this method
            // again with it. A second result that arrives before then replaces the first.
            if (!isResumed()) {
                mResult = intent;
                return;
            }
            fragment.dismissAllowingStateLoss();
            // A missing status extra counts as failure.
            boolean status = intent.getBooleanExtra("status", false);
            if (!status) {
                Toast.makeText(Application.getApplication(), R.string.action_failed, Toast.LENGTH_SHORT).show();
            } else {
                // The new-device screen is removed from the back stack before device settings
                // opens over it.
                if (getFragmentManager() != null)
                    getFragmentManager().popBackStack();

                // The service reports the stored id, and the fallback is -1 when the extra is
                // absent.
                mDevice._id = intent.getLongExtra("id", -1);

                mInteface.getElan().selectedDevice = mDevice;
                ((SettingsActivity) getActivity()).showDeviceSettings(mDevice);
            }
        }
    };

    /**
     * A null device sets no arguments. onCreateView then builds a new tv device, and
     * onCreateOptionsMenu keeps the search item visible; with arguments present the search item is
     * hidden.
     */
    public static NewDeviceFragment newInstance(Device device) {
        NewDeviceFragment fragment = new NewDeviceFragment();
        if (device != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("device", device);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The receiver is registered here rather than in onResume, so a broadcast sent while
        // paused still arrives and is parked in mResult. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sendDevice, new IntentFilter("send_device_done"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ListView view = (ListView) inflater.inflate(R.layout.fragment_new_device, container, false);
        View headsp = new View(getActivity());
        // This adds a blank 36 dp header that cannot be selected, so adapter positions below are
        // counted after it.
        headsp.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Application.getDpInt(36)));
        // The header is passed as not selectable, and adapter positions 0 to 4 follow it.
        view.addHeaderView(headsp, null, false);
        view.setAdapter(new NewDeviceAdapter(getActivity()));

        // On first creation the device comes from the arguments or is new, and either way it is
        // tied to the current elan's id. On recreation the saved device is used as it is, and the
        // dialog is restored under "progress"; it stays null if no dialog was saved.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                mDevice = (Device) getArguments().getSerializable("device");
            } else {
                mDevice = new Device();
                mDevice.deviceType = Device.DeviceType.tv;
            }
            mDevice.elanId = mInteface.getElan()._id;
        } else {
            mDevice = (Device) savedInstanceState.getSerializable("device");
            fragment = (ProgressDialogFragment) getFragmentManager().getFragment(savedInstanceState, "progress");
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mInteface = (ElanInterface) activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.new_device_menu, menu);
        // When a device was passed in, the search item is hidden.
        if (getArguments() != null)
            menu.findItem(R.id.setupSearch).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.setupDone:
                try {
                    // A JSONException is only logged, and the screen stays open.
                    sendNewData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.setupSearch:
                ((SettingsActivity) getActivity()).showNewSearchDevice();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays a send result that the receiver parked while the screen was paused.
        if (mResult != null) {
            sendDevice.onReceive(getActivity(), mResult);
            mResult = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard whenever the screen leaves the foreground.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sendDevice);
    }

    /**
     * Provides five fixed rows: 0 is the name, 1 is the device type, and 2 to 4 are the product
     * fields. Rows have no items or ids; every value is read from and written to mDevice.
     */
    private class NewDeviceAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public NewDeviceAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return 5;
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
            // Position 0 gets its own view type even though it inflates the same layout as rows 2
            // to 4. Because of this, a name row view is never recycled into a product row, or the
            // other way round.
            switch (position) {
                case 0:
                    return 2;
                case 1:
                    return 1;
                default:
                    return 0;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (position) {
                case 0:
                    return inflateTitle(convertView, parent);
                case 1:
                    return inflateDeviceType(convertView, parent);
                default:
                    return inflateProductInfo(position, convertView, parent);
            }
        }

        private View inflateTitle(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_product_info, parent, false);
            }

            // In these rows, text2 is the editable value and text1 is its label.
            final EditText name = (EditText) convertView.findViewById(android.R.id.text2);
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

            name.setText(mDevice.name);
            textView.setText(R.string.new_device_name);

            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit of the name replaces mDevice.name, which sendNewData checks before
                    // sending.
                    mDevice.name = s.toString();
                }
            });
            return convertView;
        }


        private View inflateDeviceType(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_new_device_type, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(android.R.id.text1);
            title.setText(R.string.device_type);

            // The views are stored in fields so that onSelectionChanged can update them after the
            // picker closes.
            typeTextView = (TextView) convertView.findViewById(R.id.deviceType);
            typeTextView.setText(ResourceManager.deviceTypeToText(mDevice.deviceType));
            iconView = (ImageView) convertView.findViewById(R.id.iconView);
            iconView.setImageResource(ResourceManager.deviceTypeToIcon(mDevice.deviceType));

            typeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTypeSelectionDialog();
                }
            });
            return convertView;
        }

        /**
         * Maps positions to fields: 2 to irProduct, 3 to irVendor and 4 to irDescription. The
         * position is captured as final for the watcher.
         */
        private View inflateProductInfo(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_product_info, parent, false);
            }

            final EditText name = (EditText) convertView.findViewById(android.R.id.text2);
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            // A recycled view drops the watcher of the row it showed before, so filling it for
            // this row writes into no other field.
            name.removeTextChangedListener((TextWatcher) name.getTag());

            // The text is set after the old watcher is removed and before the new one is added.
            // This way, filling the field does not write the value back into mDevice.
            switch (position) {
                case 2:
                    name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_product_info, 0, 0, 0);
                    name.setText(mDevice.irProduct);
                    textView.setText(R.string.settings_device_detail_product_name);
                    break;
                case 3:
                    name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_copyright, 0, 0, 0);
                    name.setText(mDevice.irVendor);
                    textView.setText(R.string.settings_device_detail_product_vendor);
                    break;
                case 4:
                    name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_description, 0, 0, 0);
                    name.setText(mDevice.irDescription);
                    textView.setText(R.string.settings_device_detail_product_description);
                    break;
            }

            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Uses the position captured at bind time. For example, a row bound at
                    // position 3 writes every edit into irVendor.
                    switch (position) {
                        case 2:
                            mDevice.irProduct = s.toString();
                            break;
                        case 3:
                            mDevice.irVendor = s.toString();
                            break;
                        case 4:
                            mDevice.irDescription = s.toString();
                            break;
                    }
                }
            };
            name.addTextChangedListener(watcher);
            // The watcher is kept in the tag so the next binding of this view can remove it.
            name.setTag(watcher);
            return convertView;
        }
    }

    private void sendNewData() throws JSONException {
        // A null or empty name shows a toast, and nothing is sent.
        if (TextUtils.isEmpty(mDevice.name)) {
            Toast.makeText(getActivity(), R.string.new_device_empty_name_toast,Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is stored in the field before the service starts, so the receiver can dismiss
        // it.
        fragment = ProgressDialogFragment.newInstance(R.string.settings_sending_new);
        fragment.show(getFragmentManager(), null);

        // serverId is set to the current time in milliseconds as a decimal string, so each send
        // attempt gets a fresh value.
        mDevice.serverId = String.valueOf(System.currentTimeMillis());
        getActivity().startService(new Intent(getActivity(), SendDeviceService.class).putExtra("device", mDevice));
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putSerializable("device", mDevice);
        // The dialog is saved only while it is attached, and onCreateView reads it back under
        // "progress".
        if (fragment != null && fragment.isAdded())
            getFragmentManager().putFragment(savedState, "progress", fragment);
    }

    private void showTypeSelectionDialog() {
        // The picker gets mDevice and this fragment as its listener, and onSelectionChanged then
        // reads the type back from mDevice.
        DeviceTypePicker picker = DeviceTypePicker.newInstance(mDevice, this);
        picker.show(getFragmentManager(), "DeviceTypePicer");
    }

    @Override
    public void onSelectionChanged() {
        // Updates the type row through the views stored at its last binding.
        iconView.setImageResource(ResourceManager.deviceTypeToIcon(mDevice.deviceType));
        typeTextView.setText(ResourceManager.deviceTypeToText(mDevice.deviceType));
    }
}
