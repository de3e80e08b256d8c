/*
 * Tests the IR-code database through the device screens. It covers searching by type, vendor and
 * product with suggestions, filling the new-device form from a found device, uploading a device
 * with its codes, and the failure toasts. An IrDatabaseServer loaded from a JSON file runs on the
 * port of Utils.IR_DATABASE_URL, started before and stopped after each test, beside the eLAN
 * server. The helpers share `activity`, which deviceList sets, so deviceList must run before any
 * of them.
 */
package cz.dratemex.ihc_mair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.ResourceManager;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.fragments.device_detail.DeviceSettingsFragment;
import cz.dratemex.ihc_mair.fragments.device_detail.NewDeviceFragment;
import cz.dratemex.ihc_mair.fragments.device_detail.NewDeviceSearchFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.network.DownloadSearchDeviceService;
import cz.dratemex.ihc_mair.network.SendDeviceService;
import cz.dratemex.ihc_mair.network.SendSearchDeviceService;
import cz.dratemex.ihc_mair.provider.DeviceMeta;
import stubs.IrDatabaseServer;

/** The IR-code database through the device screens, against both stand-ins. */
public class IrDatabaseTest extends AppTestBase {

    private IrDatabaseServer database;
    private SettingsActivity activity;

    @Before
    public void startDatabase() throws Exception {
        database = new IrDatabaseServer("stubs/irdb/devices.json");
        // The port is taken from the app's database URL, so the app's requests reach this server.
        database.start(URI.create(Utils.IR_DATABASE_URL).getPort());
    }

    @After
    public void stopDatabase() {
        database.stop();
    }

    /**
     * Unlike the device tests, this does not wait for device rows. Callers that need them wait
     * themselves.
     */
    private ListView deviceList() throws Exception {
        Elan stored = storeElan();
        activity = launch(SettingsActivity.class);
        openElanScreen(activity, stored);
        clickRow((ListView) shown(activity).getView(), 1);
        return (ListView) shown(activity).getView().findViewById(android.R.id.list);
    }

    private static AutoCompleteTextView field(ListView form, int position) {
        // In the search form, rows 2 and 3 hold a container whose first child is the vendor or
        // product field.
        return (AutoCompleteTextView) ((ViewGroup) row(form, position).findViewById(R.id.searchContainer)).getChildAt(0);
    }

    /** The one suggestion the field's drop-down offers once the database answers, with no further keystroke. */
    private static Object suggestion(AutoCompleteTextView field) throws Exception {
        // Waits until exactly one suggestion is offered. Any other count keeps waiting.
        waitFor(() -> field.getAdapter().getCount() == 1);
        return field.getAdapter().getItem(0);
    }

    /** The dialog that lists the devices a search found. */
    private AlertDialog foundDevices() throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("deviceDialog") != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("deviceDialog")).getDialog();
    }

    /** Opens the search form from the new-device screen. */
    private ListView searchForm() {
        // Opens the new-device form, then the search form from its menu. The device list must
        // already be shown.
        clickMenu(activity, R.id.setupAdd);
        clickMenu(activity, R.id.setupSearch);
        return (ListView) ((NewDeviceSearchFragment) shown(activity)).getView();
    }

    /** Runs the search for this vendor and product. */
    private void search(String vendor, String product) {
        ListView form = searchForm();
        field(form, 2).setText(vendor);
        field(form, 3).setText(product);
        clickMenu(activity, R.id.setupDone);
        // Runs the download service the Done tap started.
        runService(DownloadSearchDeviceService.class);
    }

    @Test
    public void searchForTheChosenTypeSuggestsFindsAndSendsTheDeviceWithEachActionOnItsCode() throws Exception {
        // The eLAN holds two codes, so the player's codes 1, 2 and 3 become its codes 3, 4 and 5.
        elan.irCodes.put(1, new JSONObject("{\"frequency\":36000,\"delays\":[889,889]}"));
        elan.irCodes.put(2, new JSONObject("{\"frequency\":36000,\"delays\":[889,1778]}"));
        deviceList();
        ListView form = searchForm();
        TextView type = (TextView) row(form, 1).findViewById(R.id.deviceType);
        type.performClick();
        // The item index is the enum's ordinal, so the dialog must list Device.DeviceType in enum
        // order.
        shadowOf(latestDialog()).clickOnItem(Device.DeviceType.blue_ray.ordinal());
        idle();
        assertEquals(activity.getString(ResourceManager.deviceTypeToText(Device.DeviceType.blue_ray)), type.getText().toString());
        AutoCompleteTextView vendor = field(form, 2);
        // A lower-case prefix already yields the vendor, so the matching ignores case.
        vendor.setText("so");
        assertEquals("Sony", suggestion(vendor));
        vendor.setText("Sony");
        AutoCompleteTextView product = field(form, 3);
        product.setText("B");
        assertEquals("BDP-S1", suggestion(product));
        product.setText("BDP-S1");

        clickMenu(activity, R.id.setupDone);
        runService(DownloadSearchDeviceService.class);
        AlertDialog dialog = foundDevices();
        assertEquals("Sony BDP-S1 Blu-ray player", shadowOf(dialog).getItems()[0].toString());
        // Selecting the item alone is not enough. The positive button applies it to the new-device
        // form.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ListView filled = (ListView) ((NewDeviceFragment) shown(activity)).getView();
        // Row 4 of the filled form is the vendor, copied from the found device.
        assertEquals("Sony", ((EditText) row(filled, 4).findViewById(android.R.id.text2)).getText().toString());
        ((EditText) row(filled, 1).findViewById(android.R.id.text2)).setText("Player");
        clickMenu(activity, R.id.setupDone);
        runService(SendDeviceService.class);
        waitFor(() -> shown(activity) instanceof DeviceSettingsFragment);

        assertEquals(5, elan.irCodes.size());
        List<String> delays = Arrays.asList("[2400,600,1200,1200,600]", "[2400,600,600,1200,1200]", "[2400,1200,600,600,600]");
        List<Device.ActionType> types = Arrays.asList(Device.ActionType.play, Device.ActionType.stop, Device.ActionType.pause);
        Device stored = DeviceMeta.getDevice(activity.getElan().selectedDevice._id);
        assertEquals("Player", stored.name);
        assertEquals(3, stored.primaryActions.size());
        // Each action is matched by type, so the order of primaryActions does not matter. Its
        // first code must point at the delays listed for that type.
        for (Device.PrimaryAction action : stored.primaryActions) {
            assertEquals(delays.get(types.indexOf(action.type)),
                    elan.irCodes.get(action.irCodes.get(0)).getJSONArray("delays").toString());
        }
        // The secondary action refers to the eLAN's code 5, the last of the three added.
        assertEquals(Arrays.asList(5), stored.secondaryActions.get(0).irCodes);
    }

    @Test
    public void searchThatFindsNothingGivesItsToast() throws Exception {
        deviceList();
        search("Nobody", "None");
        waitForToast(R.string.device_searching_dialog_error);
    }

    @Test
    public void searchResultReachesTheFormAfterARotationAndWhileItIsAway() throws Exception {
        deviceList();
        ListView form = searchForm();
        field(form, 2).setText("Sony");
        field(form, 3).setText("KDL-40");
        clickMenu(activity, R.id.setupDone);
        // The activity is recreated while the search is pending. The found-devices dialog must
        // still appear on the new instance.
        activity = (SettingsActivity) controller(activity).recreate().get();
        runService(DownloadSearchDeviceService.class);
        foundDevices().dismiss();
        // Once the results are shown, the "waitDialog" fragment is no longer added.
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("waitDialog").isAdded());

        clickMenu(activity, R.id.setupDone);
        controller(activity).pause().stop();
        DownloadSearchDeviceService service = runService(DownloadSearchDeviceService.class);
        // The service finishes and stops itself while the activity is stopped. The dialog must
        // appear only after resume.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        controller(activity).restart().resume();
        assertEquals("Sony Bravia KDL-40 television", shadowOf(foundDevices()).getItems()[0].toString());
    }

    @Test
    public void uploadSendsTheDeviceWithItsCodesThenSearchFindsIt() throws Exception {
        Device amplifier = putDevice("a", "Amplifier", Device.ActionType.volume_up);
        amplifier.irVendor = "Yamaha";
        amplifier.irProduct = "RX-V";
        amplifier.irDescription = "Yamaha receiver";
        elan.devices.put("a", Utils.makeDeviceJSON(amplifier));
        elan.irCodes.put(1, new JSONObject("{\"frequency\":36000,\"delays\":[889,889]}"));
        ListView devices = deviceList();
        waitFor(() -> devices.getAdapter().getCount() == 1);
        clickRow(devices, 0);
        // Row 4 of the settings screen starts the upload to the database.
        clickRow((ListView) shown(activity).getView(), 4);
        runService(SendSearchDeviceService.class);
        waitForToast(R.string.send_device_finished);
        // The start toast must also have been shown before the finished one.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.send_device_start)));

        JSONObject uploaded = database.devices().get("4");
        assertNotNull(uploaded);
        // "IR codes" maps each code number the device uses to its object from the eLAN. Here that
        // is only code 1.
        assertEquals("{\"1\":{\"frequency\":36000,\"delays\":[889,889]}}", uploaded.getJSONObject("IR codes").toString());
        assertEquals("TV", uploaded.getJSONObject("IR product info").getString("type"));

        activity.getSupportFragmentManager().popBackStack();
        idle();
        search("Yamaha", "RX-V");
        AlertDialog dialog = foundDevices();
        assertEquals("Yamaha receiver", shadowOf(dialog).getItems()[0].toString());
        dialog.dismiss();

        // With the database down the upload fails.
        activity.getSupportFragmentManager().popBackStack("newDevice", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        clickRow((ListView) shown(activity).getView().findViewById(android.R.id.list), 0);
        database.stop();
        clickRow((ListView) shown(activity).getView(), 4);
        runService(SendSearchDeviceService.class);
        waitForToast(R.string.send_device_failed);
        // The database is started again, so the @After stop runs on a started server as in every
        // other test.
        database.start(URI.create(Utils.IR_DATABASE_URL).getPort());
    }
}
