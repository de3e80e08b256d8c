/*
 * Launches each of the three activities with the intent Android would give it and checks its first
 * screen. MainActivity comes from the launcher intent, SettingsActivity opens on its eLAN list,
 * and ScenesActivity opens on the scene list of the eLAN passed as its elan extra.
 */
package cz.dratemex.ihc_mair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cz.dratemex.ihc_mair.activity.MainActivity;
import cz.dratemex.ihc_mair.activity.ScenesActivity;
import cz.dratemex.ihc_mair.activity.SettingsActivity;
import cz.dratemex.ihc_mair.fragments.ElanPickerFragment;
import cz.dratemex.ihc_mair.fragments.scenes.SceneListFragment;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.view.TabContainer;

/** The three activities start as Android starts them. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherStartsMainActivityWithFiveTabsAndTheDrawer() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cz.dratemex.ihc_mair");
        MainActivity activity = launch(MainActivity.class, launch);
        TabContainer tabs = (TabContainer) activity.findViewById(android.R.id.tabs);
        assertEquals(5, tabs.getChildCount());
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void settingsOpensOnTheElanList() throws Exception {
        storeElan();
        SettingsActivity activity = launch(SettingsActivity.class);
        ElanPickerFragment picker = (ElanPickerFragment) shown(activity);
        ListView list = (ListView) picker.getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The row text starts with the server's label, a newline and the host 127.0.0.1. Only that
        // start is compared, which leaves the port out of the match.
        assertTrue(((TextView) row(list, 0)).getText().toString().startsWith(elan.label + "\n127.0.0.1:"));
    }

    @Test
    public void scenesActivityOpensOnTheElansSceneList() throws Exception {
        elan.scenes.put("s1", new JSONObject("{\"id\":\"s1\",\"label\":\"Movie\",\"actions\":[]}"));
        Elan stored = storeElan();
        // The stored eLAN reaches ScenesActivity as the elan extra, and its one scene, Movie, must
        // be the only row.
        ScenesActivity activity = launch(ScenesActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScenesActivity.class).putExtra("elan", stored));
        SceneListFragment scenes = (SceneListFragment) shown(activity);
        ListView list = (ListView) scenes.getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Movie", ((TextView) row(list, 0)).getText().toString());
    }
}
