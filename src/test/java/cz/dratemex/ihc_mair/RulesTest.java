/*
 * Checks the rules the app's jobs use, under Robolectric and with no HTTP server. It covers how a
 * discovery reply is read into an Elan and how ElanMeta classifies a found eLAN against the stored
 * one. It also checks how DeviceMeta and SceneMeta turn JSON into rows and read them back into
 * models, all through the app's content resolver.
 */
package cz.dratemex.ihc_mair;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.model.Scene;
import cz.dratemex.ihc_mair.provider.DeviceMeta;
import cz.dratemex.ihc_mair.provider.ElanMeta;
import cz.dratemex.ihc_mair.provider.SceneMeta;

/** The rules the jobs rest on: reading discovery replies, matching found eLANs, and the store. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a 25-byte reply that holds only what the tests assert on. Bytes 11 to 13 hold the
     * firmware number, most significant first, and byte 14 holds 200. Bytes 15 to 18 hold the IPv4
     * address. The MAC has 0xAB in byte 19 and 0x0F in byte 24, with the bytes between left zero.
     */
    private static byte[] reply(int firmware, int... ip) {
        byte[] data = new byte[25];
        data[11] = (byte) (firmware >> 16);
        data[12] = (byte) (firmware >> 8);
        data[13] = (byte) firmware;
        data[14] = (byte) 200;
        for (int i = 0; i < 4; i++) {
            data[15 + i] = (byte) ip[i];
        }
        data[19] = (byte) 0xAB;
        data[24] = 0x0F;
        return data;
    }

    @Test
    public void discoveryReplyGivesFirmwareHardwareAddressAndMac() {
        Elan elan = new Elan(reply(1205, 192, 168, 1, 250));
        assertEquals("1.2.05", elan.fwVersion);
        assertEquals(200, elan.hwVersion);
        assertEquals("192.168.1.250", elan.ip);
        assertEquals(80, elan.port);
        assertEquals("AB:00:00:00:00:0F", elan.macAddress);
    }

    @Test
    public void foundElanIsSavedUpdatedOrNew() {
        Elan stored = new Elan(reply(300, 10, 0, 0, 5));
        stored.name = "Hall";
        stored._id = ElanMeta.insert(stored);

        Elan.SearchData same = ElanMeta.getElanState(new Elan(reply(300, 10, 0, 0, 5)));
        assertEquals(Elan.ElanState.saved, same.getState());
        assertEquals("Hall", same.getName());
        Elan.SearchData moved = ElanMeta.getElanState(new Elan(reply(300, 10, 0, 0, 6)));
        assertEquals(Elan.ElanState.updated, moved.getState());
        assertEquals(stored._id, moved.getId());
        Elan other = new Elan(reply(300, 10, 0, 0, 6));
        other.macAddress = "00:00:00:00:00:01";
        assertEquals(Elan.ElanState.newest, ElanMeta.getElanState(other).getState());
    }

    /**
     * Inserts one TV device under eLAN id 7 with the given actions-info object. It then reads the
     * last row back through DeviceMeta.make and returns its LED. moveToLast is used because each
     * call adds a row, so earlier calls in the same test are still there.
     */
    private static Device.DeviceLed ledOf(String actions) throws Exception {
        JSONObject device = new JSONObject("{\"id\":\"x\",\"device info\":{\"type\":\"TV\",\"label\":\"x\"},"
                + "\"secondary actions\":[]}").put("actions info", new JSONObject(actions));
        DeviceMeta.insert(device, 7);
        Cursor cursor = Application.getResolver().query(DeviceMeta.CONTENT_URI, null, null, null, null);
        cursor.moveToLast();
        Device stored = DeviceMeta.make(cursor);
        cursor.close();
        return stored.deviceLed;
    }

    @Test
    public void storedDeviceTakesItsLedFromItsFirstActionWhenOneToThree() throws Exception {
        assertEquals(Device.DeviceLed.three, ledOf("{\"mute\":{\"ir LED\":3,\"ir codes\":[1]}}"));
        assertEquals(Device.DeviceLed.none, ledOf("{\"mute\":{\"ir LED\":4,\"ir codes\":[1]}}"));
        assertEquals(Device.DeviceLed.none, ledOf("{}"));
    }

    @Test
    public void storedSceneReadsWaitsAndDeviceActions() throws Exception {
        SceneMeta.insert(new JSONObject("{\"id\":\"s\",\"label\":\"Night\","
                + "\"actions\":[{\"d1\":{\"power_off\":null}},{\"elan ir\":{\"wait\":4}}]}"), 3);
        Cursor cursor = Application.getResolver().query(SceneMeta.CONTENT_URI, null, null, null, null);
        cursor.moveToFirst();
        Scene scene = SceneMeta.make(cursor);
        cursor.close();
        assertEquals("Night", scene.name);
        assertEquals(-1, scene.actions.get(0).delay);
        assertEquals("power_off", scene.actions.get(0).actionId);
        assertEquals(4, scene.actions.get(1).delay);

        SceneMeta.delete("s", 3);
        cursor = Application.getResolver().query(SceneMeta.CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
