/*
 * Turns each broadcast it receives into a posted notification, built only from the intent's
 * extras. The request code, channel, header and message are read first. A named raw resource,
 * resolved by NotificationUtils.getSound, becomes the sound. The "intentCustomType" extra then
 * picks a standard notification with accent colour and optional large icon, or two custom
 * RemoteViews layouts that getCustomView fills and getDrawableId resolves backgrounds for.
 */
package se.galvolin.nativemodules.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import se.galvolin.quizduel2.R;

/**
 * Receives the alarms that NotificationHelper queues and shows their notification. The id of the
 * notification is the alarm's request code, so cancelNotification(requestCode) removes it.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "Unity";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, so every such notification shares id 0 and replaces the one
        // shown before.
        int requestCode = intent.getIntExtra("intentRequestCode", 0);
        String channelId = intent.getStringExtra("intentExtraChannel");
        String header = intent.getStringExtra("intentExtraHeader");
        String message = intent.getStringExtra("intentExtraMessage");

        // The channel constructor exists only from API 26, so older devices get the one-argument
        // builder and ignore channelId.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        // The small icon comes from the resources package's R, while the custom layout and its
        // view ids use the app's own R.
        builder.setSmallIcon(se.galvolin.quizduel2.resources.R.drawable.notification_icon)
                .setContentTitle(header)
                .setContentText(message);

        // Below API 26 the notification plays its own sound; from 26 on the channel's sound is used.
        Uri soundUri = NotificationUtils.getSound(context, intent.getStringExtra("intentSoundResource"));
        if (soundUri != null) {
            builder.setSound(soundUri);
        }

        Notification notification;
        // An absent extra reads as 0 and selects the standard look; any other value selects the
        // custom layouts.
        if (intent.getIntExtra("intentCustomType", 0) == 0) {
            // Notification.Builder.setColor exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(Color.parseColor(intent.getStringExtra("intentIconColor")));
            }
            // The drawable is named at run time; 0 means it was not found, so no large icon is
            // set.
            int largeIconId = getDrawableId(context, intent.getStringExtra("intentIconLarge"));
            if (largeIconId != 0) {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));
            }
            notification = builder.build();
        } else {
            // The same layout serves both sizes; only the background differs.
            builder.setContent(getCustomView(context, intent, "intentCustomBackground"));
            notification = builder.build();
            // bigContentView is a field of the built Notification, so the expanded layout can only
            // be set after build().
            notification.bigContentView = getCustomView(context, intent, "intentCustomBackgroundExpanded");
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already shown updates that notification instead of adding a second
        // one.
        notificationManager.notify(requestCode, notification);
        Log.d(LOG_TAG, "Showed notification with requestCode " + requestCode);
    }

    /**
     * Text and colours come from the same extras for both layouts; when the named background is
     * not found, the layout keeps its own background.
     */
    private RemoteViews getCustomView(Context context, Intent intent, String backgroundExtra) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.notification_custom);
        view.setTextViewText(R.id.notificationHeader, intent.getStringExtra("intentExtraHeader"));
        view.setTextColor(R.id.notificationHeader, Color.parseColor(intent.getStringExtra("intentHeaderColor")));
        view.setTextViewText(R.id.notificationMessage, intent.getStringExtra("intentExtraMessage"));
        view.setTextColor(R.id.notificationMessage, Color.parseColor(intent.getStringExtra("intentMessageColor")));
        int backgroundId = getDrawableId(context, intent.getStringExtra(backgroundExtra));
        if (backgroundId != 0) {
            view.setImageViewResource(R.id.notificationBackground, backgroundId);
        }
        return view;
    }

    // The id of the app's drawable with that name, or 0 when there is none.
    private int getDrawableId(Context context, String name) {
        // A null name returns 0 before the lookup, so callers only need the one "not found" check.
        return name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
