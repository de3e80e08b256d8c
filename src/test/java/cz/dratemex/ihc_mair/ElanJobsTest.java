/*
 * Tests eLAN management in SettingsActivity: deleting one from the picker, adding one through the
 * form, finding one by discovery, refreshing and editing its details. Each test prepares the
 * `elan` server, or in the search test a second ElanServer with discovery on. It drives the
 * screens and then checks the records in ElanMeta, DeviceMeta and SceneMeta together with the
 * label the server holds. Pause, stop and resume steps between actions check that results arriving
 * while the activity is stopped are still applied when it returns.
 */
package cz.dratemex.ihc_mair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.fragments.ElanPickerFragment;
import cz.dratemex.ihc_mair.fragments.elan_detail.ElanAddFragment;
import cz.dratemex.ihc_mair.fragments.elan_detail.ElanDetailFragment;
import cz.dratemex.ihc_mair.fragments.elan_detail.ElanSearchFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.network.SearchService;
import cz.dratemex.ihc_mair.provider.DeviceMeta;
import cz.dratemex.ihc_mair.provider.ElanMeta;
import cz.dratemex.ihc_mair.provider.SceneMeta;
import stubs.ElanServer;

/** The eLAN screens of SettingsActivity against the eLAN stand-in. */
public class ElanJobsTest extends AppTestBase {

    private SettingsActivity settings() {
        return launch(SettingsActivity.class);
    }

    /**
     * One device "d1" and one scene "s1" give a download or refresh something to store, which is
     * why counts of 1 are expected afterwards.
     */
    private void putDeviceAndScene() throws Exception {
        Device tv = new Device();
        tv.name = "TV";
        tv.serverId = "d1";
        elan.devices.put("d1", Utils.makeDeviceJSON(tv));
        elan.scenes.put("s1", new JSONObject("{\"id\":\"s1\",\"label\":\"Movie\",\"actions\":[]}"));
    }

    /**
     * The cast fails the test if the id does not belong to an EditText.
     */
    private static void type(android.view.View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void longPressDeletesAnElanWithItsDevicesAndScenes() throws Exception {
        putDeviceAndScene();
        Elan stored = storeElan();
        // storeElan has stored the server's device too, so the delete below has a device to
        // remove.
        assertEquals(1, DeviceMeta.getCount(stored._id));
        SettingsActivity activity = settings();
        ElanPickerFragment picker = (ElanPickerFragment) shown(activity);
        ListView list = (ListView) picker.getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);

        longClickRow(list, 0);
        clickShownMenuItem(activity, R.id.setupDelete);

        assertNull(ElanMeta.getElan(stored._id));
        assertEquals(0, DeviceMeta.getCount(stored._id));
        // Scenes are counted through the content provider over all rows, so any scene left behind
        // fails the test.
        assertEquals(0, Robolectric.setupContentProvider(cz.dratemex.ihc_mair.provider.DatabaseProvider.class)
                .query(SceneMeta.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void addElanChecksEachFieldThenDownloadsItOnceOnly() throws Exception {
        putDeviceAndScene();
        SettingsActivity activity = settings();
        clickMenu(activity, R.id.setupAdd);
        ElanAddFragment add = (ElanAddFragment) shown(activity);
        android.view.View form = add.getView();

        // Each Done with a blank field shows the toast for the first blank field, in the order
        // name, IP, port.
        clickMenu(activity, R.id.elan_add_done);
        waitForToast(R.string.elan_add_name_error);
        type(form, R.id.ipName, "Living room");
        clickMenu(activity, R.id.elan_add_done);
        waitForToast(R.string.elan_add_ip_error);
        type(form, R.id.ipAddress, "127.0.0.1");
        clickMenu(activity, R.id.elan_add_done);
        waitForToast(R.string.elan_add_port_error);
        type(form, R.id.ipPort, String.valueOf(elan.port()));
        clickMenu(activity, R.id.elan_add_done);
        // The user leaves the app while the eLAN downloads; the form closes on return.
        controller(activity).pause().stop().saveInstanceState(new Bundle());
        // The download completes while the activity is stopped. The form closing must happen once
        // it resumes.
        waitForCheck(activity);
        controller(activity).restart().resume();

        waitFor(() -> shown(activity) instanceof ElanPickerFragment);
        // The add also sends the chosen name to the eLAN as its label.
        assertEquals("Living room", elan.label);
        Elan stored = ElanMeta.getElan(ElanMeta.getSelected());
        assertEquals("Living room", stored.name);
        // The devices URL is the server's API address with "/devices" appended.
        assertEquals(elan.api() + "/devices", stored.configuration.devicesUrl);
        assertEquals(1, DeviceMeta.getCount(stored._id));
        assertEquals("TV", DeviceMeta.getSelectedForElan(stored).name);

        clickMenu(activity, R.id.setupAdd);
        form = shown(activity).getView();
        type(form, R.id.ipName, "Again");
        type(form, R.id.ipAddress, "127.0.0.1");
        type(form, R.id.ipPort, String.valueOf(elan.port()));
        clickMenu(activity, R.id.elan_add_done);
        // A second add at the same address is refused with the duplicate toast and does not rename
        // the eLAN.
        waitForToast(R.string.duplicated_elan);
        assertEquals("Living room", elan.label);

        elan.stop();
        // With the server stopped, the same filled form now fails with the communication error.
        clickMenu(activity, R.id.elan_add_done);
        waitForToast(R.string.add_new_elan_error_communication);
    }

    @Test
    public void searchFindsAnElanThenAddsItAndLaterTakesItsNewAddress() throws Exception {
        // A second eLAN at another loopback address, port 80, answering discovery with this MAC.
        ElanServer found = new ElanServer("127.0.0.2", 80, "00:AA:BB:CC:DD:EE");
        found.start();
        found.startDiscovery();
        try {
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.ipAddress = 0x0100007F; // 127.0.0.1, first byte lowest
            dhcp.netmask = 0xFFFFFFFF;
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            // The DHCP info is set on Robolectric's Wi-Fi shadow before the activity launches.
            shadowOf(wifi).setDhcpInfo(dhcp);

            SettingsActivity activity = settings();
            clickMenu(activity, R.id.setup_find);
            ElanSearchFragment search = (ElanSearchFragment) shown(activity);
            ListView list = (ListView) search.getView().findViewById(android.R.id.list);
            ServiceController<SearchService> service = runSearch();
            waitFor(() -> list.getAdapter().getCount() == 1);
            // An eLAN not yet stored is labelled as new in the result row.
            assertTrue(((TextView) row(list, 0).findViewById(R.id.elan_text)).getText().toString()
                    .contains(activity.getString(R.string.elan_new_elan)));

            clickRow(list, 0);
            answerNameDialog("");
            waitForToast(R.string.elan_add_name_error);
            clickRow(list, 0);
            answerNameDialog("Found");
            // The user leaves the app while the eLAN downloads; the search closes on return.
            controller(activity).pause().stop().saveInstanceState(new Bundle());
            waitForCheck(activity);
            controller(activity).restart().resume();
            waitFor(() -> ElanMeta.getSelected() >= 0 && shown(activity) instanceof ElanPickerFragment);
            service.destroy();
            Elan stored = ElanMeta.getElan(ElanMeta.getSelected());
            assertEquals("Found", stored.name);
            // The MAC comes from the discovery answer, and the chosen name is sent to the found
            // eLAN as its label.
            assertEquals("00:AA:BB:CC:DD:EE", stored.macAddress);
            assertEquals("Found", found.label);

            // The eLAN seems to have moved: the stored address differs from the one it answers at.
            stored.ip = "127.0.0.9";
            ElanMeta.insert(stored);
            clickMenu(activity, R.id.setup_find);
            ElanSearchFragment again = (ElanSearchFragment) shown(activity);
            ListView list2 = (ListView) again.getView().findViewById(android.R.id.list);
            service = runSearch();
            waitFor(() -> list2.getAdapter().getCount() == 1);
            assertTrue(((TextView) row(list2, 0).findViewById(R.id.elan_text)).getText().toString()
                    .contains(activity.getString(R.string.elan_updated_elan)));
            // Tapping an updated eLAN asks no name. It updates the record and returns to the
            // picker.
            clickRow(list2, 0);
            waitFor(() -> shown(activity) instanceof ElanPickerFragment);
            service.destroy();

            Elan moved = ElanMeta.getElan(stored._id);
            assertEquals("127.0.0.2", moved.ip);
            assertEquals("http://127.0.0.2/api/devices", moved.configuration.devicesUrl);
            openElanScreen(activity, moved);
            assertTrue(shown(activity) instanceof ElanDetailFragment);
            clickMenu(activity, R.id.setupRefresh);
            waitForToast(R.string.settings_no_change);
        } finally {
            // The second server is stopped even when an assertion fails.
            found.stop();
        }
    }

    @Test
    public void elanScreenRefreshReportsChangeNoChangeAndFailure() throws Exception {
        Elan stored = storeElan();
        SettingsActivity activity = settings();
        ListView elans = (ListView) shown(activity).getView().findViewById(android.R.id.list);
        waitFor(() -> elans.getAdapter().getCount() == 1);
        clickRow(elans, 0);
        assertTrue(shown(activity) instanceof ElanDetailFragment);
        waitForCheck(activity);

        // The first refresh right after storing finds nothing new.
        clickMenu(activity, R.id.setupRefresh);
        waitForToast(R.string.settings_no_change);
        putDeviceAndScene();
        // The device, the scene and the raised counter are all in place before the refresh that
        // must report a change. Afterwards the new device is stored.
        elan.counter++;
        clickMenu(activity, R.id.setupRefresh);
        waitForToast(R.string.settings_refreshed);
        assertEquals(1, DeviceMeta.getCount(stored._id));
        elan.stop();
        clickMenu(activity, R.id.setupRefresh);
        waitForToast(R.string.add_new_elan_error_communication);
    }

    @Test
    public void elanDetailShowsTheAddressAsksTheFirmwareAgainAndSendsANewName() throws Exception {
        Elan stored = storeElan();
        // The stored firmware is set to something else, so the "3.0.0" expected later must come
        // from the server.
        ElanMeta.updateFwVersion(stored._id, "1.0.0");
        SettingsActivity activity = settings();
        openElanScreen(activity, ElanMeta.getElan(stored._id));
        ListView rows = (ListView) shown(activity).getView();
        clickRow(rows, 0);
        android.view.View form = shown(activity).getView();
        assertEquals("127.0.0.1", ((EditText) form.findViewById(R.id.ipAddress)).getText().toString());
        assertEquals(String.valueOf(elan.port()), ((EditText) form.findViewById(R.id.ipPort)).getText().toString());
        assertEquals(elan.mac, ((TextView) form.findViewById(R.id.elan_mac)).getText().toString());
        // The firmware is asked again when the form opens. Both the field and the stored record
        // must end up showing the server's value.
        waitFor(() -> "3.0.0".equals(((TextView) form.findViewById(R.id.elan_fw_version)).getText().toString()));
        assertEquals("3.0.0", ElanMeta.getElan(stored._id).fwVersion);

        type(form, R.id.ipName, "Kitchen");
        clickMenu(activity, R.id.elan_add_done);
        waitFor(() -> shown(activity) instanceof ElanDetailFragment);
        assertEquals("Kitchen", elan.label);
        assertEquals("Kitchen", ElanMeta.getElan(stored._id).name);
    }

    /** Plays Android's part: starts the service the fragment asked for, a second after resume. */
    private static ServiceController<SearchService> runSearch() {
        // Idling the main looper for two seconds lets the fragment's delayed start request run.
        // The intent it queued is then used to build and start the service. The caller must
        // destroy the returned controller.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(intent);
        return Robolectric.buildService(SearchService.class, intent).create().startCommand(0, 1);
    }
}
