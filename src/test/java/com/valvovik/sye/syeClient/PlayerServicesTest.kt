/*
 * Robolectric tests that drive a SyePlayerImpl against a FrontendServer serving example/frontend,
 * covering timeshift, DRM, diagnostics, egress info, synchronisation and settings. setUp builds
 * the activity, the device, the server, SyeAPI and a player whose error listener collects into
 * errors. Each test adds listeners, starts playing, lets the device run through runUntil until the
 * callbacks arrive, then checks their values and the JSON from getStatistics. tearDown fails any
 * test during which the player reported an error.
 */
package com.valvovik.sye.syeClient

import android.app.Activity
import com.valvovik.sye.syeClient.drm.SyeDRMKey
import com.valvovik.sye.syeClient.drm.SyeDRMKeyIdentifier
import com.valvovik.sye.syeClient.generated.enums.PlaybackType
import com.valvovik.sye.syeClient.generated.enums.SearchPredicate
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError
import com.valvovik.sye.syeClient.playerListeners.IDRMKeysListener
import com.valvovik.sye.syeClient.playerListeners.IDiagnosticsListener
import com.valvovik.sye.syeClient.playerListeners.IEgressInfoListener
import com.valvovik.sye.syeClient.playerListeners.IErrorListener
import com.valvovik.sye.syeClient.playerListeners.ITimelineListener
import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.Device
import standin.FrontendServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/** Timeshift, DRM and diagnostics, statistics, egress info, synchronisation and settings. */
@RunWith(RobolectricTestRunner::class)
class PlayerServicesTest {
    private lateinit var activity: Activity
    private lateinit var frontend: FrontendServer
    private lateinit var player: SyePlayerImpl
    /**
     * Listener callbacks can add to this list while the test thread reads it.
     */
    private val errors = CopyOnWriteArrayList<SyePlayerError>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Device.setUp(activity, "services-test")
        frontend = FrontendServer.start(File("example/frontend"))
        SyeAPI.setup(activity.applicationContext, SyeAPIConfig())
        // Both final errors and retried ones are recorded, so a retry alone also fails the test.
        player = SyeAPI.createPlayer(SyeSystem(SyeFrontend(frontend.url, "{}")), SyePlayerConfig(), activity, object : IErrorListener {
            override fun onError(error: SyePlayerError, message: String) {
                errors.add(error)
            }

            override fun onErrorRetry(error: SyePlayerError, message: String, retryInMillis: Int) {
                errors.add(error)
            }
        }) as SyePlayerImpl
    }

    @After
    fun tearDown() {
        player.teardown()
        frontend.stop()
        // The assertion comes last so that teardown and server stop run even when errors were
        // reported.
        assertEquals(emptyList<SyePlayerError>(), errors)
    }

    /** Lets the device run until [done] holds, for at most 2 s. */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 2000
        // Each pass checks the condition before stepping the device, so an already true condition
        // costs no extra step.
        while (!done() && System.currentTimeMillis() < end) Device.run(activity, 10) {}
        assertTrue("timed out", done())
    }

    @Test
    fun timelineReachesTheListenerAndCachedThumbnailsDecode() {
        val timeline = CopyOnWriteArrayList<ISyeTimelineInfo>()
        player.addListener(object : ITimelineListener {
            override fun onTimelineUpdate(timelineInfo: ISyeTimelineInfo) {
                timeline.add(timelineInfo)
            }
        })
        // Plays 60 s behind live, so the first update must show the same gap.
        player.playWithOffset("quiz", -60_000)
        runUntil { timeline.isNotEmpty() }
        val first = timeline[0]
        assertEquals(PlaybackType.Offset, first.playbackType)
        // The gap between current and live position equals the offset exactly, -60 000 ms.
        assertEquals(-60_000L, first.currentPosUtcMillis - first.livePosUtcMillis)
        // The live position follows the wall clock to within the same 2 s used by runUntil.
        assertTrue(abs(first.livePosUtcMillis - System.currentTimeMillis()) < 2000)

        // The stream's thumbnails are 100 ms (2x1 PNG) and 1000 ms (1x2 PNG) after the play's start.
        val start = first.currentPosUtcMillis
        // The interval start - 500 .. start + 500 holds the 100 ms thumbnail but not the 1000 ms
        // one, so the lookup at start + 1000 still finds nothing.
        player.cacheThumbnailsForInterval(start - 500, start + 500)
        assertNull(player.getThumbnail(start + 1000, 300, SearchPredicate.Closest))
        val early = player.getThumbnail(start + 100, 300, SearchPredicate.Closest)!!
        // Caching 70 s back from live reaches the play start, which is 60 s back, so the 1000 ms
        // thumbnail is cached too.
        player.cacheThumbnailsFromLive(70_000)
        // Searching backward from start + 1200 finds the 1000 ms thumbnail; 1000 - 100 gives the
        // asserted 900.
        val late = player.getThumbnail(start + 1200, 300, SearchPredicate.Backward)!!
        assertEquals(900L, late.serverUtcTimeMillis - early.serverUtcTimeMillis)
        assertEquals("image/png", late.mimeType)
        val sizes = listOf(early, late).map { it.getBitmap()!!.let { bitmap -> bitmap.width to bitmap.height } }
        assertEquals(listOf(2 to 1, 1 to 2), sizes)
    }

    @Test
    fun keyRequestsReachTheListenerAndAddedKeysTheEngine() {
        val requested = CopyOnWriteArrayList<String>()
        player.addListener(object : IDRMKeysListener {
            override fun onRequestDecryptionKeys(keyIds: List<SyeDRMKeyIdentifier>) {
                // Only the key id strings are kept, in the order they were requested.
                keyIds.mapTo(requested) { it.keyId }
            }
        })
        player.playFromLive("quiz")
        runUntil { requested.isNotEmpty() }
        assertEquals(listOf("6b69642d7175697a"), requested)
        // Every requested id gets a key; the statistics then list those ids, which shows they
        // reached the engine.
        player.addDecryptionKeys(requested.map { SyeDRMKey(it, "00112233445566778899aabbccddeeff") })
        assertEquals("[\"6b69642d7175697a\"]", JSONObject(player.getStatistics()).getJSONArray("decryptionKeyIds").toString())
    }

    @Test
    fun diagnosticsStatisticsEgressInfoSynchronizeAndSettingsReachTheEngine() {
        val diagnostics = CopyOnWriteArrayList<String>()
        val egress = CopyOnWriteArrayList<String>()
        // A var captured by the callback, holding the reported offset and the thread it arrived
        // on.
        var synced: Pair<Long, Thread>? = null
        player.addListener(object : IDiagnosticsListener {
            override fun onDiagnosticsData(data: SyeDiagnosticData) {
                diagnostics.add(data.data)
            }
        })
        player.addListener(object : IEgressInfoListener {
            override fun onEgressContact(timeToResponseMillis: Int) {
                egress.add("contact")
            }

            override fun onEgressAllocated(allocationTimeMillis: Int) {
                egress.add("allocated")
            }

            override fun onTimeToFirstFrame(egressTTFFMillis: Int, totalTTFFMillis: Int) {
                egress.add("first frame")
            }
        })
        // With a -5000 ms offset, synchronize is expected to report -5000.
        player.playWithOffset("quiz", -5000)
        player.startDiagnosticReporting()
        assertTrue(player.isDiagnosticReportingStarted())
        player.synchronize(object : ISyePlayerSynchronizationCallback {
            override fun onOffset(offset: Long) {
                synced = offset to Thread.currentThread()
            }
        })
        // The test waits for all three egress events, at least one diagnostics report and the
        // synchronize result together.
        runUntil { egress.size == 3 && diagnostics.isNotEmpty() && synced != null }
        assertEquals(listOf("contact", "allocated", "first frame"), egress)
        assertEquals("quiz", JSONObject(diagnostics[0]).getString("channelId"))
        // The synchronize callback must run on the thread of the player's callbackHandler looper,
        // not on a worker.
        assertEquals(-5000L to player.callbackHandler.looper.thread, synced)

        player.stopDiagnosticReporting()
        assertFalse(player.isDiagnosticReportingStarted())
        // The settings are applied while playing; the statistics below show state, filter and
        // frontend list taking effect.
        player.setPreferredBitrateFiltering(500_000, 1_000_000)
        player.updateSyeSystem(SyeSystem(SyeFrontend("${frontend.url}/backup", "{}")))
        val statistics = JSONObject(player.getStatistics())
        assertEquals("Playing", statistics.getString("state"))
        assertEquals("[500000,1000000]", statistics.getJSONArray("bitrateFilter").toString())
        // updateSyeSystem replaces the frontends rather than adding to them: only the backup URL
        // is left.
        assertEquals(listOf("${frontend.url}/backup"), statistics.getJSONArray("frontends").let { f -> List(f.length()) { f.getString(it) } })
    }
}
