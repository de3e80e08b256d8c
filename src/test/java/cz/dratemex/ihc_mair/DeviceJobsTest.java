/*
 * Drives the device screens of SettingsActivity end to end. Each test puts devices on the `elan`
 * server, launches the activity and moves through it by tapping rows and menu items. It then
 * checks two things: the JSON the server holds under each device's serverId ("a", "b"), and the
 * record DeviceMeta keeps under its local _id. The helpers share the `activity` field, which
 * deviceList sets. So deviceList, directly or through openDeviceRow, must run before list(),
 * deviceId() or any step that touches the activity.
 */
package cz.dratemex.ihc_mair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.fragments.device_detail.DevicePrimaryActionsFragment;
import cz.dratemex.ihc_mair.fragments.device_detail.DeviceProductInfoFragment;
import cz.dratemex.ihc_mair.fragments.device_detail.DeviceSettingsFragment;
import cz.dratemex.ihc_mair.fragments.device_detail.NewDeviceFragment;
import cz.dratemex.ihc_mair.fragments.device_detail.SecondaryActionDetail;
import cz.dratemex.ihc_mair.fragments.device_detail.SecondaryActionListFragment;
import cz.dratemex.ihc_mair.fragments.elan_detail.ElanDeviceListFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.network.SendDeviceService;
import cz.dratemex.ihc_mair.provider.DeviceMeta;

/** The device screens of SettingsActivity against the eLAN stand-in. */
public class DeviceJobsTest extends AppTestBase {

    /**
     * The helpers read whatever instance is stored here, so each test that recreates the activity
     * reassigns this field before looking up views again.
     */
    private SettingsActivity activity;
    private Elan stored;

    /** The device list of an eLAN holding an amplifier and a Blu-ray player without actions. */
    private ListView deviceList() throws Exception {
        // The amplifier gets one primary action (volume_up) and two secondary actions on LED 1:
        // "n" with codes 1 and 7, then "h" with code 1.
        Device amplifier = putDevice("a", "Amplifier", Device.ActionType.volume_up);
        amplifier.secondaryActions.add(secondary("n", "Netflix", 1, 7));
        amplifier.secondaryActions.add(secondary("h", "HBO", 1));
        // The server copy under "a" is rebuilt after the secondary actions are added, so the JSON
        // includes them.
        elan.devices.put("a", Utils.makeDeviceJSON(amplifier));
        putDevice("b", "Blu-ray");
        // The eLAN is stored locally before launch, so the picker screen can list it when the
        // activity starts.
        stored = storeElan();
        activity = launch(SettingsActivity.class);
        openElanScreen(activity, stored);
        // On the eLAN screen, row 1 leads to its device list, as the next assertion checks.
        clickRow((ListView) shown(activity).getView(), 1);
        assertTrue(shown(activity) instanceof ElanDeviceListFragment);
        ListView list = list();
        // Waits until the adapter holds both devices, "a" and "b".
        waitFor(() -> list.getAdapter().getCount() == 2);
        return list;
    }

    /**
     * Builds a secondary action on LED 1 whose codes keep the given order. For example, (1, 7)
     * gives irCodes [1, 7]. The varargs are copied into a new ArrayList because Arrays.asList
     * alone is fixed-size, and adding or removing codes on it would throw.
     */
    private static Device.SecondaryAction secondary(String id, String name, Integer... codes) {
        Device.SecondaryAction action = new Device.SecondaryAction();
        action.id = id;
        action.name = name;
        action.irLed = 1;
        action.irCodes = new ArrayList<>(Arrays.asList(codes));
        return action;
    }

    /**
     * Looks up android.R.id.list inside whichever fragment is on top now, so callers get the
     * current view after every navigation or recreate.
     */
    private ListView list() {
        return (ListView) shown(activity).getView().findViewById(android.R.id.list);
    }

    /** Opens the settings of the device at this row of the device list, then one of its rows. */
    private void openDeviceRow(int device, int row) throws Exception {
        // In these tests, settings row 1 opens product info, row 2 the primary actions and row 3
        // the secondary action list.
        ListView devices = deviceList();
        clickRow(devices, device);
        clickRow((ListView) shown(activity).getView(), row);
    }

    /**
     * Finds a device's local _id by reading the Device stored as each row's tag, so the test does
     * not depend on row order. Only the two rows deviceList loads are scanned. An id matching
     * neither row fails the test with that id as the message.
     */
    private long deviceId(String serverId) {
        for (int i = 0; i < 2; i++) {
            Device device = (Device) row(list(), i).getTag();
            if (device.serverId.equals(serverId)) {
                return device._id;
            }
        }
        throw new AssertionError(serverId);
    }

    @Test
    public void deviceListOpensTheNewDeviceFormAndTheTappedDevicesSettings() throws Exception {
        ListView devices = deviceList();
        // The amplifier sorts first, which the other tests rely on when they open row 0 for it and
        // row 1 for "b".
        assertEquals("Amplifier", text(devices, 0, android.R.id.text1));
        clickMenu(activity, R.id.setupAdd);
        assertTrue(shown(activity) instanceof NewDeviceFragment);
        // Popping the new-device form returns to the device list, so list() finds it again.
        activity.getSupportFragmentManager().popBackStack();
        clickRow(list(), 1);
        assertTrue(shown(activity) instanceof DeviceSettingsFragment);
        // Tapping a device row also makes it the selected device on the activity's Elan.
        assertEquals("Blu-ray", activity.getElan().selectedDevice.name);
    }

    @Test
    public void newDeviceIsSentStoredAndOpensItsSettings() throws Exception {
        deviceList();
        clickMenu(activity, R.id.setupAdd);
        ListView form = (ListView) shown(activity).getView();
        // Done with an empty name only shows a toast. The null check below proves no send service
        // was started.
        clickMenu(activity, R.id.setupDone);
        waitForToast(R.string.new_device_empty_name_toast);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        ((EditText) row(form, 1).findViewById(android.R.id.text2)).setText("Projector");
        row(form, 2).findViewById(R.id.deviceType).performClick();
        idle();
        // The picker is found by its fragment tag, "DeviceTypePicer", spelled exactly as the code
        // looks it up.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DeviceTypePicer");
        assertTrue(picker.getDialog().isShowing());
        // Turned with the picker open, the screen closes it and the type row opens it again.
        activity = (SettingsActivity) controller(activity).recreate().get();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DeviceTypePicer"));
        // Views of the recreated activity are new objects, so the form and its rows are read
        // again. The old references would point at the destroyed screen.
        form = (ListView) shown(activity).getView();
        View type = row(form, 2);
        type.findViewById(R.id.deviceType).performClick();
        idle();
        // The item index is the enum's ordinal, so the dialog's items must follow the order of
        // Device.DeviceType.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Device.DeviceType.projector.ordinal());
        assertEquals(activity.getString(R.string.projector), ((TextView) type.findViewById(R.id.deviceType)).getText().toString());
        ((EditText) row(form, 3).findViewById(android.R.id.text2)).setText("P1");
        ((EditText) row(form, 4).findViewById(android.R.id.text2)).setText("Acme");
        ((EditText) row(form, 5).findViewById(android.R.id.text2)).setText("Ceiling");
        clickMenu(activity, R.id.setupDone);
        // The screen turns while the device is sent.
        activity = (SettingsActivity) controller(activity).recreate().get();
        runService(SendDeviceService.class);

        waitFor(() -> shown(activity) instanceof DeviceSettingsFragment);
        Device sent = activity.getElan().selectedDevice;
        assertEquals("Projector", sent.name);
        JSONObject onElan = elan.devices.get(sent.serverId);
        // The type goes into "device info" and the vendor into "IR product info". The description
        // is checked on the local record instead.
        assertEquals("projector", onElan.getJSONObject("device info").getString("type"));
        assertEquals("Acme", onElan.getJSONObject("IR product info").getString("vendor"));
        Device local = DeviceMeta.getDevice(sent._id);
        assertEquals("Projector", local.name);
        assertEquals("Ceiling", local.irDescription);
    }

    @Test
    public void newDeviceFormRowsKeepTheirOwnFieldWhenTheListScrolls() throws Exception {
        deviceList();
        clickMenu(activity, R.id.setupAdd);
        ListView form = (ListView) shown(activity).getView();
        // A short list, as on a small screen, with the product row at its top.
        form.getLayoutParams().height = 150;
        form.requestLayout();
        idle();
        // Puts form row 3 (product) at the top, so child 0 is that row.
        form.setSelectionFromTop(3, 0);
        idle();
        ((EditText) form.getChildAt(0).findViewById(android.R.id.text2)).setText("P1");
        // The product row scrolls away and its view comes back as the description row.
        form.scrollListBy(130);
        idle();
        // Scrolling back by the same amount returns to position 3. The text must come from the
        // row's own value and not from whatever the recycled EditText last held.
        form.scrollListBy(-130);
        idle();
        assertEquals(3, form.getFirstVisiblePosition());
        assertEquals("P1", ((EditText) form.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void deviceSettingsSendNameTypeAndLedThenDeleteTheDevice() throws Exception {
        ListView devices = deviceList();
        // The id is read while the device list is shown, because its row tags are the only place
        // this test can get it from.
        long id = deviceId("a");
        clickRow(devices, 0);
        // Row 0 of the settings screen holds the name, type and LED controls together.
        View first = row((ListView) shown(activity).getView(), 0);
        ((EditText) first.findViewById(R.id.deviceName)).setText("Big amp");
        first.findViewById(R.id.deviceType).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Device.DeviceType.amplifier.ordinal());
        first.findViewById(R.id.devicePreferedLed).performClick();
        idle();
        // LED item 1 is LED two. It shows up as "ir LED" 2 on the server and as
        // Device.DeviceLed.two and irLed 2 locally.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // On this screen, setupAdd sends the changes and goes back to the device list, which the
        // wait below depends on.
        clickMenu(activity, R.id.setupAdd);
        waitFor(() -> shown(activity) instanceof ElanDeviceListFragment);

        JSONObject onElan = elan.devices.get("a");
        assertEquals("Big amp", onElan.getJSONObject("device info").getString("label"));
        assertEquals("amplifier", onElan.getJSONObject("device info").getString("type"));
        // The chosen LED is also written into the device's existing primary action, volume_up.
        assertEquals(2, onElan.getJSONObject("actions info").getJSONObject("volume_up").getInt("ir LED"));
        Device local = DeviceMeta.getDevice(id);
        assertEquals("Big amp", local.name);
        assertEquals(Device.DeviceType.amplifier, local.deviceType);
        assertEquals(Device.DeviceLed.two, local.deviceLed);
        assertEquals(2, local.primaryActions.get(0).irLed);

        clickRow(list(), 0);
        clickMenu(activity, R.id.setupDelete);
        // The wait needs both things: the screen back on the list and the local record gone. The
        // server removal is then checked too.
        waitFor(() -> shown(activity) instanceof ElanDeviceListFragment && DeviceMeta.getDevice(id) == null);
        assertEquals(null, elan.devices.get("a"));
    }

    @Test
    public void productInfoIsSavedToTheElanAndTheStore() throws Exception {
        // Opens row 1, product info, of device "a".
        openDeviceRow(0, 1);
        long id = activity.getElan().selectedDevice._id;
        // This form is a plain ViewGroup whose children 0, 1 and 2 are product, vendor and
        // description.
        ViewGroup form = (ViewGroup) ((DeviceProductInfoFragment) shown(activity)).getView();
        ((EditText) form.getChildAt(0).findViewById(android.R.id.text2)).setText("RX-V");
        ((EditText) form.getChildAt(1).findViewById(android.R.id.text2)).setText("Yamaha");
        ((EditText) form.getChildAt(2).findViewById(android.R.id.text2)).setText("Hall");
        clickMenu(activity, R.id.setupDone);
        // The save finishes off the UI thread, so the test waits on the vendor before reading the
        // other fields.
        waitFor(() -> "Yamaha".equals(DeviceMeta.getDevice(id).irVendor));
        assertEquals("RX-V", DeviceMeta.getDevice(id).irProduct);
        JSONObject info = elan.devices.get("a").getJSONObject("IR product info");
        assertEquals("RX-V", info.getString("product"));
        assertEquals("Hall", info.getString("description"));
    }

    @Test
    public void learningAddsAndRemovesPrimaryActionsThenSendsThem() throws Exception {
        // Opens row 2, primary actions, of device "b", which starts with none.
        openDeviceRow(1, 2);
        assertTrue(shown(activity) instanceof DevicePrimaryActionsFragment);
        Device device = activity.getElan().selectedDevice;

        // No LED yet: the first code asks for one.
        activity.findViewById(R.id.kapkaPlus).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 1 is LED two. The first action and the stored device both take it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, device.primaryActions.size());
        assertEquals(2, device.primaryActions.get(0).irLed);
        assertEquals(Device.DeviceLed.two, DeviceMeta.getDevice(device._id).deviceLed);

        activity.findViewById(R.id.kapkaMinus).performClick();
        waitFor(() -> device.primaryActions.size() == 2);
        activity.findViewById(R.id.kapkaPlus).performClick();
        waitFor(() -> device.primaryActions.size() == 3);
        // The learning steps must have sent at least one request with exactly this method and path
        // to the server.
        assertTrue(elan.requests.contains("POST /api/ir/1"));
        // A long click on kapkaPlus leaves a single action, whose type is volume_down.
        activity.findViewById(R.id.kapkaPlus).performLongClick();
        assertEquals(1, device.primaryActions.size());
        assertEquals(Device.ActionType.volume_down, device.primaryActions.get(0).type);

        clickMenu(activity, R.id.setupAdd);
        waitFor(() -> !(shown(activity) instanceof DevicePrimaryActionsFragment));
        JSONObject actions = elan.devices.get("b").getJSONObject("actions info");
        // Only the remaining action is sent, with its code list as the one-element array checked
        // next.
        assertEquals(1, actions.length());
        assertEquals(new JSONArray().put(2).toString(), actions.getJSONObject("volume_down").getJSONArray("ir codes").toString());
        assertEquals(Device.ActionType.volume_down, DeviceMeta.getDevice(device._id).primaryActions.get(0).type);
    }

    /**
     * Each element of "secondary actions" is an object with one key, the action id. The ids are
     * joined in array order. For example, [{"h":…},{"n":…}] gives "h n", and trim drops the
     * trailing space. An empty array gives "".
     */
    private String secondaryIds(JSONArray actions) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < actions.length(); i++) {
            ids.append(actions.getJSONObject(i).keys().next()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void secondaryActionListAddsReordersAndDeletes() throws Exception {
        openDeviceRow(0, 3);
        // The fragment is kept so the end of the test can check the same instance is still shown
        // after the deletes.
        SecondaryActionListFragment fragment = (SecondaryActionListFragment) shown(activity);
        assertEquals("Netflix", text(list(), 0, android.R.id.text1));

        clickMenu(activity, R.id.setupAdd);
        // An empty name only gives the error toast. A non-empty name opens the new action's detail
        // screen.
        answerNameDialog("");
        waitForToast(R.string.add_new_secondary_action_error);
        clickMenu(activity, R.id.setupAdd);
        answerNameDialog("Disney");
        assertTrue(shown(activity) instanceof SecondaryActionDetail);
        // Leaving the detail through the back stack does not keep the new action: the count
        // checked below is still 2.
        activity.getSupportFragmentManager().popBackStack();

        ((SecondaryActionListFragment) shown(activity)).drop(0, 1);
        clickMenu(activity, R.id.setupDone);
        waitFor(() -> "h n".equals(secondaryIds(elan.devices.get("a").getJSONArray("secondary actions"))));
        assertEquals("HBO", DeviceMeta.getDevice(activity.getElan().selectedDevice._id).secondaryActions.get(0).name);

        // A delete the eLAN refuses keeps the action.
        String devicesUrl = activity.getElan().configuration.devicesUrl;
        // A devices URL the server does not know makes the delete request fail. It is restored
        // afterwards so the second delete reaches the server.
        activity.getElan().configuration.devicesUrl = devicesUrl + "/missing";
        longClickRow(list(), 0);
        clickShownMenuItem(activity, R.id.setupDelete);
        waitForToast(R.string.action_failed);
        assertEquals(2, activity.getElan().selectedDevice.secondaryActions.size());
        activity.getElan().configuration.devicesUrl = devicesUrl;

        longClickRow(list(), 0);
        clickShownMenuItem(activity, R.id.setupDelete);
        // Row 0 is now "h", so after the delete only "n" is left on the server and one action in
        // the store.
        waitFor(() -> "n".equals(secondaryIds(elan.devices.get("a").getJSONArray("secondary actions"))));
        assertEquals(1, DeviceMeta.getDevice(activity.getElan().selectedDevice._id).secondaryActions.size());
        assertTrue(fragment == shown(activity));
    }

    @Test
    public void secondaryActionDetailRecordsAddsReordersAndRemovesCodes() throws Exception {
        // The server holds a code object for 1 and for 7, the codes of action "n", so its detail
        // can show both rows.
        elan.irCodes.put(1, new JSONObject("{\"frequency\":38000,\"delays\":[1]}"));
        elan.irCodes.put(7, new JSONObject("{\"frequency\":38000,\"delays\":[7]}"));
        openDeviceRow(0, 3);
        clickRow(list(), 0);
        assertTrue(shown(activity) instanceof SecondaryActionDetail);
        ListView codes = list();
        assertEquals(2, codes.getAdapter().getCount());

        clickMenu(activity, R.id.setupRecord);
        waitFor(() -> codes.getAdapter().getCount() == 3);
        // The recorded code 3, dragged from the last row to the top, moves there: [3, 1, 7].
        ((SecondaryActionDetail) shown(activity)).drop(2, 0);
        // The add dialog's item 0 appends code 1, giving [3, 1, 7, 1]. Deleting row 0 then removes
        // the recorded 3 and leaves [1, 7, 1].
        clickMenu(activity, R.id.setupAdd);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(4, codes.getAdapter().getCount());
        longClickRow(codes, 0);
        clickShownMenuItem(activity, R.id.setupDelete);
        assertEquals(3, codes.getAdapter().getCount());

        // Done sends the list. The server and the local store must both end up with [1, 7, 1] in
        // that order.
        clickMenu(activity, R.id.setupDone);
        waitFor(() -> shown(activity) instanceof SecondaryActionListFragment);
        JSONObject netflix = elan.devices.get("a").getJSONArray("secondary actions").getJSONObject(0).getJSONObject("n");
        assertEquals("[1,7,1]", netflix.getJSONArray("ir codes").toString());
        assertEquals(Arrays.asList(1, 7, 1),
                DeviceMeta.getDevice(activity.getElan().selectedDevice._id).secondaryActions.get(0).irCodes);
    }
}
