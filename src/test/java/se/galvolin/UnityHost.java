/*
 * Runs the game's plug-ins end to end in one Robolectric test, the way Unity's scripts would call
 * them. An activity gets a FrameLayout as its content and becomes UnityPlayer.currentActivity, and
 * Device.setUp prepares decoders and the ANDROID_ID. A FrontendServer serves the frontend folder
 * while the test starts and stops the video stream, drives the keyboard, and schedules and lists a
 * notification. After each step Device.run lets real time pass and calls report after every step.
 * report shares logsSeen and video across those calls, and the server is stopped in finally even
 * if a step throws.
 */
package se.galvolin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import se.galvolin.nativemodules.keyboard.Keyboard;
import se.galvolin.nativemodules.notification.NotificationHelper;
import se.galvolin.vs.VideoService;
import standin.Device;
import standin.FrontendServer;

/**
 * Plays Unity's part for the game's plug-ins: an activity whose content view has the game's
 * FrameLayout at child 0, UnityPlayer.currentActivity set, and the calls Unity's scripts make.
 * Prints each UnitySendMessage. Inputs are system properties: frontend (folder, default
 * example/frontend), channel, user, password, token, millis (how long the stream runs), keyboard.text,
 * notification.title, notification.text, verbose.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Index of the first ShadowLog entry report has not yet examined; it only grows, so each entry
     * is printed at most once across all Device.run calls.
     */
    private int logsSeen;
    private FrameLayout game;
    /**
     * Null until report finds a TextureView at child 0 of game; read after stopVideo to print its
     * visibility.
     */
    private TextureView video;

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("verbose")) {
            // Also copies every Robolectric log line to stdout, including the debug lines that
            // report filters out.
            ShadowLog.stream = System.out;
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        game = new FrameLayout(activity);
        activity.setContentView(game);
        // The plug-ins reach the activity through this static field, so it is set before any of
        // them is created.
        UnityPlayer.currentActivity = activity;
        // Comes before startVideo so the decoders and ANDROID_ID "unity-host" are in place when
        // the player looks for them.
        Device.setUp(activity, "unity-host");
        FrontendServer frontend = FrontendServer.start(new File(System.getProperty("frontend", "example/frontend")));
        try {
            VideoService videoService = new VideoService();
            boolean started = videoService.startVideo(frontend.getUrl(), System.getProperty("channel", "quiz"),
                    System.getProperty("user", "player"), System.getProperty("password", "secret"),
                    System.getProperty("token", ""));
            System.out.println("startVideo: " + started);
            // Lets "millis" ms of real time pass (3000 by default) in 10 ms steps so the stream
            // can connect and play, reporting after each step.
            Device.run(activity, Long.getLong("millis", 3000L), this::report);
            System.out.println("keep screen on: " + keepScreenOn(activity));
            videoService.stopVideo();
            // The 200 ms gives the main looper time to apply stopVideo's changes before visibility
            // and the screen flag are read.
            Device.run(activity, 200, this::report);
            System.out.println("after stopVideo: view visibility " + video.getVisibility() + ", keep screen on: " + keepScreenOn(activity));

            Keyboard keyboard = new Keyboard();
            keyboard.showKeyboard(System.getProperty("keyboard.text", "Hello"));
            keyboard.clear();
            keyboard.hideKeyboard();
            Device.run(activity, 50, this::report);
            System.out.println("navigation bar height: " + keyboard.getNavigationBarHeight());

            // Channel id 1 is used by the notification scheduled next with request code 7 and a 1
            // s delay; the 1500 ms run lets its alarm fall due so Device.run fires it.
            NotificationHelper.createNotificationChannel(activity, 1, "Game", NotificationManager.IMPORTANCE_HIGH, "#FF0000", "");
            NotificationHelper.scheduleNotification(activity, 1, 7, 1, System.getProperty("notification.title", "Your turn"),
                    System.getProperty("notification.text", "Play now"), "#00FF00", "notification_icon", "");
            Device.run(activity, 1500, this::report);
            // Lists only notifications currently shown, with their title and text extras.
            for (StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
                System.out.println("notification " + posted.getId() + ": " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            // Cancels by request code 7, the same code used to schedule it.
            NotificationHelper.cancelNotification(activity, 7);
        } finally {
            frontend.stop();
        }
    }

    private static boolean keepScreenOn(Activity activity) {
        // A nonzero result means the window still carries FLAG_KEEP_SCREEN_ON.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Prints what Unity would receive, the engine's state changes, and the video view once added. */
    private void report() {
        // Looks only at child 0 and stops looking once video is set, so the size and rotation line
        // prints once.
        if (video == null && game.getChildCount() > 0 && game.getChildAt(0) instanceof TextureView) {
            video = (TextureView) game.getChildAt(0);
            ViewGroup.LayoutParams params = video.getLayoutParams();
            System.out.println("video view added: " + params.width + "x" + params.height + ", rotation " + video.getRotation());
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Resumes from logsSeen over the growing shared log, so each call prints only entries
        // added since the last call.
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            // For example, a "syendk" warning is printed, but a "syendk" debug line or one whose
            // message starts with "GET " is not.
            boolean engineNews = "syendk".equals(item.tag) && item.type != Log.DEBUG && !item.msg.startsWith("GET ");
            if ("UnitySendMessage".equals(item.tag) || engineNews) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
