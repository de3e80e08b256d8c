package cz.dratemex.ihc_mair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dratemex.ihc_mair.activity.MainActivity;
import cz.dratemex.ihc_mair.view.TabContainer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMainActivityWithFiveTabs() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cz.dratemex.ihc_mair");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TabContainer tabs = (TabContainer) activity.findViewById(android.R.id.tabs);
        assertEquals(5, tabs.getChildCount());
        assertNotNull(activity.findViewById(R.id.drawer_layout));
    }
}
