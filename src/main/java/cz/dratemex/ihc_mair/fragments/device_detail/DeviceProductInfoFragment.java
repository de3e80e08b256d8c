/*
 * Builds a form of three editable rows from the device passed in the arguments and, when the done
 * menu item is picked, copies the fields back into that same Device object and posts it to the
 * devices URL of the host's elan while a progress dialog shows. The host activity must implement
 * ElanInterface and hold an elan with a configuration, because the request URL is read from it at
 * send time. On success the product info is stored locally and the back stack is popped. On
 * failure only a toast is shown, and mDevice keeps the edited values.
 */
package cz.dratemex.ihc_mair.fragments.device_detail;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.fragments.dialogs.ProgressDialogFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.network.NetworkUtils;
import cz.dratemex.ihc_mair.provider.DeviceMeta;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the product, vendor and description of a device. Done posts the device to the elan and
 * stores the product info once the elan has accepted it.
 */
public class DeviceProductInfoFragment extends Fragment {

    private ElanInterface mInterface;
    private Device mDevice;
    private EditText mProduct, mVendor, mDescription;

    /**
     * The device travels under the key "device", which onCreate reads back. The fragment has no
     * other way to get its device.
     */
    public static Fragment newInstance(Device device) {
        Fragment fragment = new DeviceProductInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("device", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // ElanInterface.
        mInterface = (ElanInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the done item never appears.
        setHasOptionsMenu(true);
        mDevice = (Device) getArguments().getSerializable("device");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The rows are added top to bottom in the order product, vendor, description.
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        mProduct = addRow(inflater, root, R.string.settings_device_detail_product_name, R.drawable.ic_product_info, mDevice.irProduct);
        mVendor = addRow(inflater, root, R.string.settings_device_detail_product_vendor, R.drawable.ic_copyright, mDevice.irVendor);
        mDescription = addRow(inflater, root, R.string.settings_device_detail_product_description, R.drawable.ic_description,
                mDevice.irDescription);
        return root;
    }

    private EditText addRow(LayoutInflater inflater, ViewGroup root, int title, int icon, String value) {
        // The row is inflated with attachToRoot false so it gets the root's layout params. It is
        // then added by hand, and its edit field is returned so the caller can keep a reference to
        // it.
        View row = inflater.inflate(R.layout.item_product_info, root, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        EditText text = (EditText) row.findViewById(android.R.id.text2);
        text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        text.setText(value);
        root.addView(row);
        return text;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This reused menu supplies the setupDone item that onOptionsItemSelected waits for.
        inflater.inflate(R.menu.new_device_search_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.setupDone) {
            return super.onOptionsItemSelected(item);
        }
        // The fields are copied before sending because makeDeviceJSON reads mDevice. These changes
        // stay in the object even if the request later fails.
        mDevice.irProduct = mProduct.getText().toString();
        mDevice.irVendor = mVendor.getText().toString();
        mDevice.irDescription = mDescription.getText().toString();
        try {
            sendDevice();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void sendDevice() throws JSONException {
        // Both response listeners dismiss this same dialog.
        final ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(R.string.settings_sending_new);
        fragment.show(getFragmentManager(), null);
        NetworkUtils.INSTANCE.makeRequest(Request.Method.POST, Utils.makeDeviceJSON(mDevice),
                mInterface.getElan().configuration.devicesUrl, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stored only after the elan has accepted the device, so a failed post
                        // leaves the stored info unchanged.
                        DeviceMeta.saveProductInfo(mDevice);
                        // The response can arrive after the activity has saved its state, and a
                        // plain dismiss would throw then.
                        fragment.dismissAllowingStateLoss();
                        Toast.makeText(Application.getApplication(), R.string.settings_succes, Toast.LENGTH_SHORT).show();
                        // The fragment may have been detached before the response arrived, and
                        // then it has no fragment manager.
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fragment.dismissAllowingStateLoss();
                        Toast.makeText(Application.getApplication(), R.string.action_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
