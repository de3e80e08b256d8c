/*
 * Walks through scene editing in SettingsActivity and through running a scene from ScenesActivity.
 * The server holds one scene, Movie: s1, with mute on device a and then a 3 s wait. sceneList
 * opens the stored eLAN's screen, takes its row 2 to reach SceneListFragment and waits for the one
 * scene. Tests then add, reorder, remove and save actions through menus, dialogs and drop. They
 * check both the lists shown and the JSON the server ends up holding.
 */
package cz.dratemex.ihc_mair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;


import cz.dratemex.ihc_mair.activity.MainActivity;
import cz.dratemex.ihc_mair.activity.ScenesActivity;
import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.fragments.dialogs.TimeDelayDialog;
import cz.dratemex.ihc_mair.fragments.scenes.NewSceneActionPickerFragment;
import cz.dratemex.ihc_mair.fragments.scenes.SceneDetailFragment;
import cz.dratemex.ihc_mair.fragments.scenes.SceneListFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.model.Scene;
import cz.dratemex.ihc_mair.view.NumberPicker;

/** Scenes in the settings and in ScenesActivity, against the eLAN stand-in. */
public class SceneJobsTest extends AppTestBase {

    /**
     * Set by sceneList. A newly added scene must carry its _id as elanId.
     */
    private Elan stored;

    /**
     * withDevices puts Amplifier (mute) and Blu-ray (play) on the server. Without them the eLAN
     * has no devices, even though s1 still names device a.
     */
    private SettingsActivity sceneList(boolean withDevices) throws Exception {
        if (withDevices) {
            putDevice("a", "Amplifier", Device.ActionType.mute);
            putDevice("b", "Blu-ray", Device.ActionType.play);
        }
        elan.scenes.put("s1", new JSONObject("{\"id\":\"s1\",\"label\":\"Movie\",\"actions\":[{\"a\":{\"mute\":null}},{\"elan ir\":{\"wait\":3}}]}"));
        stored = storeElan();
        SettingsActivity activity = launch(SettingsActivity.class);
        openElanScreen(activity, stored);
        // Row 2 of the eLAN's screen opens the scene list.
        clickRow((ListView) shown(activity).getView(), 2);
        assertTrue(shown(activity) instanceof SceneListFragment);
        waitFor(() -> list(activity).getAdapter().getCount() == 1);
        return activity;
    }

    /**
     * Returns the list of whichever fragment is shown now. It is looked up again on each call
     * because fragments are replaced as the tests move between screens.
     */
    private static ListView list(SettingsActivity activity) {
        return (ListView) shown(activity).getView().findViewById(android.R.id.list);
    }

    @Test
    public void sceneListAddsOpensAndDeletesScenes() throws Exception {
        SettingsActivity activity = sceneList(false);
        clickRow(list(activity), 0);
        assertTrue(shown(activity) instanceof SceneDetailFragment);
        assertEquals("Movie", activity.getScene().name);
        activity.getSupportFragmentManager().popBackStack();
        idle();

        clickMenu(activity, R.id.setupAdd);
        answerNameDialog("");
        waitForToast(R.string.scene_name_error);
        clickMenu(activity, R.id.setupAdd);
        answerNameDialog("Night");
        assertTrue(shown(activity) instanceof SceneDetailFragment);
        assertEquals("Night", activity.getScene().name);
        assertEquals(stored._id, activity.getScene().elanId);

        activity.getSupportFragmentManager().popBackStack();
        waitFor(() -> list(activity).getAdapter().getCount() == 1);
        longClickRow(list(activity), 0);
        waitFor(() -> list(activity).getAdapter().getCount() == 0);
        assertTrue(elan.scenes.isEmpty());
    }

    @Test
    public void sceneDetailEditsActionsAndSendsTheScene() throws Exception {
        SettingsActivity activity = sceneList(true);
        clickRow(list(activity), 0);
        ListView actions = (ListView) shown(activity).getView().findViewById(android.R.id.list);
        waitFor(() -> actions.getAdapter() != null && actions.getAdapter().getCount() == 3);
        assertEquals("Amplifier", text(actions, 1, R.id.item_scene_device_name));
        assertEquals("Mute", text(actions, 1, R.id.item_scene_action_name));
        assertEquals("Wait 3 s", text(actions, 2, R.id.item_scene_wait));

        // Add the Blu-ray's play, picked after changing the device.
        clickMenu(activity, R.id.setupAdd);
        // The picker first lists the Amplifier's actions, with Mute at row 1. Choosing item 1 in
        // the device dialog must replace them with Blu-ray's, so Play takes row 1.
        NewSceneActionPickerFragment picker = (NewSceneActionPickerFragment) shown(activity);
        ListView choices = (ListView) picker.getView().findViewById(android.R.id.list);
        waitFor(() -> choices.getAdapter() != null && "Mute".equals(text(choices, 1, android.R.id.text1)));
        picker.getView().findViewById(R.id.new_scene_device_container).performClick();
        idle();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount() == 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("Play", text(choices, 1, android.R.id.text1));
        // Checking row 1 and pressing done appends Blu-ray's play, which shows at row 3 of the
        // four rows.
        choices.setItemChecked(1, true);
        clickMenu(activity, R.id.setupDone);
        ListView edited = (ListView) shown(activity).getView().findViewById(android.R.id.list);
        waitFor(() -> edited.getAdapter() != null && edited.getAdapter().getCount() == 4);
        assertEquals("Play", text(edited, 3, R.id.item_scene_action_name));

        // A wait of zero is refused, five seconds are added.
        clickMenu(activity, R.id.setupWait);
        TimeDelayDialog delay = (TimeDelayDialog) activity.getSupportFragmentManager().findFragmentByTag("delay_dialog");
        // Saving with the picker untouched gives the wait-error toast and leaves the dialog open,
        // so the same dialog is set to 5 s and saved again.
        delay.getDialog().findViewById(R.id.saveBtn).performClick();
        waitForToast(R.string.scene_wait_error_format);
        ((NumberPicker) delay.getDialog().findViewById(R.id.delayPicker)).setSeconds(5);
        delay.getDialog().findViewById(R.id.saveBtn).performClick();
        idle();
        assertEquals(5, edited.getAdapter().getCount());

        // Drag the last row to the top: the wait of five seconds moves there and the rest shift.
        ((SceneDetailFragment) shown(activity)).drop(3, 0);
        assertEquals("Wait 5 s", text(edited, 1, R.id.item_scene_wait));
        assertEquals("Mute", text(edited, 2, R.id.item_scene_action_name));
        // A trip to the action picker keeps that order, and a long press removes the row it hits.
        clickMenu(activity, R.id.setupAdd);
        activity.getSupportFragmentManager().popBackStack();
        ListView back = (ListView) shown(activity).getView().findViewById(android.R.id.list);
        waitFor(() -> back.getAdapter() != null && back.getAdapter().getCount() == 5);
        assertEquals("Wait 5 s", text(back, 1, R.id.item_scene_wait));
        // After the move, row 3 is the 3 s wait. Removing it leaves the saved JSON with wait 5, a
        // mute and b play, in that order.
        longClickRow(back, 3);
        clickMenu(activity, R.id.setupDone);
        waitFor(() -> !(shown(activity) instanceof SceneDetailFragment));
        assertEquals("[{\"elan ir\":{\"wait\":5}},{\"a\":{\"mute\":null}},{\"b\":{\"play\":null}}]",
                elan.scenes.get("s1").getJSONArray("actions").toString());

        // Runs checkElanFw for the stored eLAN and then reopens the scene. The reread list must
        // show the saved order: wait 5 at row 1 and Blu-ray's play at row 3.
        Utils.checkElanFw(stored, false, activity.getSupportFragmentManager());
        clickRow((ListView) shown(activity).getView().findViewById(android.R.id.list), 0);
        ListView reread = (ListView) shown(activity).getView().findViewById(android.R.id.list);
        waitFor(() -> reread.getAdapter() != null && reread.getAdapter().getCount() == 4);
        assertEquals("Wait 5 s", text(reread, 1, R.id.item_scene_wait));
        assertEquals("Blu-ray", text(reread, 3, R.id.item_scene_device_name));
    }

    @Test
    public void actionPickerKeepsThePickedDeviceWhenTheScreenTurns() throws Exception {
        SettingsActivity activity = sceneList(true);
        clickRow(list(activity), 0);
        clickMenu(activity, R.id.setupAdd);
        waitFor(() -> list(activity).getAdapter() != null);
        shown(activity).getView().findViewById(R.id.new_scene_device_container).performClick();
        idle();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount() == 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        SettingsActivity turned = (SettingsActivity) controller(activity).recreate().get();
        ListView choices = list(turned);
        assertEquals("Play", text(choices, 1, android.R.id.text1));
        choices.setItemChecked(1, true);
        clickMenu(turned, R.id.setupDone);
        Scene.SceneAction added = turned.getScene().actions.get(2);
        assertEquals("b play", added.deviceId + " " + added.actionId);
    }

    @Test
    public void addingAnActionToASceneOfAnElanWithoutDevicesGivesItsToast() throws Exception {
        SettingsActivity activity = sceneList(false);
        clickRow(list(activity), 0);
        clickMenu(activity, R.id.setupAdd);
        waitForToast(R.string.no_device_elan);
        assertTrue(shown(activity) instanceof SceneDetailFragment);
    }

    @Test
    public void scenesMenuOpensTheElansScenesAndATapRunsOne() throws Exception {
        MainActivity empty = launch(MainActivity.class);
        clickMenu(empty, R.id.menu_scenes);
        waitForToast(R.string.no_elan_set);

        elan.scenes.put("s1", new JSONObject("{\"id\":\"s1\",\"label\":\"Movie\",\"actions\":[]}"));
        storeElan();
        MainActivity main = launch(MainActivity.class);
        idle();
        clickMenu(main, R.id.menu_scenes);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ScenesActivity scenes = launch(ScenesActivity.class, intent);
        ListView list = (ListView) shown(scenes).getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        clickRow(list, 0);
        waitFor(() -> elan.requests.contains("PUT /api/scenes/s1 {}"));
    }
}
