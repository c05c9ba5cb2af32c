/*
 * Schedules local notifications as one-shot alarms that broadcast to NotificationReceiver,
 * carrying the header, message, channel, request code, sound and styling as intent extras, and
 * also manages notification channels and opens the system notification settings. Both schedule
 * methods build a base intent, add their own extras and hand it to queueAlarm, which sets the
 * alarm and records the request code through RequestCodeHelper. The cancel methods read that
 * comma-separated list back, rebuild matching PendingIntents to cancel the alarms, then trim or
 * clear the list. Channel IDs are ints turned into strings, so the same int must be used to
 * create, schedule, open and delete a channel.
 */
package se.galvolin.nativemodules.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Calendar;

////////////////////////////////////////////////////////////////
///
/// NotificationHelper is used to schedule and show Android push notifications.
///
////////////////////////////////////////////////////////////////
public class NotificationHelper {
    /**
     * Tag for every log line in this class.
     */
    private static final String LOG_TAG = "Unity";

    // Set an alarm through the AlarmManager to schedule a notification on Android
    public static void scheduleNotification(Activity activity, int notificationChannelID, int requestCode, int deliverOnSeconds, String header, String message, String iconColor, String iconLarge, String soundResource) {
        // A delay of zero schedules nothing and records no request code; a negative delay is not
        // caught here and yields a trigger time in the past.
        if(deliverOnSeconds == 0) {
            return;
        }

        Intent intent = getStandardNotificationIntent(activity, String.valueOf(notificationChannelID), requestCode, header, message, soundResource);
        // Fixed at 0 here, while scheduleCustomNotification puts the caller's value under the same
        // key.
        intent.putExtra("intentCustomType", 0);
        intent.putExtra("intentIconColor", iconColor);
        intent.putExtra("intentIconLarge", iconLarge);

        // The request code is also the PendingIntent request code, so scheduling again with a code
        // still pending replaces that alarm and its extras rather than adding a second one.
        queueAlarm(activity, intent, deliverOnSeconds, requestCode);
    }

    // Set an alarm through the AlarmManager to schedule a notification on Android
    public static void scheduleCustomNotification(Activity activity, int notificationChannelID, int requestCode, int deliverOnSeconds, String header, String message, int customType
            , String headerColor,String messageColor,  String customBackground, String customBackgroundExpanded, String soundResource) {
        // Same zero-delay rule as scheduleNotification: nothing is queued or stored.
        if(deliverOnSeconds == 0) {
            return;
        }

        // Add message content to the intent which will be scheduled.
        Intent intent = getStandardNotificationIntent(activity, String.valueOf(notificationChannelID), requestCode, header, message, soundResource);
        intent.putExtra("intentCustomType", customType);
        intent.putExtra("intentHeaderColor", headerColor);
        intent.putExtra("intentMessageColor", messageColor);
        intent.putExtra("intentCustomBackground", customBackground);
        intent.putExtra("intentCustomBackgroundExpanded", customBackgroundExpanded);

        // Shares queueAlarm with scheduleNotification, so both kinds draw request codes from one
        // stored list and can overwrite each other's alarms if a code is reused.
        queueAlarm(activity, intent, deliverOnSeconds, requestCode);
    }

    /**
     * Holds the extras both schedule methods share; the channel ID arrives here already converted
     * to a string.
     */
    private static Intent getStandardNotificationIntent(Activity activity, String notificationChannelID, int requestCode, String header, String message, String soundResource) {
        // Targets the receiver class explicitly; the cancel methods rebuild an intent with this
        // same class, which is what lets their PendingIntents match the scheduled ones.
        Intent intent = new Intent(activity, NotificationReceiver.class);
        intent.putExtra("intentExtraHeader", header);
        intent.putExtra("intentExtraMessage", message);
        intent.putExtra("intentExtraChannel", notificationChannelID);
        intent.putExtra("intentRequestCode", requestCode);
        intent.putExtra("intentSoundResource", soundResource);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // Create a notification channel - important to display notifications.
    public static void createNotificationChannel(Activity activity, int notificationChannelID, String name, int importance, String ledColor, String soundResource) {
        // Create the NotificationChannel, but only on API 26+
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The int ID becomes the channel's string ID, e.g. 3 becomes "3", matching the
            // "intentExtraChannel" extra sent with each scheduled notification.
            NotificationChannel channel = new NotificationChannel(String.valueOf(notificationChannelID), name, importance);
            channel.enableLights(true);
            // Color.parseColor throws IllegalArgumentException on an unparseable string, so
            // ledColor must be a form such as "#FF0000".
            channel.setLightColor(Color.parseColor(ledColor));
            channel.enableVibration(true);

            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // A null URI here means the named sound could not be resolved, and the channel falls
            // back to the system default notification sound.
            Uri soundUri = NotificationUtils.getSound(activity, soundResource);
            if(soundUri != null) {
                channel.setSound(soundUri, att);
            } else {
                channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, att);
            }

            NotificationManager notificationManager = getNotificationManager(activity);
            // A channel's sound and importance are fixed after creation, so recreating it with the
            // same ID does not change those settings.
            notificationManager.createNotificationChannel(channel);

            Log.d(LOG_TAG, "Created notificationChannel. ID: " + notificationChannelID + ", name: " + name + ", importance: " + importance);
        } else {
            Log.d(LOG_TAG, "Did not create notification channel. Tried to create on a device under API level 26.");
        }
    }

    public static void openNotificationChannelSettings(Activity activity, int notificationChannelID){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Opens the settings page for one channel; the ID must be converted the same way as in
            // createNotificationChannel to address the same channel.
            Intent settingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            settingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, String.valueOf(notificationChannelID));
            activity.startActivity(settingsIntent);
        }else {
            Log.w(LOG_TAG, "Tried to open notification channel settings, but the current Android OS is less than API 26. Did nothing.");
        }
    }

    /**
     * Picks the settings screen by API level: the channel-era extra on 26+, the older package and
     * uid extras on 21–25, and the general app details page below 21.
     */
    public static void openNotificationSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // On API 21–25 the screen reads these two plain keys instead of the Settings constant
            // used on 26+.
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        }else{
            Log.d(LOG_TAG, "Android version lower than 5, will open application settings instead of app notification settings");
            // Replaces the action set above, so older devices open the app's details page
            // addressed by a package: URI.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
        }

        activity.startActivity(intent);
    }

    public static void deleteNotificationChannel(Activity activity, int notificationChannelID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getNotificationManager(activity);
            // Deleting a channel removes its notifications; below API 26 the call is skipped
            // without logging.
            notificationManager.deleteNotificationChannel(String.valueOf(notificationChannelID));
        }
    }

    public static void cancelAllNotifications(Activity activity) {
        // Clear notifications
        NotificationManager manager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
        // Removes notifications already on screen; alarms not yet fired are cancelled separately
        // below.
        manager.cancelAll();

        // Clear the AlarmManager queue
        String requestCodes = RequestCodeHelper.getRequestCodes(activity);
        // An empty stored string means no alarms were recorded, so the split and loop are skipped.
        if(!requestCodes.equals("")) {
            String[] codeParts = requestCodes.split(",");
            for(int i = 0; i < codeParts.length; i++) {
                int requestCode = RequestCodeHelper.getIntValue(codeParts[i]);
                // PendingIntent matching ignores extras, so a bare intent for the same receiver
                // class plus the stored request code identifies the scheduled alarm.
                Intent intent = new Intent(activity, NotificationReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent, 0);
                AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);

                Log.d(LOG_TAG, "Cancelled alarm with requestCode " + requestCode);
            }
        } else {
            Log.d(LOG_TAG, "NotificationRequestCodes from SharedPrefs was empty, nothing to remove!");
        }

        // Reset the stored list of requestCodes
        RequestCodeHelper.removeSharedPrefCodes(activity);
    }

    /**
     * Cancels only the alarm whose stored code equals requestCode; other recorded alarms stay
     * queued.
     */
    public static void cancelNotification(Activity activity, int requestCode) {
        // Clear notifications
        NotificationManager manager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
        // Removes a shown notification whose id equals requestCode; an alarm that has not fired
        // yet is handled by the loop below.
        manager.cancel(requestCode);

        // Clear the AlarmManager queue
        String requestCodes = RequestCodeHelper.getRequestCodes(activity);
        if(!requestCodes.equals("")) {
            String[] codeParts = requestCodes.split(",");
            for(int i = 0; i < codeParts.length; i++) {
                int storedRequestCode = RequestCodeHelper.getIntValue(codeParts[i]);
                // Codes are compared as ints after parsing, so each stored entry is parsed before
                // matching; a code stored twice is cancelled on each match.
                if(storedRequestCode == requestCode) {
                    Intent intent = new Intent(activity, NotificationReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, storedRequestCode, intent, 0);
                    AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);

                    Log.d(LOG_TAG, "Cancelled alarm with requestCode " + storedRequestCode);
                }
            }
        } else {
            Log.d(LOG_TAG, "NotificationRequestCodes from SharedPrefs was empty, nothing to remove!");
        }

        // Remove the canceled code from the stored request codes
        RequestCodeHelper.removeRequestCode(activity, String.valueOf(requestCode));
    }

    ///////////////////////
    // HELPER METHODS
    ///////////////////////

    private static void queueAlarm(Activity activity, Intent intent, int deliverOnSeconds, int requestCode)
    {
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and swaps in the new
        // intent's extras, so the receiver sees the latest header and message.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar cal = Calendar.getInstance();
        // The trigger time is wall-clock now plus the delay: for deliverOnSeconds 90 the alarm
        // fires 90,000 ms after this call.
        cal.add(Calendar.SECOND, deliverOnSeconds);
        long millis = cal.getTimeInMillis();

        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at that wall-clock time; set may be deferred by the system,
        // so delivery is not exact.
        alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);

        // Save the requestCode so we can remove it later if needed
        RequestCodeHelper.addRequestCode(activity, requestCode + "");
        Log.i(LOG_TAG, "Set notification alarm with requestCode " + requestCode);
    }

    /**
     * Shared by the channel methods; the cancel methods fetch the same service inline.
     */
    private static NotificationManager getNotificationManager(Activity activity) {
        return (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
    }
}
