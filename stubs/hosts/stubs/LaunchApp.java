/*
 * Starts the app as Android's launcher would, under Robolectric, with the stand-ins of this folder
 * running on loopback, and prints what its main screen shows. Not a test of the app.
 *
 * Run: mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        ElanServer elan = new ElanServer("127.0.0.1", 0, "00:11:22:33:44:55");
        elan.start();
        System.out.println("eLAN stand-in at " + elan.api());
        IrDatabaseServer database = new IrDatabaseServer("stubs/irdb/devices.json");
        database.start(java.net.URI.create(System.getProperty("ir_database_url")).getPort());
        System.out.println("IR-code database stand-in at " + database.url());
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<?> main = Class.forName(launch.getComponent().getClassName());
            ActionBarActivity activity = (ActionBarActivity) Robolectric.buildActivity(main.asSubclass(ActionBarActivity.class), launch)
                    .setup().get();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("Started " + activity.getClass().getName());
            ViewGroup tabs = (ViewGroup) activity.findViewById(android.R.id.tabs);
            for (int i = 0; i < tabs.getChildCount(); i++) {
                System.out.println("  tab: " + texts(tabs.getChildAt(i)));
            }
            ListView drawer = (ListView) activity.getSupportFragmentManager().getFragments().get(0).getView();
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                System.out.println("  drawer: " + texts(drawer.getAdapter().getView(i, null, drawer)));
            }
        } finally {
            elan.stop();
            database.stop();
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
