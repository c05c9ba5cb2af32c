package com.valvovik.sye.syeClient.video

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Looper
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
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError
import com.valvovik.sye.syeClient.internal.SyePlayerConfigOptions
import com.valvovik.sye.syeClient.playerListeners.IErrorListener
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener
import com.valvovik.sye.syeClient.view.BasicSyePlayerView
import com.valvovik.sye.syeClient.view.SyeVideoSurfaceView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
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
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class VideoPlaybackTest {
    private lateinit var activity: Activity
    private lateinit var root: FrameLayout
    private lateinit var frontend: FrontendServer
    private lateinit var player: ISyePlayer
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
        player.teardown()
        frontend.stop()
    }

    private fun createPlayer(config: SyePlayerConfig) {
        player = SyeAPI.createPlayer(SyeSystem(SyeFrontend(frontend.url, "{}")), config, activity, object : IErrorListener {
            override fun onError(error: SyePlayerError, message: String) { errors.add(error) }
            override fun onErrorRetry(error: SyePlayerError, message: String, retryInMillis: Int) { errors.add(error) }
        })
    }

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
        runUntil(1000) { viewResolutions().size == 2 }
        player.playFromLive(SyePlayRequest("quiz", true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0f, 0f), listOf(texture.alpha, surface.alpha))

        runUntil(3000) { texture.alpha == 1f && surface.alpha == 1f }
        assertEquals(listOf(1f, 1f), listOf(texture.alpha, surface.alpha))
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
        texture.surfaceTextureListener = appListener
        player.attach(surface)
        player.attach(texture)
        player.attach(sye)
        player.attach(basic)
        player.playFromLive("quiz")
        // the Sye views take the shape of the stream's 640x360 once the video is decoded
        val all = setOf("320x180", "160x90", "300x168", "400x225")
        runUntil(3000) { viewResolutions() == all }
        assertEquals(all, viewResolutions())
        assertEquals(listOf(160), textures)

        player.detach(surface)
        player.detach(texture)
        player.detach(sye)
        player.detach(basic)
        assertEquals(emptySet<String>(), viewResolutions())
        assertSame(appListener, texture.surfaceTextureListener)
        assertEquals(emptyList<SyePlayerError>(), errors)
    }

    @Test
    fun retroPathPlaysToo() {
        createPlayer(SyePlayerConfigOptions().apply { enabled = false; verbose = false })
        player.attach(add(TextureView(activity), 320, 180))
        player.playFromLive("quiz")
        // The Retro decoder configures its codec at 64x64 (the main path at the track's 640x360), and
        // the stand-in decoder reports the size it was configured with; a TextureView only logs it.
        val sizes = { ShadowLog.getLogsForTag("DisplaySurfaceRegistry").map { it.msg.substringAfterLast(": ") } }
        runUntil(3000) { sizes().isNotEmpty() }
        assertEquals(listOf("64x64"), sizes())
        assertEquals(emptyList<SyePlayerError>(), errors)
    }
}
