/*
 * Tests NotificationHelper's channels, scheduled and custom notifications, cancelling and settings
 * screens under Robolectric. Scheduling is checked through ShadowAlarmManager, where each alarm's
 * PendingIntent carries the notification's request code, which pendingCodes reads. fire triggers
 * one alarm by that code and idles the main looper so the broadcast is handled, then reads the
 * posted notification from ShadowNotificationManager under the same code. Codes stored by
 * RequestCodeHelper as a comma-separated string are checked alongside alarms and shown
 * notifications.
 */
package se.galvolin.nativemodules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import se.galvolin.nativemodules.notification.NotificationHelper;
import se.galvolin.nativemodules.notification.RequestCodeHelper;
import se.galvolin.quizduel2.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private Activity activity;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = activity.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    }

    private void schedule(int code, int seconds, String largeIcon) {
        // Schedules on channel 1 with a green accent and an empty last argument, varying only the
        // request code, delay and large icon name.
        NotificationHelper.scheduleNotification(activity, 1, code, seconds, "Title", "Text", "#00FF00", largeIcon, "");
    }

    private List<Integer> pendingCodes() {
        // The request code of each scheduled alarm's PendingIntent, in the same order as
        // getScheduledAlarms.
        return alarms.getScheduledAlarms().stream().map(a -> shadowOf(a.operation).getRequestCode()).collect(Collectors.toList());
    }

    /** The device's part: the alarm's time has come; its broadcast reaches NotificationReceiver. */
    private Notification fire(int code) {
        // Relies on both lists sharing one order; if no alarm has this code, indexOf gives −1 and
        // get throws.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(pendingCodes().indexOf(code)));
        // Idling runs the broadcast delivered by the alarm, so the notification is posted before
        // it is read.
        ShadowLooper.idleMainLooper();
        // Reads the notification by the request code, which is expected to double as its id.
        return notifications.getNotification(code);
    }

    @Test
    public void channelIsCreatedWithItsLightAndTheDefaultSoundForAnUnknownNameThenDeleted() {
        // "#FF0000" is parsed to Color.RED; "nosuch" names no sound, so the default notification
        // sound is expected. The channel id is the integer 1 as the string "1".
        NotificationHelper.createNotificationChannel(activity, 1, "Game", NotificationManager.IMPORTANCE_HIGH, "#FF0000", "nosuch");
        NotificationChannel channel = manager.getNotificationChannel("1");
        assertEquals("Game", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Color.RED, channel.getLightColor());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSound());

        NotificationHelper.deleteNotificationChannel(activity, 1);
        assertTrue(notifications.isChannelDeleted("1"));
    }

    @Test
    public void scheduledNotificationShowsWhenItsAlarmFires() {
        // Taken before scheduling; the trigger time is checked to within 1000 ms of now + 60 ×
        // 1000.
        long now = System.currentTimeMillis();
        schedule(7, 60, "notification_icon");
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(now + 60_000, alarm.triggerAtTime, 1000);
        // After one schedule, only "7" is stored.
        assertEquals("7", RequestCodeHelper.getRequestCodes(activity));

        Notification notification = fire(7);
        assertEquals("1", notification.getChannelId());
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon is resolved by the name "notification_icon" in the resources package's R.
        assertEquals(se.galvolin.quizduel2.resources.R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertEquals(Color.GREEN, notification.color);
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void zeroSecondsSchedulesNothingAndAnUnknownLargeIconIsSkipped() {
        // A zero delay registers no alarm, for either kind of notification.
        schedule(7, 0, "notification_icon");
        NotificationHelper.scheduleCustomNotification(activity, 1, 7, 0, "T", "M", 1, "#000000", "#000000", "", "", "");
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Reusing code 7 with a 60 s delay; "nosuch" is not a drawable, so the notification is
        // still posted but has no large icon.
        schedule(7, 60, "nosuch");
        assertNull(fire(7).getLargeIcon());
    }

    @Test
    public void customNotificationShowsItsViewsWhenItsAlarmFires() {
        // Header color "#FF0000" and message color "#0000FF" are expected as Color.RED and
        // Color.BLUE in the views.
        NotificationHelper.scheduleCustomNotification(activity, 1, 8, 60, "Title", "Text", 1,
                "#FF0000", "#0000FF", "notification_icon", "notification_icon", "");
        Notification notification = fire(8);
        // The collapsed and expanded layouts are checked alike.
        for (RemoteViews views : new RemoteViews[] {notification.contentView, notification.bigContentView}) {
            // Inflates the RemoteViews into real views so their text, colors and background can be
            // read.
            View view = views.apply(activity, null);
            TextView header = view.findViewById(R.id.notificationHeader);
            TextView message = view.findViewById(R.id.notificationMessage);
            assertEquals("Title", header.getText().toString());
            assertEquals(Color.RED, header.getCurrentTextColor());
            assertEquals("Text", message.getText().toString());
            assertEquals(Color.BLUE, message.getCurrentTextColor());
            assertNotNull(((ImageView) view.findViewById(R.id.notificationBackground)).getDrawable());
        }
    }

    @Test
    public void cancellingRemovesShownNotificationsPendingAlarmsAndStoredCodes() {
        // Codes 7 to 10 are scheduled, 7 and 8 fired (shown), then 7 (shown) and 10 (pending) are
        // cancelled. That leaves 8 shown, 9 pending, and "8,9" stored, so firing does not remove a
        // stored code but cancelling does.
        for (int code = 7; code <= 10; code++) {
            schedule(code, 60, "notification_icon");
        }
        fire(7);
        fire(8);
        NotificationHelper.cancelNotification(activity, 7);
        NotificationHelper.cancelNotification(activity, 10);
        assertNull(notifications.getNotification(7));
        assertNotNull(notifications.getNotification(8));
        assertEquals(List.of(9), pendingCodes());
        assertEquals("8,9", RequestCodeHelper.getRequestCodes(activity));

        // Clears shown notifications, pending alarms and stored codes together.
        NotificationHelper.cancelAllNotifications(activity);
        assertEquals(0, notifications.size());
        assertTrue(pendingCodes().isEmpty());
        assertEquals("", RequestCodeHelper.getRequestCodes(activity));
    }

    @Test
    public void cancellingWithNoStoredCodesOnlyLogs() {
        // With nothing stored, each call only logs a "was empty" message, giving two in all.
        NotificationHelper.cancelNotification(activity, 7);
        NotificationHelper.cancelAllNotifications(activity);
        assertEquals(2, ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.contains("was empty")).count());
    }

    @Test
    public void settingsScreensStartWithThePackageAndChannel() {
        // Expects the app notification settings screen, identified by the package name.
        NotificationHelper.openNotificationSettings(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The channel screen also carries the channel id, the integer 1 as "1".
        NotificationHelper.openNotificationChannelSettings(activity, 1);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("1", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
}
