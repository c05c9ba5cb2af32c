/*
 * Tests VideoService against the example frontend served by FrontendServer, with Device supplying
 * decoders, surfaces and passing time. Each test builds an activity with a FrameLayout as its
 * content and sets UnityPlayer.currentActivity. The service's private player is read by reflection
 * to check its state and is torn down after each test, together with the server. runUntil advances
 * the device in 20 ms slices until a condition holds, so tests wait on playback or log entries
 * rather than fixed delays.
 */
package se.galvolin.vs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.SyeAPI;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Device;
import standin.FrontendServer;

/** Drives VideoService as Unity does (see UnityHost): the game's FrameLayout is child 0 of the content view. */
@RunWith(RobolectricTestRunner.class)
public class VideoServiceTest {
    private final VideoService videoService = new VideoService();
    private Activity activity;
    /**
     * Started in the field initializer, so each test instance has its own running server before
     * setUp.
     */
    private final FrontendServer frontend = FrontendServer.start(new File("example/frontend"));
    private FrameLayout game;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        game = new FrameLayout(activity);
        activity.setContentView(game);
        UnityPlayer.currentActivity = activity;
        Device.setUp(activity, "video-service-test");
    }

    @After
    public void tearDown() {
        // Tears the player down before stopping the server it talks to.
        player().teardown();
        frontend.stop();
    }

    /** The player VideoService keeps to itself. */
    private ISyePlayer player() {
        // Reads VideoService's private field named "player".
        return ReflectionHelpers.getField(videoService, "player");
    }

    /** Runs the device until {@code done} (at most 5 s). */
    private void runUntil(BooleanSupplier done) {
        // At most 250 slices of 20 ms, 5 s in all; the assertion after the loop fails if the
        // condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Device.run(activity, 20, () -> { });
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean playing() {
        return player().getPlayerState() == SyePlayerState.Playing;
    }

    private void startAndPlay() {
        assertTrue(videoService.startVideo(frontend.getUrl(), "quiz", "player", "secret", ""));
        runUntil(this::playing);
    }

    private boolean keepScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startVideoAddsTheRotatedViewAttachesItAndPlaysLive() throws Exception {
        startAndPlay();
        View view = game.getChildAt(0);
        // The view's layout size keeps a 16:9 ratio within 0.01, e.g. 1920 × 1080 gives 1.777.
        assertEquals(16f / 9f, view.getLayoutParams().width / (float) view.getLayoutParams().height, 0.01f);
        assertEquals(90f, view.getRotation(), 0f);
        assertTrue(keepScreenOn());
        assertEquals("quiz", player().getCurrentChannelId());
        assertNotEquals("", new JSONObject(player().getStatistics()).getString("viewResolutions"));
    }

    @Test
    public void inStreamMessageReachesUnityWithItsDelayAndDecodedData() throws Exception {
        // Sync time is in microseconds; dividing by 1e6 gives seconds, as the delay is compared
        // in.
        double started = SyeAPI.getSyncTimeMicros() / 1e6;
        startAndPlay();
        runUntil(() -> !ShadowLog.getLogsForTag("UnitySendMessage").isEmpty());
        double seen = SyeAPI.getSyncTimeMicros() / 1e6;
        String sent = ShadowLog.getLogsForTag("UnitySendMessage").get(0).msg;
        String call = "VideoStreamMessageReceiver.DidReceiveVideoStreamMessage(";
        // Strips the method-call prefix and the trailing ")" to leave the JSON argument.
        JSONObject message = new JSONObject(sent.replace(call, "").replaceAll("\\)$", ""));
        assertEquals("1", message.getString("MessageID"));
        assertEquals("question", message.getJSONObject("Data").getString("event"));
        // Due 200 ms into the stream and shown 500 ms later; handled between then and now.
        double delay = Double.parseDouble(message.getString("PresentationDelay"));
        // The delay is at most 0.5 s plus rounding, and at least started + 0.7 − seen. For
        // example, if started is 10.0 and seen is 11.0, it must lie between −0.3 and 0.501.
        assertTrue(delay + " s", delay <= 0.501 && delay >= started + 0.7 - seen);
    }

    /** The onErrorRetry calls, each logged by both of VideoService's error listeners. */
    private long retries() {
        // Halved because each onErrorRetry call yields two log lines.
        return ShadowLog.getLogsForTag("VideoService").stream().filter(l -> l.msg.startsWith("onErrorRetry")).count() / 2;
    }

    @Test
    public void onErrorRetryResumesAfterTheDelayOnlyIfStillInError() {
        // A server started and stopped at once leaves a URL with nothing listening, so the player
        // goes into error.
        FrontendServer gone = FrontendServer.start(new File("example/frontend"));
        gone.stop();
        videoService.startVideo(gone.getUrl(), "quiz", "player", "secret", "");
        runUntil(() -> retries() == 1);
        Device.run(activity, 20, () -> { }); // lets the listener post its resume after logging
        // Advancing the looper 1 s lets the posted resume run while the player is still in error,
        // which leads to the second retry counted next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        runUntil(() -> retries() == 2);
        Device.run(activity, 20, () -> { });
        // After stopVideo, 2 s of looper time pass; the player is expected to stay Stopped, so a
        // pending resume must not restart it.
        videoService.stopVideo();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(SyePlayerState.Stopped, player().getPlayerState());
    }

    @Test
    public void stopVideoHidesAndStopsAndResumeVideoPlaysAgainUnlessPlaying() {
        startAndPlay();
        // Resuming while already playing leaves playback as it is.
        videoService.resumeVideo();
        assertTrue(playing());

        videoService.stopVideo();
        // Lets the main looper apply stopVideo's view and window changes before they are checked.
        Device.run(activity, 20, () -> { });
        assertEquals(View.INVISIBLE, game.getChildAt(0).getVisibility());
        assertFalse(keepScreenOn());
        assertEquals(SyePlayerState.Stopped, player().getPlayerState());
        videoService.resumeVideo();
        runUntil(this::playing);
    }

    @Test
    public void stopVideoFromTheGameThreadRightAfterStartHidesTheNewView() throws Exception {
        assertTrue(videoService.startVideo(frontend.getUrl(), "quiz", "player", "secret", ""));
        // stopVideo runs from another thread right after startVideo, before the main looper has
        // run. The view added by startVideo is still expected to end up hidden once the looper
        // runs.
        Thread gameThread = new Thread(videoService::stopVideo);
        gameThread.start();
        gameThread.join();
        Device.run(activity, 20, () -> { });
        assertEquals(View.INVISIBLE, game.getChildAt(0).getVisibility());
        assertFalse(keepScreenOn());
    }
}
