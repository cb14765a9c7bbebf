/*
 * Stores the compression quality used when saving PNG and JPEG copies in the default shared
 * preferences. It falls back to 100 for PNG and 90 for JPEG when nothing is stored.
 */
package fr.arnaudguyon.dpiresizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {

    private static final String PREF_PNG_QUALITY = "png_quality";
    private static final String PREF_JPG_QUALITY = "jpg_quality";

    private static final int PREF_PNG_DEFAULT_QUALITY = 100;
    private static final int PREF_JPG_DEFAULT_QUALITY = 90;

    public static int getPngQuality(Context context) {
        return getPrefs(context).getInt(PREF_PNG_QUALITY, PREF_PNG_DEFAULT_QUALITY);
    }

    public static int getJpgQuality(Context context) {
        return getPrefs(context).getInt(PREF_JPG_QUALITY, PREF_JPG_DEFAULT_QUALITY);
    }

    public static void setPngQuality(Context context, int quality) {
        // commit writes synchronously, so a read right after it returns the new value. No range
        // check is made here, and Bitmap.compress takes 0 to 100.
        getPrefs(context).edit().putInt(PREF_PNG_QUALITY, quality).commit();
    }

    public static void setJpgQuality(Context context, int quality) {
        getPrefs(context).edit().putInt(PREF_JPG_QUALITY, quality).commit();
    }

    // ===== Privates =====

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

}
