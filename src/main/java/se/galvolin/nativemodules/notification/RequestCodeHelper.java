package se.galvolin.nativemodules.notification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the request codes of the scheduled alarms as one comma-separated string in
 * SharedPreferences, e.g. "3,7,12", so they can be cancelled later.
 */
public class RequestCodeHelper {
    private static final String PREFS_NAME = "NotificationRequestCodes";
    private static final String KEY_REQUEST_CODES = "requestCodes";

    // Returns the stored codes, or "" when none are stored.
    public static String getRequestCodes(Context context) {
        return getPrefs(context).getString(KEY_REQUEST_CODES, "");
    }

    public static int getIntValue(String codePart) {
        return Integer.parseInt(codePart.trim());
    }

    // A code already stored is not added twice: a new alarm with that code replaces the old one.
    public static void addRequestCode(Context context, String requestCode) {
        String requestCodes = getRequestCodes(context);
        if (requestCodes.equals("")) {
            saveRequestCodes(context, requestCode);
        } else if (!("," + requestCodes + ",").contains("," + requestCode + ",")) {
            saveRequestCodes(context, requestCodes + "," + requestCode);
        }
    }

    public static void removeRequestCode(Context context, String requestCode) {
        StringBuilder remaining = new StringBuilder();
        for (String codePart : getRequestCodes(context).split(",")) {
            if (!codePart.equals("") && !codePart.equals(requestCode)) {
                if (remaining.length() > 0) {
                    remaining.append(",");
                }
                remaining.append(codePart);
            }
        }
        saveRequestCodes(context, remaining.toString());
    }

    public static void removeSharedPrefCodes(Context context) {
        getPrefs(context).edit().remove(KEY_REQUEST_CODES).apply();
    }

    private static void saveRequestCodes(Context context, String requestCodes) {
        getPrefs(context).edit().putString(KEY_REQUEST_CODES, requestCodes).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
