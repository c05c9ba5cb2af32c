/*
 * Robolectric tests, with native graphics, of closed captions from the example frontend's "quiz"
 * channel, drawn by a SyeClosedCaptionView that setUp attaches to a player. drawn() runs the
 * view's draw into a recording Canvas and turns each rect and text call into a string with
 * coordinates, hex colour and paint settings, so assertions compare exact layouts. The tests cover
 * a CEA-608 row and its timing, a CEA-708 window with a pen for each token, listener and selection
 * round trips, and the JSON form of the DTVCC settings. They also check the font widths handed to
 * the engine through ShadowNativeSyeAPI, and ClosedCaptionManager driven directly against the same
 * view.
 */
package com.valvovik.sye.syeClient.closedCaptions

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.view.View
import com.valvovik.sye.syeClient.ISyePlayer
import com.valvovik.sye.syeClient.SyeAPI
import com.valvovik.sye.syeClient.SyeAPIConfig
import com.valvovik.sye.syeClient.SyeFrontend
import com.valvovik.sye.syeClient.SyePlayerConfig
import com.valvovik.sye.syeClient.SyeSystem
import com.valvovik.sye.syeClient.closedCaptions.dtvcc.FontTypefaces
import com.valvovik.sye.syeClient.closedCaptions.ntsc.Caption608Object
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError
import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex
import com.valvovik.sye.syeClient.generated.enums.cEA708.AspectRatio
import com.valvovik.sye.syeClient.generated.enums.cEA708.EdgeStyle
import com.valvovik.sye.syeClient.generated.enums.cEA708.FontStyle
import com.valvovik.sye.syeClient.generated.enums.cEA708.Opacity
import com.valvovik.sye.syeClient.generated.enums.cEA708.PenSize
import com.valvovik.sye.syeClient.generated.enums.cEA708.SafeTitleArea
import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex
import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage
import com.valvovik.sye.syeClient.playerListeners.IClosedCaptionListener
import com.valvovik.sye.syeClient.playerListeners.IDTVClosedCaptionListener
import com.valvovik.sye.syeClient.playerListeners.IErrorListener
import com.valvovik.sye.syeClient.playerListeners.INotificationListener
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.Device
import standin.FrontendServer
import standin.ShadowNativeSyeAPI
import java.io.File
import java.util.Locale

/**
 * Captions of the sample frontend's quiz channel drawn in a SyeClosedCaptionView attached to a player.
 * Native graphics, so text is measured with real fonts and the nine font styles differ in glyph width.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClosedCaptionTest {
    private lateinit var activity: Activity
    private lateinit var frontend: FrontendServer
    private lateinit var player: ISyePlayer
    private lateinit var view: SyeClosedCaptionView
    /**
     * The nine typefaces in font style order. indexOf on a paint's typeface gives the number
     * printed as fontN, and -1 for any other typeface.
     */
    private val fonts = FontTypefaces.run { listOf(fontStyle0, fontStyle1, fontStyle2, fontStyle3, fontStyle4, fontStyle5, fontStyle6, fontStyle7, fontStyle8) }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Device.setUp(activity, "cc-test")
        frontend = FrontendServer.start(File("example/frontend"))
        SyeAPI.setup(activity.application, SyeAPIConfig())
        // Errors are ignored here, because these tests check only drawing and state.
        player = SyeAPI.createPlayer(SyeSystem(SyeFrontend(frontend.url, "{}")), SyePlayerConfig(), activity, object : IErrorListener {
            override fun onError(error: SyePlayerError, message: String) = Unit
            override fun onErrorRetry(error: SyePlayerError, message: String, retryMillis: Int) = Unit
        })
        // The view has the sample video's size and is its own video view, so 708 services laid out for 640x360 are drawn.
        view = SyeClosedCaptionView(activity).apply { layout(0, 0, 640, 360); setVideoClientView(this) }
        player.attach(view)
    }

    @After
    fun tearDown() {
        player.teardown()
        frontend.stop()
    }

    /** What the view draws now: each rect and text with its paint. */
    private fun drawn(): List<String> {
        val calls = ArrayList<String>()
        // Only drawRect and drawText are overridden; every other Canvas call goes to the base
        // Canvas and is not recorded.
        view.draw(object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                // Locale.ROOT keeps a dot as the decimal point whatever the default locale, and
                // %08x prints the colour as ARGB, e.g. 800000ff for half-alpha blue.
                calls += String.format(Locale.ROOT, "rect %.1f,%.1f,%.1f,%.1f %08x", left, top, right, bottom, paint.color)
            }

            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                // A text call keeps only its x, rounded, together with the colour, font index,
                // size, skew, underline flag and paint style (FILL or STROKE).
                calls += String.format(Locale.ROOT, "%s %.0f %08x font%d %.1f skew%.2f underline %b %s", text, x, paint.color,
                    fonts.indexOf(paint.typeface), paint.textSize, paint.textSkewX, paint.isUnderlineText, paint.style)
            }
        })
        return calls
    }

    private fun runUntil(millis: Long, done: () -> Boolean) {
        // The deadline is taken from nanoTime, with millis converted by 1_000_000; the polling
        // works like runUntil in the other test classes.
        val end = System.nanoTime() + millis * 1_000_000
        while (!done() && System.nanoTime() < end) Device.run(activity, 10) {}
    }

    @Test
    fun cea608RowIsDrawnOnTheGridAtItsDisplayTimeAndAnEmptyCaptionClearsIt() {
        var messageMicros = 0L
        player.addListener(object : INotificationListener {
            override fun onNotificationMessage(message: ISyeNotificationMessage) {
                // Keeps the presentation time of notification message 1, which the timing check is
                // measured against.
                if (message.messageId == 1L) messageMicros = message.presentationTimeMicros
            }
        })
        player.playFromLive("quiz")
        runUntil(2000) { drawn().isNotEmpty() }
        // The row is at 100 ms in the stream, message 1 at 200 ms: it is due 100 ms before the message's time.
        val late = SyeAPI.getSyncTimeMicros() - (messageMicros - 100_000)
        // late is the sync clock now minus the row's due time. For example, a message at 5 200 000
        // µs makes the row due at 5 100 000, and a draw seen at 5 180 000 gives 80 000, which lies
        // inside 0..250 000.
        assertTrue("shown $late us after its time", late in 0..250_000)
        // Row 14, columns 4 until 9 of the 32x15 grid in the middle 80% of 640x360: yellow italic text
        // (not underlined) over semi-transparent blue.
        assertEquals(listOf("rect 128.0,304.8,208.0,324.0 800000ff", "HELLO 128 ffffff00 font0 15.4 skew-0.25 underline false FILL"), drawn())
        // The next caption is empty, so the view draws nothing once it is due.
        runUntil(1000) { drawn().isEmpty() }
        assertEquals(emptyList<String>(), drawn())
    }

    @Test
    fun cea708WindowIsDrawnWithItsFillAndEachTokensPen() {
        // DTVCC is selected before play, so the 708 service is drawn instead of the 608 channel.
        player.setSelectedCCType(CCType.DTVCC)
        player.playFromLive("quiz")
        runUntil(2000) { drawn().isNotEmpty() }
        // Recorded order: first the window fill from 64,252 to 576,324, then each token's
        // background rect followed by its text. Hello is drawn stroked and then filled at x 64;
        // world is filled twice, first at x 100 and then at x 96, with different colours.
        assertEquals(listOf(
            "rect 64.0,252.0,576.0,324.0 800000ff",
            "rect 64.0,252.0,144.0,288.0 ff000000",
            "Hello 64 ff000000 font2 30.0 skew-0.25 underline false STROKE",
            "Hello 64 ffffff00 font2 30.0 skew-0.25 underline false FILL",
            "rect 96.0,288.0,176.0,324.0 000000ff",
            "world 100 80ff0000 font4 30.0 skew0.00 underline true FILL",
            "world 96 80ffffff font4 30.0 skew0.00 underline true FILL"), drawn())
    }

    @Test
    fun availableCaptionsReachTheListenersAndSelectionsAndEnablingComeBack() {
        val available = ArrayList<Any>()
        player.addListener(object : IClosedCaptionListener {
            override fun onAvailableClosedCaptionChannels(channels: List<ChannelIndex>) { available.addAll(channels) }
        })
        player.addListener(object : IDTVClosedCaptionListener {
            override fun onAvailableDTVClosedCaptionServices(services: List<ServiceIndex>) { available.addAll(services) }
        })
        player.playFromLive("quiz")
        // Waits for one 608 channel and one 708 service. Both listeners append to the same list,
        // so the assertion also checks the order across them.
        runUntil(1000) { available.size == 2 }
        assertEquals(listOf(ChannelIndex.CC1, ServiceIndex.PrimaryLanguage), available)

        // The selected channel and service are not among those reported as available, and each
        // selection is read straight back from the player.
        player.selectClosedCaptionsChannel(ChannelIndex.CC3)
        player.selectClosedCaptionsService(ServiceIndex.Service4)
        player.setSelectedCCType(CCType.DTVCC)
        assertEquals(ChannelIndex.CC3, player.getSelectedClosedCaptionsChannel())
        assertEquals(ServiceIndex.Service4, player.getSelectedClosedCaptionsService())
        assertEquals(CCType.DTVCC, player.getSelectedCCType())

        player.setClosedCaptionsEnabled(false)
        assertFalse(player.isClosedCaptionsEnabled())
        // Disabling captions sets the attached view to INVISIBLE, not GONE, and enabling them sets
        // it back to VISIBLE.
        assertEquals(View.INVISIBLE, view.visibility)
        player.setClosedCaptionsEnabled(true)
        assertTrue(player.isClosedCaptionsEnabled())
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun dtvccSettingsReachTheEngineAndComeBackWithEveryOverride() {
        // Every override is set once with a different value, so the JSON shows that each setter
        // maps to its own key.
        player.setDTVCCSettings(SyeDTVCCSettings().apply {
            setWindowFillColor(1)
            setWindowOpacity(Opacity.Flash)
            setTextBackgroundColor(2)
            setTextBackgroundOpacity(Opacity.Translucent)
            setTextColor(3)
            setTextOpacity(Opacity.Transparent)
            setTextEdgeColor(4)
            setTextEdgeStyle(EdgeStyle.Uniform)
            setFontStyle(FontStyle.Casual)
            setPenSize(PenSize.Large)
            setSafeTitleArea(SafeTitleArea.Percent_90)
            setAspectRatio(AspectRatio.Aspect_16_9)
        })
        // Enum settings come back as numbers, e.g. Opacity.Flash as 1 and PenSize.Large as 2. The
        // comparison is of whole strings, so key order counts too.
        assertEquals("{\"windowFillColor\":1,\"windowOpacity\":1,\"textBackgroundColor\":2,\"textBackgroundOpacity\":2," +
            "\"textColor\":3,\"textOpacity\":3,\"textEdgeColor\":4,\"textEdgeStyle\":3,\"fontStyle\":5,\"penSize\":2," +
            "\"safeTitleArea\":1,\"aspectRatio\":0}", player.getDTVCCSettings().toJson())
    }

    @Test
    fun setupHandsTheGlyphWidthsOfTheNineFontStylesToTheEngine() {
        val paint = TextPaint().apply {
            isAntiAlias = true
            isSubpixelText = true
            textSize = 64f
        }
        val widths = fonts.map {
            paint.typeface = it
            // Measures 32 "m" glyphs at 64 px with anti-alias and subpixel text, divides by
            // 1.3333334 as given, then by 32 glyphs and by the 64 px size, giving one width per
            // style relative to the text size.
            paint.measureText("m".repeat(32)) / 1.3333334f / 32f / 64f
        }
        // ShadowNativeSyeAPI.device holds what setup handed to the engine; the nine widths are
        // expected under buildTag, joined by commas.
        assertEquals(widths.joinToString(","), ShadowNativeSyeAPI.device["buildTag"])
    }

    @Test
    fun managerDiscardsCaptionsBeforeStartDropsDueOnesWhileHiddenUnlessClearingAndStopClears() {
        // A manager on its own, with the shared view as its renderer and no player involved.
        val manager = ClosedCaptionManager()
        manager.addRenderer(view)
        fun enqueue(text: String?) {
            // A caption holds one row-0 token, or no rows when text is null; it is due at the
            // current sync time and gets 50 ms of Device time to be drawn.
            val row = text?.let { """{"rowNumber":0,"tokens":[{"pos":0,"end":1,"rowSubString":"$it","textColor":"White","bgColor":"Black","textAttributes":0,"bgAttribute":0}]}""" }
            manager.enqueue(Caption608Object("""{"channel":0,"localDisplayTime":${SyeAPI.getSyncTimeMicros()},"rows":[${row ?: ""}]}"""))
            Device.run(activity, 50) {}
        }
        // Keeps only the first word of each text call and drops the background rects.
        fun shown() = drawn().filter { !it.startsWith("rect") }.map { it.substringBefore(' ') }

        enqueue("A")
        manager.start()
        Device.run(activity, 50) {}
        // Caption A, enqueued before start, is discarded and is not shown once the manager starts.
        assertEquals(listOf<String>(), shown())
        enqueue("B")
        assertEquals(listOf("B"), shown())

        manager.setViewsVisible(false)
        assertEquals(View.INVISIBLE, view.visibility)
        enqueue("C")
        // While hidden, a due caption with text is dropped, and B is still what the view draws.
        assertEquals(listOf("B"), shown())
        enqueue(null)
        // An empty caption still clears the view while it is hidden, so nothing stale shows when
        // it becomes visible again.
        assertEquals(listOf<String>(), shown())
        manager.setViewsVisible(true)
        Device.run(activity, 50) {}
        assertEquals(listOf<String>(), shown())

        enqueue("D")
        assertEquals(listOf("D"), shown())
        manager.stop()
        Device.run(activity, 50) {}
        // stop clears what the view draws.
        assertEquals(listOf<String>(), shown())
    }
}
