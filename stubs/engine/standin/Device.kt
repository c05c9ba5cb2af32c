// Stand-in for the phone the game and the SDK run on. Robolectric is the device; this adds what a
// phone has and Robolectric lacks: an AVC and an AAC decoder, an ANDROID_ID, a SurfaceTexture for
// each TextureView and a Surface for each SurfaceView on screen (as the compositor gives them; the
// SurfaceView's is kept by ShadowDeviceSurfaceView, registered in robolectric.properties, as
// Robolectric's holder has none), and time that passes: run() lets the main looper and the alarm
// clock go on in step with the real clock.
package standin

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.provider.Settings
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
import java.nio.ByteBuffer
import java.time.Duration

object Device {
    private const val STEP_MILLIS = 10L
    private const val BUFFER_SIZE = 64 * 1024

    /** Decoders and ANDROID_ID. */
    @JvmStatic
    fun setUp(context: Context, androidId: String) {
        // A player left over from an earlier test may have had MediaCodecList cache an empty list.
        ShadowMediaCodecList.reset()
        val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16).apply {
            setInteger(MediaFormat.KEY_MAX_WIDTH, 4096)
            setInteger(MediaFormat.KEY_MAX_HEIGHT, 2304)
        }
        addDecoder("c2.standin.avc.decoder", avc, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel52,
            intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
        val aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 8)
        addDecoder("c2.standin.aac.decoder", aac, CodecProfileLevel.AACObjectLC, 0, null)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, androidId)
    }

    /** A decoder that passes its input through as output. */
    private fun addDecoder(name: String, format: MediaFormat, profile: Int, level: Int, colorFormats: IntArray?) {
        val profileLevel = CodecProfileLevel().also {
            it.profile = profile
            it.level = level
        }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            .setProfileLevels(arrayOf(profileLevel)).apply { colorFormats?.let { setColorFormats(it) } }.build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input: ByteBuffer, output: ByteBuffer ->
            while (input.hasRemaining() && output.hasRemaining()) output.put(input.get())
        })
    }

    /** Lets [millis] pass, firing the alarms that fall due and calling [each] after every step of the main looper. */
    @JvmStatic
    fun run(activity: Activity, millis: Long, each: Runnable) {
        val end = System.nanoTime() + millis * 1_000_000
        while (System.nanoTime() < end) {
            Thread.sleep(STEP_MILLIS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS))
            giveSurfaces(activity.window.decorView)
            val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
            alarms.scheduledAlarms.filter { it.triggerAtTime <= System.currentTimeMillis() }.forEach(alarms::fireAlarm)
            each.run()
        }
    }

    /** Hands each TextureView and SurfaceView without one its surface and tells its listener or callbacks. */
    private fun giveSurfaces(view: View) {
        if (view is ViewGroup) (0 until view.childCount).forEach { giveSurfaces(view.getChildAt(it)) }
        val holder = (view as? SurfaceView)?.holder as? ShadowDeviceSurfaceView.Holder
        if (holder != null && holder.given == null && view.isAttachedToWindow) {
            holder.given = Surface(SurfaceTexture(false))
            holder.callbacks.toList().forEach {
                it.surfaceCreated(holder)
                it.surfaceChanged(holder, PixelFormat.OPAQUE, view.width, view.height)
            }
        }
        if (view !is TextureView || view.isAvailable || !view.isAttachedToWindow) return
        val texture = SurfaceTexture(false)
        view.setSurfaceTexture(texture)
        val width = view.width.takeIf { it > 0 } ?: view.layoutParams.width
        val height = view.height.takeIf { it > 0 } ?: view.layoutParams.height
        view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, width, height)
    }
}

/** A SurfaceView whose holder keeps the Surface the device gives it. */
@Implements(SurfaceView::class)
class ShadowDeviceSurfaceView : ShadowSurfaceView() {
    private val deviceHolder = Holder()

    @Implementation
    override fun getHolder(): SurfaceHolder = deviceHolder

    class Holder : FakeSurfaceHolder() {
        @Volatile
        var given: Surface? = null

        override fun getSurface() = given
    }
}
