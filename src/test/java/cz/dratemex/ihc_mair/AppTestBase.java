package cz.dratemex.ihc_mair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.fragments.dialogs.ProgressDialogFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.network.DownloadElanTask;
import cz.dratemex.ihc_mair.provider.ElanMeta;
import stubs.ElanServer;

/**
 * Starts an eLAN stand-in on loopback for each test and waits for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ElanServer elan;

    @Before
    public void startElan() throws Exception {
        elan = new ElanServer("127.0.0.1", 0, "00:11:22:33:44:55");
        elan.start();
    }

    private final List<ActivityController<?>> launched = new ArrayList<>();

    @After
    public void stopElan() {
        // Closing the activities lets their fragments unregister from the app-wide broadcasts.
        for (ActivityController<?> controller : launched) {
            controller.pause().stop().destroy();
        }
        elan.stop();
    }

    /** Starts the activity as Android does, with this intent or none. */
    protected <T extends Activity> T launch(Class<T> type, Intent... intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent.length > 0 ? intent[0] : null).setup();
        launched.add(controller);
        return controller.get();
    }

    /** The controller that launched this activity, to pause, stop or recreate it as Android does. */
    protected ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : launched) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not launched");
    }

    /** Idles the main looper until the condition holds, letting background threads post back. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Runs what is due on the main looper, with a moment for the short delays a tap posts. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static void waitForToast(final int text) throws Exception {
        waitFor(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(text)));
    }

    /**
     * Puts a device on the stand-in with a primary action of each type, LED one and IR code 1 for
     * all, and returns it.
     */
    protected Device putDevice(String id, String name, Device.ActionType... types) throws Exception {
        Device device = new Device();
        device.serverId = id;
        device.name = name;
        for (Device.ActionType type : types) {
            Device.PrimaryAction action = new Device.PrimaryAction();
            action.type = type;
            action.irLed = 1;
            action.irCodes = new ArrayList<>(Arrays.asList(1));
            device.primaryActions.add(action);
        }
        elan.devices.put(id, Utils.makeDeviceJSON(device));
        return device;
    }

    /** Stores the stand-in's eLAN as adding it in the settings does, and returns it as stored. */
    protected Elan storeElan() throws Exception {
        final Elan added = new Elan();
        added.ip = "127.0.0.1";
        added.port = elan.port();
        added.name = elan.label;
        final DownloadElanTask task = new DownloadElanTask(added, true, false);
        task.execute();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return ElanMeta.getElan(added._id);
    }

    /** Plays Android's part in starting the service the app asked for, and runs it. */
    protected static <T extends Service> T runService(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /**
     * Opens the eLAN's screen in the settings and waits for the check for changes it makes on
     * opening, which may download the eLAN's devices and scenes again.
     */
    protected static void openElanScreen(SettingsActivity activity, Elan elan) throws Exception {
        activity.showElanConfiguration(elan);
        waitForCheck(activity);
    }

    /** Waits until the activity shows no progress dialog, as while the eLAN is checked. */
    protected static void waitForCheck(SettingsActivity activity) throws Exception {
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ProgressDialogFragment) {
                    return false;
                }
            }
            return true;
        });
    }

    protected static Fragment shown(FragmentActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    protected static void clickMenu(FragmentActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The row view at a list position, as the list's adapter makes it. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of the view with this id in the row at a list position. */
    protected static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Types the name into the latest dialog's field (empty for none) and presses its OK. */
    protected static void answerNameDialog(String name) {
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    protected static void longClickRow(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Clicks the item with this id where the activity's action bar or action mode shows it. */
    protected static void clickShownMenuItem(FragmentActivity activity, int id) {
        View item = findMenuItemView(activity.getWindow().getDecorView(), id);
        if (item == null) {
            fail("menu item not shown");
        }
        item.performClick();
        idle();
    }

    private static View findMenuItemView(View view, int id) {
        if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData() != null
                && ((MenuView.ItemView) view).getItemData().getItemId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findMenuItemView(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }
}
