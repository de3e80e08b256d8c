/*
 * Drives MainActivity through the package's launch intent with two stored devices, each given a
 * Netflix secondary action, and checks what the screen shows and what it sends. start() puts the
 * devices, stores the eLAN in stored and launches. Each test then clicks drawer rows, the
 * action-bar picker, the remote buttons, the tabs or back. Results are read from the shown device
 * name, the selected device kept by DeviceMeta, the alpha of views, and the exact request lines in
 * elan.requests. Sends and loads finish after the click, so most checks wait with waitFor instead
 * of asserting at once.
 */
package cz.dratemex.ihc_mair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.dratemex.ihc_mair.activity.MainActivity;
import cz.dratemex.ihc_mair.activity.ScenesActivity;
import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.provider.DeviceMeta;
import cz.dratemex.ihc_mair.provider.ElanMeta;

/** MainActivity as the launcher starts it, against the eLAN stand-in. */
public class MainScreenTest extends AppTestBase {

    /**
     * Set by start(). Tests compare its _id and name with what the activity and the drawer show.
     */
    private Elan stored;

    /**
     * Puts a device with the given actions and adds one secondary action to it, with id "s-" plus
     * the device id, name Netflix and IR codes [2]. It then stores the JSON rebuilt by
     * Utils.makeDeviceJSON under the same id in elan.devices, so what is served includes the added
     * action.
     */
    private void putDeviceWithNetflix(String id, String name, Device.ActionType... types) throws Exception {
        Device device = putDevice(id, name, types);
        Device.SecondaryAction netflix = new Device.SecondaryAction();
        netflix.id = "s-" + id;
        netflix.name = "Netflix";
        netflix.irCodes = new ArrayList<>(Arrays.asList(2));
        device.secondaryActions.add(netflix);
        elan.devices.put(id, Utils.makeDeviceJSON(device));
    }

    /**
     * Puts Amplifier (id a: volume_up, mute) and then Blu-ray (id b: volume_down) before
     * storeElan. The tests expect Amplifier, the first one put, to be the device shown after
     * start. It launches through the launcher intent and idles once, so work posted during start
     * has run.
     */
    private MainActivity start() throws Exception {
        putDeviceWithNetflix("a", "Amplifier", Device.ActionType.volume_up, Device.ActionType.mute);
        putDeviceWithNetflix("b", "Blu-ray", Device.ActionType.volume_down);
        stored = storeElan();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cz.dratemex.ihc_mair");
        MainActivity activity = launch(MainActivity.class, launch);
        idle();
        return activity;
    }

    /**
     * Name of the device the action bar shows, read from its text view.
     */
    private static String shownDevice(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.action_view_text)).getText().toString();
    }

    /**
     * True when the view's alpha, read through ViewHelper, is below 1. The tests treat that as a
     * button with no action on the shown device.
     */
    private static boolean dimmed(MainActivity activity, int id) {
        return ViewHelper.getAlpha(activity.findViewById(id)) < 1f;
    }

    /**
     * Idles first so pending loads have settled, then counts the content observers registered on
     * the eLAN URI. The count is taken before and after a reload to show that none were left
     * behind.
     */
    private static int elanObservers() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(ElanMeta.CONTENT_URI).size();
    }

    /**
     * Blocks until this exact line has been recorded in elan.requests: method, path and JSON body.
     */
    private void waitForRequest(String request) throws Exception {
        waitFor(() -> elan.requests.contains(request));
    }

    /**
     * Amplifier is shown as the stored eLAN's selected device, the activity holds the eLAN with
     * the stored _id, and the toolbar logo is created from R.drawable.logo.
     */
    @Test
    public void startShowsTheStoredElansSelectedDevice() throws Exception {
        MainActivity activity = start();
        assertEquals("Amplifier", shownDevice(activity));
        assertEquals(stored._id, activity.getElan()._id);
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertEquals(R.drawable.logo, shadowOf(bar.getLogo()).getCreatedFromResId());
    }

    /**
     * Starts with no stored eLAN, so the drawer holds a single row, and that row opens
     * SettingsActivity. The controller is paused and stopped while the eLAN is stored, as when
     * settings is on top. Restart and resume must then pick up the new eLAN. After that the scenes
     * menu opens ScenesActivity. The finally destroys the activity even when an assertion fails.
     */
    @Test
    public void returningFromTheSettingsAfterAddingTheFirstElanShowsItsSelectedDevice() throws Exception {
        putDevice("a", "Amplifier", Device.ActionType.mute);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cz.dratemex.ihc_mair");
        // setup() runs the activity through create, start and resume until visible, so the drawer
        // fragment exists.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        try {
            MainActivity activity = main.get();
            ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
            waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() == 1);
            clickRow(drawer, 0);
            assertEquals(SettingsActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            main.pause().stop();
            storeElan();
            main.restart().resume();
            waitFor(() -> activity.getElan() != null);
            assertEquals("Amplifier", shownDevice(activity));
            clickMenu(activity, R.id.menu_scenes);
            assertEquals(ScenesActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void drawerListsElansWithDevicesAndSelectsTheTappedOne() throws Exception {
        // After start the drawer has four rows: the eLAN name as a row that is not enabled, then
        // Blu-ray, Amplifier and the settings entry.
        MainActivity activity = start();
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        waitFor(() -> drawer.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList(stored.name, "Blu-ray", "Amplifier", activity.getString(R.string.drawer_settings)),
                Arrays.asList(text(drawer, 0, android.R.id.text1), text(drawer, 1, android.R.id.text1),
                        text(drawer, 2, android.R.id.text1), text(drawer, 3, android.R.id.text1)));
        assertFalse(drawer.getAdapter().isEnabled(0));
        int observers = elanObservers();

        // Row 1 is Blu-ray. Selecting it must change both the shown device and the stored
        // selection. It must also move the dimming to Blu-ray's only action, volume_down, so minus
        // is lit and plus is dimmed.
        clickRow(drawer, 1);
        assertEquals("Blu-ray", shownDevice(activity));
        assertEquals("Blu-ray", DeviceMeta.getSelectedForElan(stored).name);
        assertFalse(dimmed(activity, R.id.kapkaMinus));
        assertTrue(dimmed(activity, R.id.kapkaPlus));
        // The dimmed buttons keep nothing of the Amplifier's actions to send.
        activity.findViewById(R.id.kapkaPlus).performClick();
        activity.findViewById(R.id.quickMute).performClick();
        activity.findViewById(R.id.kapkaMinus).performClick();
        waitForRequest("PUT /api/devices/b {\"volume_down\":null}");
        // The wait for volume_down passes once it is sent. The extra 300 ms give any send from the
        // two earlier clicks time to show up before the log is checked.
        Thread.sleep(300);
        // A copy is iterated because the request list can still grow from another thread.
        for (String request : new ArrayList<>(elan.requests)) {
            // Any PUT other than volume_down would be an Amplifier action sent from a dimmed
            // button.
            assertFalse(request, request.startsWith("PUT") && !request.contains("volume_down"));
        }
        // The drawer loaded again after the selection and closed the cursors of its first load.
        assertEquals(observers, elanObservers());

        // Row 3, the last, is the settings entry and must start SettingsActivity.
        clickRow(drawer, 3);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void actionBarPickerChoosesAnotherDevice() throws Exception {
        MainActivity activity = start();
        // Tapping the action-bar content opens a list dialog. Its adapter fills after the dialog
        // is shown, so the count of three is awaited before clicking.
        activity.findViewById(R.id.action_content).performClick();
        idle();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount() == 3);
        // Item 1 is Blu-ray. Picking it changes the shown device and the device stored as selected
        // for the eLAN.
        picker.clickOnItem(1);
        idle();
        assertEquals("Blu-ray", shownDevice(activity));
        assertEquals("Blu-ray", DeviceMeta.getSelectedForElan(stored).name);
    }

    @Test
    public void remoteButtonsSendTheirActionsAndDimTheOthers() throws Exception {
        // With Amplifier shown, volume down and power are dimmed because it has neither action.
        // Plus and mute send a PUT to device a whose body names the action with a null value.
        MainActivity activity = start();
        assertTrue(dimmed(activity, R.id.kapkaMinus));
        assertTrue(dimmed(activity, R.id.quickPower));
        activity.findViewById(R.id.kapkaPlus).performClick();
        waitForRequest("PUT /api/devices/a {\"volume_up\":null}");
        activity.findViewById(R.id.quickMute).performClick();
        waitForRequest("PUT /api/devices/a {\"mute\":null}");

        // Once the server is stopped the same click cannot reach it and must end in the
        // action_failed toast.
        elan.stop();
        activity.findViewById(R.id.kapkaPlus).performClick();
        waitForToast(R.string.action_failed);
    }

    @Test
    public void secondaryActionsPageSendsTheTappedAction() throws Exception {
        MainActivity activity = start();
        android.view.ViewGroup tabs = (android.view.ViewGroup) activity.findViewById(android.R.id.tabs);
        // The selected first tab is drawn last, over its neighbours.
        List<Integer> drawn = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            final int tab = i;
            // Each tab's background is replaced with a drawable that records the tab's index when
            // drawn. Drawing the container into a bitmap then gives the drawing order.
            tabs.getChildAt(i).setBackground(new ColorDrawable() {
                @Override
                public void draw(Canvas canvas) {
                    drawn.add(tab);
                }
            });
        }
        // The bitmap is only a target for the draw; its size comes from the laid-out container.
        tabs.draw(new Canvas(Bitmap.createBitmap(tabs.getWidth(), tabs.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(Arrays.asList(1, 2, 3, 4, 0), drawn);
        // Tab 4, the fifth, is the secondary-actions page. Its list shows Netflix, and a tap sends
        // a PUT whose body has the action id s-a as its key.
        tabs.getChildAt(4).performClick();
        idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals("Netflix", text(list, 0, android.R.id.text1));
        clickRow(list, 0);
        waitForRequest("PUT /api/devices/a {\"s-a\":null}");
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        // Each press of back opens a new dialog, so latestDialog is read after every press. The
        // negative answer must leave the activity running; the positive one finishes it.
        MainActivity activity = start();
        activity.onBackPressed();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
