package com.bradelio.android.mobecg.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradelio.android.mobecg.R;
import com.bradelio.android.mobecg.models.Settings;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

/**
 * Every value is stored as a string in the default SharedPreferences file. Objects and maps are
 * kept there as Gson JSON under the private keys below.
 */
public class PreferencesUtils {

    /** Shared preference key for the settings of the app */
    private static final String PREFS_SETTINGS = "PREFS_SETTINGS";

    /** Shared preference key - for storing file transferred hash map */
    private static final String PREFS_TRANSFERRED_FILES = "PREFS_TRANSFERRED_FILES";

    /** Shared preference key - for storing numbers that are currently being transferred */
    private static final String PREFS_TRANSFERRING_FILES = "PREFS_TRANSFERRING_FILES";

    public static final String UPDATE_ON_FILE_SYSTEM = "UPDATE_ON_FILE_SYSTEM";

    /**
     * Public static method for saving a preference
     *
     * @param context
     *            application context
     *@param key preference key
     * @param value preference value
     */
    public static void saveToPreferences(final Context context,
                                         final String key, final String value) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new value.
        editor.apply();
    }

    /**
     * Public static method for retrieving a preference.
     *
     * @param context
     *            application context
     * @param key preference key
     * @param defaultValue default value
     *
     * @return resulting value or defaultValue if not stored
     */
    public static String getFromPreferences(final Context context,
                                            final String key, final String defaultValue) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sharedPrefs.getString(key, defaultValue);
    }

    /**
     * Public static method for removing a preference
     *
     * @param context
     *            application context
     * @param key preference key
     */
    public static void removeFromPreferences(final Context context, final String key) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Public static method for reading settings
     *
     * @param context
     *            application context
     *
     * @return stored settings or null if not stored
     */
    public static Settings getProfileSettings(final Context context) {
        Settings settings = null;
        // A null default means a null result is returned both when settings were never saved and
        // after they were removed.
        String settingsAsJson = getFromPreferences(context, PREFS_SETTINGS, null);
        if (settingsAsJson != null) {
            Gson gson = new Gson();
            settings = gson.fromJson(settingsAsJson, Settings.class);
        }
        return settings;
    }

    /**
     * Public static method for setting settings
     *
     * @param context
     *            application context
     * @param settings settings to store
     */
    public static void setProfileSettings(final Context context,
                                          final Settings settings) {
        // Passing null removes the key rather than storing JSON, so getProfileSettings returns
        // null afterwards.
        if (settings == null) {
            removeFromPreferences(context, PREFS_SETTINGS);
        } else {
            Gson gson = new Gson();
            String settingsAsJson = gson.toJson(settings, Settings.class);
            saveToPreferences(context, PREFS_SETTINGS, settingsAsJson);
        }
    }

    /**
     * Method to check whether network connection is the correct type
     */
    public static boolean isOnline(final Context context) {
        // Without stored profile settings, mobile data counts as offline.
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network when this is null, and the method then reports offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            Settings settings = getProfileSettings(context);
            Log.e("NETWORK STAT", networkInfo.getType()
                    + (settings != null ? settings.getMobileTransfer() : null));
            // Network types not listed here, such as Bluetooth, always count as offline. Mobile
            // data counts only when the stored setting exactly matches the mobile_yes_value
            // string, compared case-sensitively.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX
                    || networkInfo.getType() == ConnectivityManager.TYPE_VPN
                    || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET
                    // mobile data only when allowed in the settings
                    || (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                    && settings != null
                    && settings.getMobileTransfer()
                    .contentEquals(context.getString(R.string.mobile_yes_value)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public static method for setting transferred files hash map
     *
     * @param context
     *            application context
     * @param transferredFilesHash transferred files hash map to store
     */
    public static void setTransferredFilesHash(final Context context,
                                               final HashMap<String, Date> transferredFilesHash) {
        // A null map clears the entry, and getTransferredFilesHash then returns null, not an empty
        // map.
        if (transferredFilesHash == null) {
            removeFromPreferences(context, PREFS_TRANSFERRED_FILES);
        } else {
            Gson gson = new Gson();
            // Both this writer and the reader use a default Gson instance, so dates are written
            // and parsed with the same format.
            String filesAsJson = gson.toJson(transferredFilesHash);
            saveToPreferences(context, PREFS_TRANSFERRED_FILES,
                    filesAsJson);
        }
    }

    /**
     * Public static method for reading file numbers that have been transferred before
     *
     * @param context application context
     *
     * @return hash map of files that have been transferred before, or null if not stored
     */
    public static HashMap<String, Date> getTransferredFilesHash(final Context context) {
        HashMap<String, Date> transferredFilesHash = null;
        String filesAsJson = getFromPreferences(context,
                PREFS_TRANSFERRED_FILES, null);
        if (filesAsJson != null) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic map type at runtime. With a raw
            // HashMap class, Gson would not know the value type, and the values would not come
            // back as Date objects.
            Type collectionType = new TypeToken<HashMap<String, Date>>() {}.getType();
            transferredFilesHash = gson.fromJson(filesAsJson, collectionType);
        }
        return transferredFilesHash;
    }

    /**
     * Public static method for setting currently transferring files hash map
     *
     * @param context
     *            application context
     * @param transferringFilesHash currently transferring files hash map to store
     */
    public static void setCurrentlyTransferringFilesHash(final Context context,
                                                         final HashMap<String, Integer> transferringFilesHash) {
        // A null map clears the entry, and getCurrentlyTransferringFilesHash then returns null.
        if (transferringFilesHash == null) {
            removeFromPreferences(context, PREFS_TRANSFERRING_FILES);
        } else {
            Gson gson = new Gson();
            String filesAsJson = gson.toJson(transferringFilesHash);
            saveToPreferences(context, PREFS_TRANSFERRING_FILES,
                    filesAsJson);
        }
    }

    /**
     * Public static method for reading file numbers that are currently being transferred
     *
     * @param context application context
     *
     * @return currently transferring files numbers hash map
     */
    public static HashMap<String, Integer> getCurrentlyTransferringFilesHash(final Context context) {
        HashMap<String, Integer> transferringFilesHash = null;
        String filesAsJson = getFromPreferences(context,
                PREFS_TRANSFERRING_FILES, null);
        if (filesAsJson != null) {
            Gson gson = new Gson();
            // The TypeToken carries the Integer value type. Without it, Gson reads JSON numbers in
            // an untyped map as Double, so the values would not be Integer.
            Type collectionType = new TypeToken<HashMap<String, Integer>>() {}.getType();
            transferringFilesHash = gson.fromJson(filesAsJson, collectionType);
        }
        return transferringFilesHash;
    }
}
