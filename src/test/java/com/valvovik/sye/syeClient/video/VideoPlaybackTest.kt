/*
 * Robolectric tests of video playback from the example frontend's "quiz" channel into views added
 * to a FrameLayout root, together with direct tests of the Retro decoder and manager. Player tests
 * read the sizes of attached surfaces from the player's statistics JSON and poll with runUntil
 * until alpha, sizes or log lines reach the expected state. The Retro tests build VideoFrame
 * objects from quiz.json, whose track carries SPS and PPS and whose entries hold encoded frames.
 * They read the size each decoder was configured with from log lines tagged
 * DisplaySurfaceRegistry. The last test serves a modified copy of the frontend folder.
 */
package com.valvovik.sye.syeClient.video

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.valvovik.sye.syeClient.ISyePlayer
import com.valvovik.sye.syeClient.SyeAPI
import com.valvovik.sye.syeClient.SyeAPIConfig
import com.valvovik.sye.syeClient.SyeFrontend
import com.valvovik.sye.syeClient.SyePlayRequest
import com.valvovik.sye.syeClient.SyePlayerConfig
import com.valvovik.sye.syeClient.SyeSystem
import com.valvovik.sye.syeClient.errors.SyeException
import com.valvovik.sye.syeClient.generated.VideoFrame
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError
import com.valvovik.sye.syeClient.internal.SyePlayerConfigOptions
import com.valvovik.sye.syeClient.playerListeners.IErrorListener
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener
import com.valvovik.sye.syeClient.video.decoder.VideoDecoder
import com.valvovik.sye.syeClient.video.display.DisplaySurfaceRegistry
import com.valvovik.sye.syeClient.video.listener.FrameCallback
import com.valvovik.sye.syeClient.video.manager.RetroVideoManager
import com.valvovik.sye.syeClient.view.BasicSyePlayerView
import com.valvovik.sye.syeClient.view.SyeVideoSurfaceView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.Device
import standin.FrontendServer
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import com.valvovik.sye.syeClient.generated.VideoTrack as VideoTrackData

@RunWith(RobolectricTestRunner::class)
class VideoPlaybackTest {
    private lateinit var activity: Activity
    private lateinit var root: FrameLayout
    private lateinit var frontend: FrontendServer
    private lateinit var player: ISyePlayer
    /**
     * Both error callbacks fill this list, and the player tests end by asserting it is empty.
     */
    private val errors = Collections.synchronizedList(ArrayList<SyePlayerError>())

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        root = FrameLayout(activity)
        activity.setContentView(root)
        Device.setUp(activity, "video-test")
        frontend = FrontendServer.start(File("example/frontend"))
        SyeAPI.setup(activity.application, SyeAPIConfig())
    }

    @After
    fun tearDown() {
        if (::player.isInitialized) player.teardown()
        frontend.stop()
    }

    private fun createPlayer(config: SyePlayerConfig) {
        player = SyeAPI.createPlayer(SyeSystem(SyeFrontend(frontend.url, "{}")), config, activity, object : IErrorListener {
            override fun onError(error: SyePlayerError, message: String) { errors.add(error) }
            override fun onErrorRetry(error: SyePlayerError, message: String, retryInMillis: Int) { errors.add(error) }
        })
    }

    /**
     * Adds the view to root with an explicit size, so that layout gives it that size, and returns
     * the view for chaining.
     */
    private fun <V : View> add(view: V, width: Int, height: Int): V = view.also { root.addView(it, width, height) }

    /** The "WxH" of the attached surfaces, as the engine asks the SDK for them. */
    private fun viewResolutions() = JSONObject(player.getStatistics()).getString("viewResolutions").split(",").filter { it.isNotEmpty() }.toSet()

    /** Lets time pass until [done] holds, for at most [millis]. */
    private fun runUntil(millis: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) Device.run(activity, 10) {}
    }

    @Test
    fun viewsAreHiddenOnPlayAndShownWithTheFirstFrameOfTheTrack() {
        createPlayer(SyePlayerConfig())
        val texture = add(TextureView(activity), 320, 180)
        val surface = add(SyeVideoSurfaceView(activity), 400, 225)
        val tracks = Collections.synchronizedList(ArrayList<String>())
        player.addListener(object : IVideoTrackListener {
            override fun onVideoTracks(videoTracks: List<ISyeVideoTrack>) { tracks.add("tracks ${videoTracks.map { it.trackId }}") }
            override fun onVideoTrackChange(from: ISyeVideoTrack?, to: ISyeVideoTrack) { tracks.add("${from?.trackId} -> ${to.trackId}") }
        })
        player.attach(texture)
        player.attach(surface)
        // Waits until both surfaces are registered, so play starts with them in place.
        runUntil(1000) { viewResolutions().size == 2 }
        player.playFromLive(SyePlayRequest("quiz", true))
        shadowOf(Looper.getMainLooper()).idle()
        // After a single idle of the main looper, play has already hidden both views with alpha 0.
        assertEquals(listOf(0f, 0f), listOf(texture.alpha, surface.alpha))

        runUntil(3000) { texture.alpha == 1f && surface.alpha == 1f }
        assertEquals(listOf(1f, 1f), listOf(texture.alpha, surface.alpha))
        // The track list comes first, then the choice of track 1.
        assertEquals(listOf("tracks [1]", "null -> 1"), tracks)
        assertEquals(listOf("1 640x360 H264"), player.getVideoTracks().map { "${it.trackId} ${it.width}x${it.height} ${it.codecName}" })
        assertEquals(1L, player.getCurrentVideoTrack()!!.trackId)
        assertEquals(emptyList<SyePlayerError>(), errors)
    }

    @Test
    fun eachKindOfViewGetsTheVideoUntilDetached() {
        createPlayer(SyePlayerConfig())
        val surface = add(SurfaceView(activity), 320, 180)
        val texture = add(TextureView(activity), 160, 90)
        val sye = add(SyeVideoSurfaceView(activity), 300, 300)
        val basic = add(BasicSyePlayerView(activity), 400, 225)
        // the app's own listener keeps hearing of the texture
        val textures = ArrayList<Int>()
        val appListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) { textures.add(width) }
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
        }
        // The app sets its own listener before attach, and the later assertSame checks that
        // attaching and detaching left it in place.
        texture.surfaceTextureListener = appListener
        player.attach(surface)
        player.attach(texture)
        player.attach(sye)
        player.attach(basic)
        player.playFromLive("quiz")
        // the Sye views take the shape of the stream's 640x360 once the video is decoded
        val all = setOf("320x180", "160x90", "300x168", "400x225")
        runUntil(3000) { viewResolutions() == all }
        // 300x300 becomes 300x168 because 300 wide at 640:360 gives 300*360/640=168.75, which is
        // cut to 168; the other views already have that shape.
        assertEquals(all, viewResolutions())
        // The app's listener heard of the texture once, at its width of 160.
        assertEquals(listOf(160), textures)

        player.detach(surface)
        player.detach(texture)
        player.detach(sye)
        player.detach(basic)
        // Detaching all four views empties the resolutions at once, without waiting.
        assertEquals(emptySet<String>(), viewResolutions())
        assertSame(appListener, texture.surfaceTextureListener)
        assertEquals(emptyList<SyePlayerError>(), errors)
    }

    @Test
    fun retroPathPlaysToo() {
        // In this test, a config with enabled off is what runs the Retro path, which the 64x64
        // size below confirms.
        createPlayer(SyePlayerConfigOptions().apply { enabled = false; verbose = false })
        player.attach(add(TextureView(activity), 320, 180))
        player.playFromLive("quiz")
        // The Retro decoder configures its codec at 64x64 (the main path at the track's 640x360), and
        // the stand-in decoder reports the size it was configured with; a TextureView only logs it.
        runUntil(3000) { sizes().isNotEmpty() }
        assertEquals(listOf("64x64"), sizes())
        assertEquals(emptyList<SyePlayerError>(), errors)
    }

    /**
     * Read once per test instance from the same folder the frontend serves.
     */
    private val quiz = JSONObject(File("example/frontend/channels/quiz.json").readText())
    /**
     * Keeps the text after the last ": " of each log line, which is the "WxH" size.
     */
    private val sizes = { ShadowLog.getLogsForTag("DisplaySurfaceRegistry").map { it.msg.substringAfterLast(": ") } }

    /** A frame of the quiz track, [i] frames of 40 ms after now. */
    private fun frame(i: Int, data: String, track: JSONObject = quiz.getJSONArray("videoTracks").getJSONObject(0)): VideoFrame {
        // The four buffers match the indices in the JSON: data 0, vps 1 (empty), and sps 2 and pps
        // 3 from the track. Only i 1 is marked IDR, and frame(3, …) is due 120 000 µs from now.
        return VideoFrame.fromJson(JSONObject().put("codec", 1).put("trackId", 1).put("isIDRFrame", i == 1)
            .put("localTimeMicros", SyeAPI.getSyncTimeMicros() + i * 40_000).put("presentationDelayMicros", 0).put("data", 0)
            .put("vps", 1).put("sps", 2).put("pps", 3).put("decodeOnly", false).put("displayImmediately", false).toString(),
            arrayOf(Base64.getDecoder().decode(data), ByteArray(0), Base64.getDecoder().decode(track.optString("sps")),
                Base64.getDecoder().decode(track.optString("pps"))))!!
    }

    /** The stream's first IDR frame and two P frames after it, from frame [first] on. */
    private fun quizFrames(first: Int) = listOf(1, 4, 4).mapIndexed { i, entry ->
        frame(first + i, quiz.getJSONArray("entries").getJSONObject(entry).getString("data"))
    }

    @Test
    fun retroDecoderRunsWithoutTracksAndPassesOnFramesWithoutData() {
        val actions = CopyOnWriteArrayList<String>()
        val events = HandlerThread("decoder events").apply { start() }
        // Records the action string of every message the decoder sends, handled on its own thread.
        val handler = Handler(events.looper) { actions.add(it.data.getString("action")!!) }
        val sink = object : RetroVideoManager.SizeChangeListener { override fun onSizeChanged(width: Int, height: Int) = Unit }
        // no tracks leave the size at 0x0, which the codec's height limits have no entry for
        val decoder = VideoDecoder(Surface(SurfaceTexture(false)), handler, emptyList(), sink, false)
        // The codec check passes with no tracks.
        assertTrue(decoder.checkTrackCodecs(emptyList()))
        // The decoder runs as a Runnable on its own thread until stop.
        val thread = Thread(decoder).apply { start() }
        // an empty frame comes first, then the stream's own frames
        decoder.submitSample(frame(0, "", JSONObject()))
        quizFrames(1).forEach(decoder::submitSample)
        runUntil(3000) { "VIDEO_PLAYBACK_STARTED" in actions }
        decoder.stop()
        // Stops the decoder, waits up to 3 s for its thread, and only then ends the event thread.
        thread.join(3000)
        events.quitSafely()
        assertTrue(actions.toString(), "VIDEO_PLAYBACK_STARTED" in actions)
        // No action that contains FAILED was sent.
        assertTrue(actions.none { it.contains("FAILED") })
    }

    @Test
    fun retroSurfaceAddedAfterAnUnsupportedTrackWaitsForASupportedOne() {
        val track = quiz.getJSONArray("videoTracks").getJSONObject(0)
        // Two tracks: the quiz track, and a copy of it as track 9 with codec 0.
        val tracks = VideoTrack.wrapAll(VideoTrackData.listFromJson(JSONArray().put(track)
            .put(JSONObject(track.toString()).put("trackId", 9).put("codec", 0)).toString()))
        val manager = RetroVideoManager()
        manager.setVideoTracks(tracks)
        manager.setVideoTrack(tracks[0])
        // Track 9 is the unsupported case. The surface added after it gets no codec configured
        // until track 0 is selected again and frames arrive.
        assertThrows(SyeException::class.java) { manager.setVideoTrack(tracks[1]) }
        val texture = add(TextureView(activity), 320, 180)
        Device.run(activity, 20) {}
        manager.addSurface(DisplaySurfaceRegistry.forView(texture), object : FrameCallback {
            override fun onResize(width: Int, height: Int) = Unit
            override fun onPresentationTime(timeMicros: Long) = Unit
        })
        assertEquals(emptyList<String>(), sizes())
        manager.setVideoTrack(tracks[0])
        quizFrames(1).forEach(manager::submitSample)
        runUntil(3000) { sizes().isNotEmpty() }
        manager.stop()
        // Once track 0 is set and frames come in, the codec is configured at 64x64.
        assertEquals(listOf("64x64"), sizes())
    }

    @Test
    fun samplesTooLargeForTheDecodersBuffersLeaveTheBuffersToTheNextOnes() {
        // the quiz stream with twelve samples ahead of its first frame that no input buffer holds
        val folder = Files.createTempDirectory("frontend").toFile()
        File("example/frontend").copyRecursively(folder)
        val big = Base64.getEncoder().encodeToString(ByteArray(100_000))
        val entries = JSONArray()
        repeat(12) { entries.put(JSONObject().put("at", 0).put("type", "video").put("trackId", 1).put("data", big)) }
        (0 until quiz.getJSONArray("entries").length()).forEach { entries.put(quiz.getJSONArray("entries").get(it)) }
        File(folder, "channels/quiz.json").writeText(JSONObject(quiz.toString()).put("entries", entries).toString())
        frontend.stop()
        // The frontend is restarted on the copy before the player is created, so the player sees
        // the changed channel.
        frontend = FrontendServer.start(folder)
        createPlayer(SyePlayerConfig())
        val texture = add(TextureView(activity), 320, 180)
        player.attach(texture)
        runUntil(1000) { viewResolutions().size == 1 }
        player.playFromLive(SyePlayRequest("quiz", true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0f, texture.alpha)
        runUntil(3000) { texture.alpha == 1f }
        // runUntil does not throw on a timeout, so the folder is deleted before the final
        // assertion whether or not the view was shown.
        folder.deleteRecursively()
        assertEquals(1f, texture.alpha)
    }
}
