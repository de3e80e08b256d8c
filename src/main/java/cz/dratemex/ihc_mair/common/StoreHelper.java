/*
 * Wraps the app's default SharedPreferences in an enum singleton with typed getters and savers.
 * The constructor runs on the first use of INSTANCE and reads Application.getApplication(), so
 * INSTANCE must not be touched before the Application object exists. Missing keys read as the
 * defaults passed below, such as false or 0, which callers cannot tell apart from stored values.
 */
package cz.dratemex.ihc_mair.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public enum StoreHelper {

    INSTANCE;

    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    StoreHelper() {
        settings = PreferenceManager.getDefaultSharedPreferences(Application.getApplication());
        editor = settings.edit();

    }

    public void clear() {
    }

    public String getString(String key) {
        return settings.getString(key, "");
    }

    public Boolean getBoolean(String key) {
        return settings.getBoolean(key, false);
    }

    /**
     * Each save goes through the one shared editor and commits synchronously on the calling
     * thread; the success flag that commit returns is ignored.
     */
    public void saveBoolean(String key, Boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void saveString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public Integer getInt(String key) {
        return settings.getInt(key, 0);
    }

    public void saveInt(String key, Integer value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public long getLong(String key)
    {
        return settings.getLong(key,0);
    }

    public void saveLong(String key, long time)
    {
        editor.putLong(key,time);
        editor.commit();
    }


}
