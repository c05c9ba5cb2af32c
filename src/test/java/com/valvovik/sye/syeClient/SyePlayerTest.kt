/*
 * Robolectric tests of ISyePlayer through SyeAPI against a FrontendServer, plus the top-level
 * helpers waitFor and newPlayer that other tests in the package use too. newPlayer sends both
 * errors and new states into one list, so a test can assert their exact order. The tests cover
 * play, stop, resume and teardown; offset and UTC playback; an unknown channel; notification
 * message timing; and fetchChannels. Each test's tearDown tears down every player made through
 * player().
 */
package com.valvovik.sye.syeClient

import android.app.Activity
import android.os.Looper
import com.valvovik.sye.syeClient.channels.*
import com.valvovik.sye.syeClient.generated.enums.*
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState.Loading
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState.Playing
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState.Stopped
import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage
import com.valvovik.sye.syeClient.playerListeners.*
import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Device
import standin.FrontendServer
import java.io.File
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList

/** Idles the main looper, where the HTTP results arrive, until [done] (at most 5 s). */
fun waitFor(done: () -> Boolean) {
    // 500 passes of a 10 ms sleep bound the wait at about 5 s, plus the time the idle calls take.
    for (i in 0 until 500) {
        if (done()) break
        Thread.sleep(10)
        // Runs the tasks posted to the main looper, where the results arrive.
        shadowOf(Looper.getMainLooper()).idle()
    }
    // A condition still false after the last pass fails the test here.
    assertTrue(done())
}

/** A player of the frontend at [url] whose errors and new states go to [events]. */
fun newPlayer(url: String, activity: Activity, events: MutableList<Any>, config: SyePlayerConfig = SyePlayerConfig()): ISyePlayer {
    // Errors and retries are appended among the states, so order checks see them where they
    // happened.
    val player = SyeAPI.createPlayer(SyeSystem(SyeFrontend(url, "{}")), config, activity, object : IErrorListener {
        override fun onError(error: SyePlayerError, message: String) { events.add(error) }
        override fun onErrorRetry(error: SyePlayerError, message: String, retryInMillis: Int) { events.add(error) }
    })
    player.addListener(object : IStateChangeListener {
        // Only the new state is recorded, so events reads as a plain sequence such as Loading,
        // Playing.
        override fun onStateChange(from: SyePlayerState, to: SyePlayerState) { events.add(to) }
    })
    return player
}

@RunWith(RobolectricTestRunner::class)
class SyePlayerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, server and
     * events list.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val frontend = FrontendServer.start(File("example/frontend"))
    private val players = ArrayList<ISyePlayer>()
    private val events = CopyOnWriteArrayList<Any>()

    @Before
    fun setUp() {
        Device.setUp(activity, "sye-player-test")
        SyeAPI.setup(activity.application, SyeAPIConfig())
    }

    @After
    fun tearDown() {
        // Players are torn down before the server stops.
        players.forEach { it.teardown() }
        frontend.stop()
    }

    /**
     * Records each player so tearDown can tear it down.
     */
    private fun player(config: SyePlayerConfig = SyePlayerConfig()) =
        newPlayer(frontend.url, activity, events, config).also { players.add(it) }

    @Test
    fun playsStopsResumesAndTearsDownOnce() {
        val player = player()
        var teardowns = 0
        player.addListener(object : ITeardownListener {
            override fun onTeardown() { teardowns++ }
        })
        player.playFromLive("quiz")
        waitFor { events.lastOrNull() == Playing }
        assertEquals(Playing, player.getPlayerState())
        assertEquals("quiz", player.getCurrentChannelId())
        player.stop()
        waitFor { events.last() == Stopped }
        player.playResume()
        waitFor { events.last() == Playing }
        // Resuming after a stop passes through Loading again before Playing.
        assertEquals(listOf(Loading, Playing, Stopped, Loading, Playing), events)

        // A second teardown while the first one's tasks still wait on the player's executor does
        // nothing either; the poll loop is parked first, so the executor can be kept busy.
        val impl = player as SyePlayerImpl
        // pollThread is private, so it is read by reflection.
        val pollThread = SyePlayerImpl::class.java.getDeclaredField("pollThread").apply { isAccessible = true }.get(impl) as Thread
        impl.pollPending = true
        // The poll thread counts as parked once its stack shows a wait call.
        waitFor { pollThread.stackTrace.any { it.methodName == "wait" } }
        val busy = CountDownLatch(1)
        // This task blocks the executor until busy is counted down, so teardown's tasks queue
        // behind it.
        impl.submitTask(object : VideoTask("busy") { override fun execute() = busy.await() })
        player.teardown()
        player.teardown()
        // The second call, made while the first is still queued, does not fire the listener again.
        assertEquals(1, teardowns)
        busy.countDown()
        // Releasing the latch lets the queued teardown run and clear nativeSyePlayer.
        waitFor { impl.nativeSyePlayer == null }
        player.teardown()
        assertEquals(1, teardowns)
        // A player already torn down reports no state, no channel and no video tracks.
        assertNull(player.getPlayerState())
        assertNull(player.getCurrentChannelId())
        assertEquals(emptyList<Any>(), player.getVideoTracks())
    }

    @Test
    fun playsBehindLiveByOffsetAndFromUtcTime() {
        val player = player()
        val timeline = CopyOnWriteArrayList<ISyeTimelineInfo>()
        player.addListener(object : ITimelineListener {
            override fun onTimelineUpdate(timelineInfo: ISyeTimelineInfo) { timeline.add(timelineInfo) }
        })
        player.playWithOffset("quiz", -3000)
        waitFor { timeline.isNotEmpty() }
        assertEquals(PlaybackType.Offset, timeline[0].playbackType)
        // Live minus current equals the 3000 ms offset exactly.
        assertEquals(3000, timeline[0].livePosUtcMillis - timeline[0].currentPosUtcMillis)
        player.playFromUtcTime("quiz", System.currentTimeMillis() - 5000)
        waitFor { timeline.last().playbackType == PlaybackType.UtcTime }
        // Playing from a UTC time is checked with a 500 ms tolerance, since the wall clock keeps
        // moving.
        assertEquals(5000.0, (timeline.last().livePosUtcMillis - timeline.last().currentPosUtcMillis).toDouble(), 500.0)
    }

    @Test
    fun unknownChannelReachesTheErrorListenerAsChannelNotFound() {
        player().playFromLive("nochannel")
        waitFor { SyePlayerError.ChannelNotFound in events }
        // The state change to Error is recorded before the ChannelNotFound error reaches the error
        // listener.
        assertEquals(listOf(Loading, SyePlayerState.Error, SyePlayerError.ChannelNotFound), events)
    }

    @Test
    fun messagesReachTheListenerShownAtTheConfiguredDelay() {
        val player = player(SyePlayerConfig().apply { presentationDelayMillis = 1500 })
        val messages = CopyOnWriteArrayList<Pair<ISyeNotificationMessage, Long>>()
        player.addListener(object : INotificationListener {
            override fun onNotificationMessage(message: ISyeNotificationMessage) {
                // Each message is stored with the sync time at which it arrived.
                messages.add(message to SyeAPI.getSyncTimeMicros())
            }
        })
        val started = SyeAPI.getSyncTimeMicros()
        player.playFromLive("quiz")
        waitFor { messages.isNotEmpty() }
        val seen = SyeAPI.getSyncTimeMicros()
        // The range below bounds presentation time minus arrival; for example, with started 0 and
        // seen 400 000 µs, the gap must lie in 1 300 000..1 500 000 µs.
        val (message, received) = messages[0]
        assertEquals(1L, message.messageId)
        // The message data is base64 of a JSON object whose "event" is "question".
        assertEquals("question", JSONObject(String(Base64.getDecoder().decode(message.data))).getString("event"))
        // Due 200 ms into the stream, shown 1500 ms later; received between then and now.
        assertTrue(message.presentationTimeMicros - received in started + 1_700_000 - seen..1_500_000)
    }

    @Test
    fun fetchChannelsListsTheFrontendsChannelsOrFails() {
        val results = CopyOnWriteArrayList<Any>()
        // Each result is appended either as the channels' id, epgId and type triples or as the
        // error.
        fun fetch(url: String) = SyeAPI.fetchChannels(object : IFetchChannelsRequest {
            override val syeSystem = SyeSystem(SyeFrontend(url, "{}"))
            override fun onAvailableChannels(channels: List<ISyeChannel>) { results.add(channels.map { listOf(it.channelId, it.epgId, it.type) }) }
            override fun onError(error: SyeFetchChannelsError, message: String) { results.add(error) }
        })
        fetch(frontend.url)
        // The first fetch is awaited before the second, so results keep a known order.
        waitFor { results.size == 1 }
        // A server started and stopped at once leaves a URL where nothing answers, which must give
        // NetworkError.
        fetch(FrontendServer.start(File("example/frontend")).apply { stop() }.url)
        waitFor { results.size == 2 }
        // The "quiz" channel is expected with epgId "quiz-live" and type "live".
        assertTrue(listOf("quiz", "quiz-live", "live") in results[0] as List<*>)
        assertEquals(SyeFetchChannelsError.NetworkError, results[1])
    }
}
