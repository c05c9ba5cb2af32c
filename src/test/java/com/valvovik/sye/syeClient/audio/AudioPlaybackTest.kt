/*
 * Robolectric tests of the SDK's audio path. Each player test starts FrontendServer on the example
 * frontend folder, builds a player for the live channel "radio" and lets Device run the activity
 * until a condition holds. A ShadowAudioTrack listener, registered in setUp and removed in
 * tearDown, captures every write to a Robolectric AudioTrack, so tests can check channel counts,
 * bytes and which AudioTrack objects were used. Listener callbacks are kept in arrival order as
 * strings in events, and reported errors collect in errors. The last tests drive SyeAudioManager
 * and SyeAudioDecoder directly, without a player, and step the decoder's jobs by hand.
 */
package com.valvovik.sye.syeClient.audio

import android.app.Activity
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaFormat
import com.valvovik.sye.syeClient.ISyePlayer
import com.valvovik.sye.syeClient.SyeAPI
import com.valvovik.sye.syeClient.SyeAPIConfig
import com.valvovik.sye.syeClient.SyeFrontend
import com.valvovik.sye.syeClient.SyePlayerConfig
import com.valvovik.sye.syeClient.SyeSystem
import com.valvovik.sye.syeClient.generated.AudioTrack as AudioTrackData
import com.valvovik.sye.syeClient.generated.AudioFrame as AudioSample
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.playerListeners.IAudioLanguagesListener
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener
import com.valvovik.sye.syeClient.playerListeners.IErrorListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers
import standin.Device
import standin.FrontendServer
import java.io.File
import java.util.Base64
import java.util.Collections

/** Plays the sample frontend's audio-only channel "radio": en 2 channels, sv 2 channels, en 8 channels. */
@RunWith(RobolectricTestRunner::class)
class AudioPlaybackTest {
    private lateinit var activity: Activity
    private lateinit var frontend: FrontendServer
    private lateinit var player: ISyePlayer
    /**
     * The error listener in play() fills this list, and most tests end by asserting it is empty.
     */
    private val errors = Collections.synchronizedList(ArrayList<SyePlayerError>())
    /**
     * Each listener callback is stored as one string, e.g. "tracks [2, 3, 4]", "languages [en,
     * sv]" or "null -> 2" for the change from no track to track 2. Assertions compare whole lists
     * or the last entry, so the order in which entries are appended matters.
     */
    private val events = Collections.synchronizedList(ArrayList<String>())
    /** Each write to an AudioTrack: the track, its channel count and the bytes. */
    private val written = Collections.synchronizedList(ArrayList<Triple<AudioTrack, Int, ByteArray>>())
    /**
     * The channel count comes from the format of each write, which lets a test tell writes to a
     * 2-channel track from writes to an 8-channel one.
     */
    private val writes = ShadowAudioTrack.OnAudioDataWrittenListener { track, bytes, format -> written.add(Triple(track, format.channelCount, bytes)) }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The activity is built first because Device.setUp, SyeAPI.setup and later the player all
        // take it; the frontend served from example/frontend supplies the "radio" channel.
        Device.setUp(activity, "audio-test")
        frontend = FrontendServer.start(File("example/frontend"))
        SyeAPI.setup(activity.application, SyeAPIConfig())
        ShadowAudioTrack.addAudioDataListener(writes)
    }

    @After
    fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(writes)
        // Only play() creates the player, so the tests that drive SyeAudioManager or
        // SyeAudioDecoder directly never initialize it, and the isInitialized check skips teardown
        // for them.
        if (::player.isInitialized) player.teardown()
        frontend.stop()
    }

    private fun play() {
        // Both onError and onErrorRetry add to errors, so an error that is retried still counts
        // against a test that expects none.
        player = SyeAPI.createPlayer(SyeSystem(SyeFrontend(frontend.url, "{}")), SyePlayerConfig(), activity, object : IErrorListener {
            override fun onError(error: SyePlayerError, message: String) { errors.add(error) }
            override fun onErrorRetry(error: SyePlayerError, message: String, retryInMillis: Int) { errors.add(error) }
        })
        player.addListener(object : IAudioTrackListener {
            // A null from is printed as "null", so the first track choice reads "null -> 2".
            override fun onAudioTracks(audioTracks: List<ISyeAudioTrack>) { events.add("tracks ${audioTracks.map { it.trackId }}") }
            override fun onAudioTrackChange(from: ISyeAudioTrack?, to: ISyeAudioTrack) { events.add("${from?.trackId} -> ${to.trackId}") }
        })
        player.addListener(object : IAudioLanguagesListener {
            override fun onAvailableAudioLanguages(audioLanguages: List<String>) { events.add("languages $audioLanguages") }
        })
        // The listeners are added before playFromLive, so the first track list, the language list
        // and the first choice are among the recorded events.
        player.playFromLive("radio")
    }

    /** Lets time pass until [done] holds, for at most [millis]. */
    private fun runUntil(millis: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        // Polls in 10 ms steps of Device.run. The loop ends when done holds or the wall-clock
        // deadline passes, and a timeout does not fail here, so the caller's assertions report the
        // state that was reached.
        while (!done() && System.currentTimeMillis() < end) Device.run(activity, 10) {}
    }

    @Test
    fun samplesAreDecodedAndWrittenToAnAudioTrackAtThePlayersVolume() {
        play()
        runUntil(2000) { written.isNotEmpty() }
        // Tracks 2 and 4 are en and track 3 is sv, so the language list holds each language once;
        // track 2, the 2-channel en track, is chosen first.
        assertEquals(listOf("tracks [2, 3, 4]", "languages [en, sv]", "null -> 2"), events)
        assertEquals(listOf(2L, 3L, 4L), player.getAudioTracks().map { it.trackId })
        assertEquals("en 128000 2 AAC", player.getCurrentAudioTrack()!!.run { "$language $bitrate $numChannels $codecName" })
        val (track, channels, bytes) = written[0]
        assertEquals(2, channels)
        assertEquals("//FMgAIf/CEASZACGQAjgA==", Base64.getEncoder().encodeToString(bytes))

        player.setAudioVolume(0.25f)
        assertEquals(0.25f, player.getAudioVolume())
        // mLeftVolume is a private field of the platform AudioTrack, read by reflection, so this
        // checks that the volume reached the track itself and not only the player's getter.
        assertEquals(0.25f, ReflectionHelpers.getField<Float>(track, "mLeftVolume"))
        assertEquals(emptyList<SyePlayerError>(), errors)
    }

    @Test
    fun selectingALanguageChangesTheTrackThatIsPlayed() {
        play()
        runUntil(2000) { written.isNotEmpty() }
        assertEquals(listOf("en", "sv"), player.getAvailableAudioLanguages())
        player.selectAudioLanguage("sv")
        // the sv samples are played on a new AudioTrack once the en decoder has drained
        val tracks = { written.map { it.first }.distinct().size }
        // Counts the distinct AudioTrack objects among all writes; a count of 2 means the sv
        // samples went to an AudioTrack of their own.
        runUntil(2000) { tracks() == 2 }
        assertEquals(2, tracks())
        assertEquals("2 -> 3", events.last())
        assertEquals("sv", player.getSelectedAudioLanguage())
        assertEquals(3L, player.getCurrentAudioTrack()!!.trackId)
        assertEquals(emptyList<SyePlayerError>(), errors)
    }

    @Test
    fun hdmiAudioPlugChangesTheTracksTheEngineMayChoose() {
        // The intent reports plug state 1 (plugged), the given maximum channel count and PCM
        // 16-bit as the only encoding.
        fun plug(channels: Int) = Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1)
            .putExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, channels).putExtra(AudioManager.EXTRA_ENCODINGS, intArrayOf(AudioFormat.ENCODING_PCM_16BIT))
        // plugged before the player starts: the sticky broadcast
        activity.sendStickyBroadcast(plug(8))
        play()
        runUntil(2000) { written.isNotEmpty() }
        // With 8 channels available, the 8-channel track 4 is chosen over track 2, and its writes
        // carry 8 channels.
        assertEquals("null -> 4", events.last())
        assertEquals(8, written[0].second)

        // An ordinary broadcast, because the player is already listening; at 2 channels the choice
        // goes back to track 2.
        activity.sendBroadcast(plug(2))
        runUntil(1000) { "4 -> 2" in events }
        assertEquals("4 -> 2", events.last())
        assertEquals(emptyList<SyePlayerError>(), errors)
    }

    @Test
    fun aSampleOfAnUnknownCodecIsReportedAsUnsupportedAudioFormat() {
        play()
        // Waits for the first error instead of a write, then expects exactly one
        // UnsupportedAudioFormat with the player left in the Error state.
        runUntil(2000) { errors.isNotEmpty() }
        assertEquals(listOf(SyePlayerError.UnsupportedAudioFormat), errors)
        assertEquals(SyePlayerState.Error, player.getPlayerState())
    }

    /** An AC3 track and a sample of it due in [millis], as the engine hands them over. */
    private val ac3 = SyeAudioTrackWrapper.create(AudioTrackData.fromJson("""{"trackId": 5, "language": "en", "bitrate": 384000, "samplerate": 48000, "numChannels": 2, "tsStreamType": 129, "codec": 2, "mimeType": "audio/ac3"}"""))!!
    /**
     * localTimeMicros is now plus millis in microseconds, so ac3Sample(100) is due 100 000 µs from
     * now. "data": 0 points at the first and only buffer in the array passed with the JSON.
     */
    private fun ac3Sample(millis: Long) = AudioSample.fromJson("""{"codec": 2, "trackId": 5, "localTimeMicros": ${System.nanoTime() / 1000 + millis * 1000}, "presentationDelayMicros": 0, "data": 0}""",
        arrayOf(Base64.getDecoder().decode("C3d4AAAA")))!!

    @Test
    fun aTrackTheDeviceCannotPlayIsLeftSilentWithoutCrashingTheApp() {
        // Robolectric's AudioTrack, like a phone without AC3 passthrough, does not take AC3
        val manager = SyeAudioManager(activity.getSystemService(AudioManager::class.java), 9)
        manager.onAudioTrackChange(null, ac3)
        manager.queueSample(ac3Sample(100))
        // Lets 300 ms pass, beyond the sample's 100 ms due time, before checking that no
        // AudioTrack is kept and nothing was written.
        Device.run(activity, 300) {}
        assertEquals(emptyList<AudioTrack>(), manager.audioTracks)
        assertEquals(0, written.size)
        // No player teardown covers this manager, so the test releases it itself.
        manager.releaseAll()
    }

    @Test
    fun aTrackThatFailedToStartPlaysItsSamplesWhenStartedAgain() {
        val manager = SyeAudioManager(activity.getSystemService(AudioManager::class.java), 9)
        manager.onAudioTrackChange(null, ac3)
        // Lets the first start fail before the sample is queued. The sample is due at 300 ms, so
        // it is still pending when the track is started again.
        Device.run(activity, 50) {}
        manager.queueSample(ac3Sample(300))
        // e.g. an AV receiver that takes AC3 is plugged in
        ShadowAudioTrack.addAllowedNonPcmEncoding(AudioFormat.ENCODING_AC3)
        // A change from the track to itself starts it again; single() below also checks that the
        // pending sample is written exactly once, with its bytes unchanged.
        manager.onAudioTrackChange(ac3, ac3)
        runUntil(1000) { written.isNotEmpty() }
        assertEquals("C3d4AAAA", Base64.getEncoder().encodeToString(written.single().third))
        manager.releaseAll()
    }

    @Test
    fun aDecoderAskedToFinishWhileTheCodecHasNoFreeInputBufferStillFinishes() {
        val decoder = SyeAudioDecoder(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2), 9, 2)
        val sample = Base64.getDecoder().decode("//FMgAIf/CEASZACGQAjgA==")
        val delivered = ArrayList<ByteArray?>()
        var finished = 0
        // The decoder's three jobs, run in turn as their threads run them. A job that throws is done, and the end
        // frame ends them all, as the audio manager releases the decoder on it.
        val jobs = ArrayList<SyeAudioDecoder.Job>()
        jobs.addAll(listOf(decoder.InputFeeder(), decoder.OutputDrainer(),
            decoder.FrameDeliverer { bytes, _ -> delivered.add(bytes); if (bytes == null) jobs.clear() }))
        // Only InterruptedException is caught, so any other exception thrown by a job fails the
        // test.
        fun cycle(job: SyeAudioDecoder.Job) = try { job.execute() } catch (e: InterruptedException) { jobs.remove(job) }
        // the codec's ten input buffers all hold frames whose output is not drained yet
        repeat(10) {
            decoder.queueFrame(AudioFrame(sample, it * 21333L, 2))
            // Only the input feeder runs in this loop, so each frame takes an input buffer and
            // nothing is drained.
            cycle(jobs[0])
        }
        // finish is called while every input buffer is still taken, which is the case under test.
        decoder.finish(object : SyeAudioDecoder.AudioTrackFinishedListener { override fun onFinished() { finished++ } })
        // Thirty rounds over a copy of the list, because cycle removes jobs and the deliverer
        // clears them during a round, which would break iteration over the live list.
        repeat(30) { jobs.toList().forEach(::cycle) }
        // All ten frames come out with the same bytes that went in, followed by a single null end
        // frame, and the finished listener fires exactly once.
        assertEquals(10, delivered.count { it.contentEquals(sample) })
        assertEquals(null, delivered.last())
        assertEquals(1, finished)
        decoder.release()
    }
}
