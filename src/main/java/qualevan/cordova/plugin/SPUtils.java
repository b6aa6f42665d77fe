package qualevan.cordova.plugin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the plug-in's string settings, such as optionsList, in the app's SharedPreferences so
 * that its screens can read them back.
 */
public class SPUtils {
    private static final String FILE_NAME = "qualevan_plugin";

    public static void put(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static String get(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
