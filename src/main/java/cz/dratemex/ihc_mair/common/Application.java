/*
 * Holds the single Android Application object in a static field that the constructor sets, so
 * static helpers elsewhere can reach strings, display metrics and the content resolver without a
 * Context. onCreate starts Crashlytics. Every helper here calls getApplication(), so none may run
 * before the system has constructed this object.
 */
package cz.dratemex.ihc_mair.common;

import android.content.ContentResolver;
import android.util.TypedValue;

import com.crashlytics.android.Crashlytics;

public class Application extends android.app.Application
{
    private static Application application = null;

    public Application()
    {
        super();
        application = this;
    }

    public static Application getApplication()
    {
        return application;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Crashlytics.start(this);
    }

    public static String getStringData(int stringId) {
        return getApplication().getString(stringId);
    }

    public static float getDp(float dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getApplication().getResources().getDisplayMetrics());
    }

    /**
     * Truncates toward zero: at density 1.5, 3 dp gives 4.5 px and returns 4.
     */
    public static int getDpInt(float dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getApplication().getResources().getDisplayMetrics());
    }


    public static ContentResolver getResolver()
    {
        return getApplication().getContentResolver();
    }
}
