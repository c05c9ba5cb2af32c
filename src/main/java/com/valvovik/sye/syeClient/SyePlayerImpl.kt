/*
 * Wraps a native streaming player behind the ISyePlayer API. The native poll and the queued player
 * tasks run one at a time on a single-thread executor, while a dedicated poll thread keeps
 * submitting the poll and sleeping for the time it returns. Native callbacks arrive through
 * PlayerCallbackHandler, which feeds frames, tracks and captions straight to the video, audio and
 * caption controllers and posts listener notifications onto its own HandlerThread. Commands queue
 * fire-and-forget tasks, while getters block on a queued task and fall back to null, empty or
 * false when it fails. teardown() stops and joins the poll thread before it shuts the executor
 * down, so later calls are rejected and logged.
 */
package com.valvovik.sye.syeClient

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.SurfaceView
import android.view.TextureView
import com.valvovik.sye.syeClient.audio.AudioCapabilities
import com.valvovik.sye.syeClient.audio.AudioCapabilitiesReceiver
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack
import com.valvovik.sye.syeClient.audio.SyeAudioManager
import com.valvovik.sye.syeClient.audio.SyeAudioTrackWrapper
import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.closedCaptions.ClosedCaptionController
import com.valvovik.sye.syeClient.closedCaptions.ClosedCaptionManager
import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings
import com.valvovik.sye.syeClient.closedCaptions.ntsc.Caption608Object
import com.valvovik.sye.syeClient.closedCaptions.dtvcc.Caption708Object
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.common.PlayerListeners
import com.valvovik.sye.syeClient.drm.SyeDRMKey
import com.valvovik.sye.syeClient.drm.SyeDRMKeyIdentifier
import com.valvovik.sye.syeClient.errors.SyeException
import com.valvovik.sye.syeClient.generated.AudioFrame
import com.valvovik.sye.syeClient.generated.AudioTrack as AudioTrackData
import com.valvovik.sye.syeClient.generated.MessageEvent
import com.valvovik.sye.syeClient.generated.PlaybackPosition
import com.valvovik.sye.syeClient.generated.VideoFrame
import com.valvovik.sye.syeClient.generated.VideoTrack as VideoTrackData
import com.valvovik.sye.syeClient.generated.enums.SearchPredicate
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex
import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex
import com.valvovik.sye.syeClient.generated.enums.playback.ErrorCode
import com.valvovik.sye.syeClient.internal.SyePlayerConfigOptions
import com.valvovik.sye.syeClient.internal.IBazPlayerCallbackWrapper
import com.valvovik.sye.syeClient.internal.IBazPlayerQueryWrapper
import com.valvovik.sye.syeClient.internal.JNISyeSystem
import com.valvovik.sye.syeClient.internal.NativeSyePlayer
import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage
import com.valvovik.sye.syeClient.notification.SyeNotificationMessage
import com.valvovik.sye.syeClient.playerListeners.IAudioLanguagesListener
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener
import com.valvovik.sye.syeClient.playerListeners.IClosedCaptionListener
import com.valvovik.sye.syeClient.playerListeners.IDRMKeysListener
import com.valvovik.sye.syeClient.playerListeners.IDTVClosedCaptionListener
import com.valvovik.sye.syeClient.playerListeners.IDiagnosticsListener
import com.valvovik.sye.syeClient.playerListeners.IEgressInfoListener
import com.valvovik.sye.syeClient.playerListeners.IErrorListener
import com.valvovik.sye.syeClient.playerListeners.INotificationListener
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener
import com.valvovik.sye.syeClient.playerListeners.ITimelineListener
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener
import com.valvovik.sye.syeClient.timeshift.ISyeThumbnail
import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo
import com.valvovik.sye.syeClient.timeshift.TimelineInfo
import com.valvovik.sye.syeClient.video.ISyeVideoTrack
import com.valvovik.sye.syeClient.video.VideoTrack
import com.valvovik.sye.syeClient.video.display.DisplaySurface
import com.valvovik.sye.syeClient.video.display.DisplaySurfaceRegistry
import com.valvovik.sye.syeClient.video.manager.RetroVideoManager
import com.valvovik.sye.syeClient.video.manager.SyeVideoManager
import com.valvovik.sye.syeClient.video.manager.VideoManager
import com.valvovik.sye.syeClient.video.listener.SurfaceFrameCallback
import com.valvovik.sye.syeClient.view.ISyePlayerView
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView
import com.valvovik.sye.syeClient.view.SyeVideoSurfaceView
import org.json.JSONArray
import org.json.JSONException
import java.util.ArrayList
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * The constructor registers errorListener, hands audioManager to the audio controller and uses
 * context for the HDMI audio receiver. It also starts a callback HandlerThread and the poll
 * thread, so each instance needs teardown() to end its poll loop.
 */
class SyePlayerImpl(
        syeSystem: SyeSystem,
        config: SyePlayerConfig,
        errorListener: IErrorListener,
        audioManager: AudioManager,
        context: Context,
) : ISyePlayer, AudioCapabilitiesReceiver.Listener {
    /**
     * Taken from the shared counter, so the first player gets 1 and the next gets 2. It names this
     * player's threads and log tags and is passed to the audio and video managers.
     */
    internal val playerId = instanceCount++
    internal val tag = "SyePlayer_$playerId"
    internal val logger = Logger.create()

    /**
     * Holds every listener list. Most events reach it through callbackHandler posts, but
     * onFirstFrameRendered and onVideoSizeChanged are called on the surface callback's thread, and
     * onTeardown on the thread that calls teardown().
     */
    private val listeners = PlayerListeners()
    /**
     * With one thread, the poll, commands and queries run strictly in the order they were
     * submitted. After shutdown() in teardown(), submits throw RejectedExecutionException, which
     * submitTask and submitCallable catch and log.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Throws NullPointerException once nativeSyePlayer is null. The poll loop catches this as an
     * ExecutionException.
     */
    private val pollCallable = Callable {
        // nativeSyePlayer is read each time the callable runs on the executor, not when the
        // callable is created.
        val p: NativeSyePlayer = nativeSyePlayer ?: throw NullPointerException()
        // The returned value is cast to Long by the poll loop and used as the pause before the
        // next poll, in microseconds.
        p.pollNextEvent()
    }

    /**
     * Copied once at construction, so later changes to config are not seen.
     */
    internal val continuePlaybackInBackground: Boolean = config.continuePlaybackInBackground

    /**
     * Monitor used only to park the poll loop while pollPending is set and to wake it in
     * notifyPoll().
     */
    private val pollLock = Object()

    /**
     * Lives on its own HandlerThread and is passed to the native player as its callback wrapper,
     * so listener posts all land on that one thread in post order.
     */
    internal val callbackHandler: Handler
    /**
     * Set to null by clearNativePlayer(). After that, pollCallable throws, checkNativePlayer()
     * throws SyeException and teardown() returns at once.
     */
    internal var nativeSyePlayer: NativeSyePlayer?

    private val audioReceiver: AudioCapabilitiesReceiver

    // audio
    private val audioController: SyeAudioManager

    // video
    internal val videoController: VideoManager
    /**
     * Declared as the interface, but isClosedCaptionsEnabled and setClosedCaptionsEnabled cast it
     * to ClosedCaptionManager. The casts hold because init always assigns that class.
     */
    private val closedCaptionManager: ClosedCaptionController

    /**
     * notifyPoll() clears it. It is volatile so the poll thread sees writes made from other
     * threads without taking pollLock.
     */
    @Volatile
    internal var pollPending = false

    /**
     * Runs pollRunnable. teardown() joins it before shutting down the executor, so the loop never
     * submits to a shut-down executor.
     */
    private val pollThread: Thread

    /**
     * Decided once in init. It chooses SyeVideoManager over RetroVideoManager and allows views
     * to be hidden on play.
     */
    private var clearDisplayOnPlay: Boolean

    /**
     * When true at teardown, the release, stop and dispose steps are skipped and only the native
     * teardown task is queued. clearLastPollFlag() resets it.
     */
    internal var needsFinalPoll = false

    /**
     * True if the teardown was initiated.
     */
    @Volatile
    private var tearingDown = false

    /**
     * Holds the override URL only for a SyePlayerConfigOptions config and stays null for any other
     * config.
     */
    private var configData: String? = null

    /**
     * Holds the last request passed to a play method. Each play method queues a fresh copy of it,
     * not the stored object.
     */
    private var currentRequest: SyePlayRequest? = null

    /**
     * The callback HandlerThread is started first because callbackHandler must exist before the
     * native player is built with it.
     */
    init {
        val th = HandlerThread("SyePlayerCallbackThread_$playerId")
        th.start()
        callbackHandler = PlayerCallbackHandler(th.looper)
        // The config's native handle carries its settings to the native player.
        val nativeUserData = config.nativeHandle

        // The native player gets the system wrapper, the callback handler, the config's native
        // handle and a query wrapper that reports the resolutions of the attached views.
        nativeSyePlayer = NativeSyePlayer(JNISyeSystem(syeSystem), callbackHandler as IBazPlayerCallbackWrapper, nativeUserData, PlayerQueryWrapper())

        audioController = SyeAudioManager(audioManager, playerId)

        // Passes this player as the listener, so a capability change ends up in
        // onAudioCapabilitiesChanged and is queued as a task.
        audioReceiver = AudioCapabilitiesReceiver(context, this)
        // register for HDMI audio plug events and read the sticky intent for the current capabilities
        val intent: Intent? = if (audioReceiver.receiver != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // For a sticky broadcast, registerReceiver returns the last intent, which gives the
            // current HDMI state. Below LOLLIPOP, or without a receiver, the intent is null and
            // capabilities are built from null.
            audioReceiver.context.registerReceiver(audioReceiver.receiver, IntentFilter("android.media.action.HDMI_AUDIO_PLUG"))
        else null
        audioReceiver.audioCapabilities = AudioCapabilities.createFromIntent(intent)
        // executor is already built by the property initializers above, so this capability task is
        // the first one in its queue.
        onAudioCapabilitiesChanged(audioReceiver.audioCapabilities)

        if (config is SyePlayerConfigOptions) {
            configData = config.overrideUrl
        }

        val currentApiLevel = SyeAPI.getDeviceInfo().sdkVersion
        clearDisplayOnPlay = false
        if (config is SyePlayerConfigOptions) {
            // Example on API 21: an options config with enabled=false and verbose=true gives true,
            // and enabled=false with verbose=false gives false. On any API below 21, every config
            // gives false. The API level comes from SyeAPI device info, not Build.VERSION.SDK_INT.
            if (config.enabled && currentApiLevel >= Build.VERSION_CODES.LOLLIPOP ||
                    !config.enabled && config.verbose && currentApiLevel >= Build.VERSION_CODES.LOLLIPOP) {
                clearDisplayOnPlay = true
            }
        } else if (currentApiLevel >= Build.VERSION_CODES.LOLLIPOP) {
            clearDisplayOnPlay = true
        }

        // The reports are queued as player tasks, which run on the executor like every native call.
        videoController =
                if (clearDisplayOnPlay) SyeVideoManager(playerId,
                        ReportWarningFunction(this),
                        ReportErrorFunction(this)) else RetroVideoManager()
        // Always the concrete ClosedCaptionManager, which the casts further down depend on.
        closedCaptionManager = ClosedCaptionManager()

        // Registered before the poll thread starts, so errors from the first polls can already
        // reach it.
        listeners.addErrorListener(errorListener)

        // Each pass blocks on its own poll Future, so a poll never overlaps another task, and
        // commands queued between polls run in FIFO order. The loop checks only tearingDown, not
        // the interrupt flag.
        val pollRunnable = Runnable {
            while (!tearingDown) {
                // Fallback used when poll throws, for example when nativeSyePlayer is null. 10 µs
                // divides to 0 ms, so the next pass starts at once.
                var sleepMicroSeconds = 10L

                // Cannot be rejected while the loop runs, because teardown() shuts down the
                // executor only after this thread has joined.
                val f = executor.submit(pollCallable)

                try {
                    // Example: a poll returning 16000 µs leads to a 16 ms sleep, while 999 µs
                    // truncates to 0 ms.
                    val result = f.get() as Long
                    sleepMicroSeconds = result
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    // Sets the interrupt flag again so the interruption is not lost.
                    Thread.currentThread().interrupt()
                } catch (e: ExecutionException) {
                    // Wraps the NullPointerException from pollCallable or any failure inside
                    // pollNextEvent. The sleep then keeps the 10 µs fallback.
                    e.printStackTrace()
                }
                try {
                    // Thread.sleep takes milliseconds, so the microsecond value is divided by 1000
                    // with integer truncation.
                    Thread.sleep(sleepMicroSeconds / 1000L)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
                // While pollPending is set the loop parks on pollLock until notifyPoll() wakes it.
                // teardown() relies on that wake-up to get the loop to re-check tearingDown. The
                // flag is read again under the lock, so a notifyPoll() since the first read is not
                // missed.
                if (pollPending) {
                    try {
                        synchronized(pollLock) {
                            if (pollPending) pollLock.wait()
                        }
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                }
            }
        }

        pollThread = Thread(pollRunnable, "SyePlayer poll")

        pollThread.start()
    }

    /**
     * Fire-and-forget: the Future is dropped, so an exception thrown inside the task never reaches
     * this caller. Returns before the task runs.
     */
    internal fun submitTask(task: VideoTask) {
        try {
            executor.submit(task)
        } catch (e: RejectedExecutionException) {
            Logger.warn(tag, "${task.name} was not executed, player is torn down")
        } catch (e: NullPointerException) {
            Logger.warn(tag, "${task.name} was not executed, null task")
        }
    }

    /**
     * Blocks the caller until every earlier queued task and this one have run. It returns null
     * when the executor rejects the task, the wait is interrupted or the task throws, and callers
     * turn null into their own default. It must not be called from a task already running on the
     * executor, because the single thread would wait on itself.
     */
    private fun submitCallable(task: ValueTask<*>): Any? {
        var r: Any? = null
        try {
            val f = executor.submit(task)
            try {
                r = f.get()
            } catch (e: SyeException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: ExecutionException) {
                e.printStackTrace()
            }
        } catch (e: RejectedExecutionException) {
            Logger.warn(tag, "${task.name} was not executed, player is torn down")
            return null
        } catch (e: NullPointerException) {
            Logger.warn(tag, "${task.name} was not executed, null task")
            return null
        }
        return r
    }

    override fun stop() {
        // Only queues StopTask, so the player may still be playing when this returns.
        postStop()
    }

    internal fun notifyPoll() {
        // The flag is cleared before the notify, so the loop's re-check under pollLock sees false
        // and does not wait again.
        pollPending = false
        synchronized(pollLock) { pollLock.notifyAll() }
    }

    internal fun postStop() {
        submitTask(StopTask(this, "stop"))
    }

    /**
     * Clean up the closed caption, video and audio controllers.
     */
    internal fun releaseControllers() {
        closedCaptionManager.stop()
        videoController.stop()
        audioController.releaseAll()
    }

    internal fun clearLastPollFlag() {
        needsFinalPoll = false
    }

    /**
     * Check for an attached native player before it is queried.
     *
     * @throws SyeException if the native player was torn down.
     */
    private fun checkNativePlayer() {
        // Only the null reference is checked, so this passes during a teardown whose native player
        // is not yet cleared.
        if (nativeSyePlayer == null) {
            throw SyeException("SyePlayer was torn down!")
        }
    }

    /*
        Interface implementation
     */

    override fun stopDiagnosticReporting() {
        // Queued like every command, so it takes effect only after all earlier tasks.
        submitTask(StopDiagnosticsTask(this, "stopDiagnosticsReporting"))
    }

    override fun startDiagnosticReporting() {
        submitTask(StartDiagnosticsTask(this, "startDiagnosticsReporting"))
    }

    /**
     * Stops influx reporting.
     */
    fun stopInfluxReporting() {
        // Called by teardown(), which queues it ahead of the final stop and dispose tasks.
        submitTask(StopInfluxTask(this, "stopInfluxReporting"))
    }

    override fun playResume() {
        // Resumes through the executor, so it runs after any play request queued earlier.
        submitTask(ResumeTask(this, "playResume"))
    }

    override fun synchronize(callback: ISyePlayerSynchronizationCallback) {
        // The callback is handed to the task, and the offset is delivered whenever that task or
        // the native side produces it.
        submitTask(SynchronizeTask(this, callback, "synchronize"))
    }

    override fun updateSyeSystem(syeSystem: SyeSystem) {
        // Replaces the system through a queued task, so polls already queued still use the old
        // one.
        submitTask(UpdateSyeSystemTask(this, syeSystem, "updateSyeSystem"))
    }

    override fun cacheThumbnailsFromLive(durationMillis: Int) {
        // Queues the cache request. Any result arrives later through native callbacks or later
        // queries, not as a return value.
        submitTask(CacheThumbnailsFromLiveTask(this, durationMillis, "cacheThumbnailsFromLive"))
    }

    override fun cacheThumbnailsForInterval(startIntervalUtcMillis: Long, endIntervalUtcMillis: Long) {
        submitTask(CacheThumbnailsForIntervalTask(this, startIntervalUtcMillis, endIntervalUtcMillis, "cacheThumbnailsForInterval"))
    }

    override fun addListener(listener: IErrorListener) {
        // Goes through addErrorListener, while removal below edits errorListeners directly.
        listeners.addErrorListener(listener)
    }

    override fun addListener(listener: IDiagnosticsListener) {
        listeners.diagnosticsListeners.add(listener)
    }

    override fun addListener(listener: IStateChangeListener) {
        listeners.stateChangeListeners.add(listener)
    }

    override fun addListener(listener: ITeardownListener) {
        listeners.teardownListeners.add(listener)
    }

    override fun addListener(listener: ITimelineListener) {
        listeners.timelineListeners.add(listener)
    }

    override fun addListener(listener: INotificationListener) {
        listeners.notificationListeners.add(listener)
    }

    override fun addListener(listener: IVideoTrackListener) {
        listeners.videoTrackListeners.add(listener)
    }

    override fun addListener(listener: IAudioTrackListener) {
        listeners.audioTrackListeners.add(listener)
    }

    override fun addListener(listener: IAudioLanguagesListener) {
        listeners.audioLanguagesListeners.add(listener)
    }

    override fun addListener(listener: IClosedCaptionListener) {
        listeners.closedCaptionListeners.add(listener)
    }

    override fun addListener(listener: IDTVClosedCaptionListener) {
        listeners.dtvClosedCaptionListeners.add(listener)
    }

    override fun addListener(listener: IDRMKeysListener) {
        listeners.drmKeysListeners.add(listener)
    }

    override fun addListener(listener: IEgressInfoListener) {
        listeners.egressInfoListeners.add(listener)
    }

    override fun attach(view: ISyePlayerView) {
        // Hands the player to the view, which then does its own attaching.
        view.attachTo(this)
    }

    override fun attach(view: SurfaceView) {
        // The registry maps the view to a DisplaySurface. The PlayerSurfaceListener bound to that
        // surface reports its first frame and size changes to the listeners.
        val surface = DisplaySurfaceRegistry.forView(view)
        videoController.addSurface(surface, PlayerSurfaceListener(surface))
    }

    override fun attach(view: TextureView) {
        val surface = DisplaySurfaceRegistry.forView(view)
        videoController.addSurface(surface, PlayerSurfaceListener(surface))
    }

    override fun attach(view: SyeVideoSurfaceView) {
        val surface = DisplaySurfaceRegistry.forView(view)
        videoController.addSurface(surface, PlayerSurfaceListener(surface))
    }

    override fun attach(ccView: SyeClosedCaptionView) {
        closedCaptionManager.addRenderer(ccView)
    }

    override fun detach(view: ISyePlayerView) {
        view.detachFrom(this)
    }

    override fun detach(view: SurfaceView) {
        // The surface is looked up again through the registry, removed from the video controller
        // and only then dropped from the registry.
        val surface = DisplaySurfaceRegistry.forView(view)
        videoController.removeSurface(surface)
        DisplaySurfaceRegistry.remove(view)
    }

    override fun detach(view: TextureView) {
        val surface = DisplaySurfaceRegistry.forView(view)
        videoController.removeSurface(surface)
        DisplaySurfaceRegistry.remove(view)
    }

    override fun detach(view: SyeVideoSurfaceView) {
        val surface = DisplaySurfaceRegistry.forView(view)
        videoController.removeSurface(surface)
        DisplaySurfaceRegistry.remove(view)
    }

    override fun detach(ccView: SyeClosedCaptionView) {
        // Removes only this caption renderer. Captions keep flowing to any other attached
        // renderers.
        closedCaptionManager.removeRenderer(ccView)
    }

    override fun selectAudioLanguage(language: String) {
        // The language is placed in the task name, so it shows up in the rejection log if the
        // player is torn down.
        submitTask(SelectAudioLanguageTask(this, language, "selectAudioLanguage: $language"))
    }

    override fun isDiagnosticReportingStarted(): Boolean {
        // A failed or rejected query reads as false, the same as "not started".
        return submitCallable(IsDiagnosticReportingStartedTask(this, "isDiagnosticsReportingStarted")) as Boolean? ?: false
    }

    override fun getSelectedClosedCaptionsChannel(): ChannelIndex? {
        return submitCallable(GetCaptionsChannelTask(this, "getSelectedClosedCaptionsChannel")) as ChannelIndex?
    }

    override fun getPlayerState(): SyePlayerState? {
        // Returns null after teardown, when the executor rejects the query.
        return submitCallable(GetPlayerStateTask(this, "getPlayerState")) as SyePlayerState?
    }

    override fun getThumbnail(utcTimeMillis: Long, toleranceMillis: Int, searchPredicate: SearchPredicate): ISyeThumbnail? {
        // Null both when no thumbnail is returned and when the query fails.
        return submitCallable(GetThumbnailTask(this, utcTimeMillis, toleranceMillis, searchPredicate, "getThumbnail @time=${utcTimeMillis}")) as ISyeThumbnail?
    }

    override fun getStatistics(): String {
        // An empty string means the query failed or was rejected.
        return submitCallable(GetStatisticsTask(this, "getStatistics")) as String? ?: ""
    }

    override fun getCurrentVideoTrack(): ISyeVideoTrack? {
        return submitCallable(GetCurrentVideoTrackTask(this, "getCurrentVideoTrack")) as ISyeVideoTrack?
    }

    override fun getVideoTracks(): List<ISyeVideoTrack> {
        // An empty list stands for both "no tracks" and a failed query.
        return submitCallable(GetVideoTracksTask(this, "getVideoTracks")) as List<ISyeVideoTrack>? ?: emptyList()
    }

    override fun getCurrentAudioTrack(): ISyeAudioTrack? {
        return submitCallable(GetCurrentAudioTrackTask(this, "getCurrentAudioTrack")) as ISyeAudioTrack?
    }

    override fun getAudioTracks(): List<ISyeAudioTrack> {
        return submitCallable(GetAudioTracksTask(this, "getAudioTracks")) as List<ISyeAudioTrack>? ?: emptyList()
    }

    override fun getCurrentChannelId(): String? {
        return submitCallable(GetSourceStringTask(this, "getCurrentChannelId")) as String?
    }

    override fun getAvailableAudioLanguages(): List<String> {
        return submitCallable(GetAvailableAudioLanguagesTask(this, "getAvailableAudioLanguages")) as List<String>? ?: emptyList()
    }

    override fun getSelectedAudioLanguage(): String? {
        return submitCallable(GetAudioLanguageTask(this, "getSelectedAudioLanguage")) as String?
    }

    override fun getAvailableClosedCaptionsChannels(): List<ChannelIndex> {
        return submitCallable(GetAvailableClosedCaptionsChannelsTask(this, "getAvailableClosedCaptionsChannels")) as List<ChannelIndex>? ?: emptyList()
    }

    override fun getAvailableClosedCaptionsServices(): List<ServiceIndex> {
        return submitCallable(GetAvailableClosedCaptionsServicesTask(this, "getAvailableClosedCaptionsServices")) as List<ServiceIndex>? ?: emptyList()
    }

    override fun getSelectedClosedCaptionsService(): ServiceIndex? {
        return submitCallable(GetCaptionsServiceTask(this, "getSelectedClosedCaptionsService")) as ServiceIndex?
    }

    override fun getSelectedCCType(): CCType {
        // Unlike the other getters, there is no fallback: a null result from a failed or rejected
        // query throws NullPointerException here.
        return (submitCallable(GetCaptionsTypeTask(this, "getSelectedCCType")) as CCType?)!!
    }

    override fun getDTVCCSettings(): SyeDTVCCSettings {
        // Same as getSelectedCCType, a null result throws NullPointerException.
        return (submitCallable(GetDtvccSettingsTask(this, "getDTVCCSettings")) as SyeDTVCCSettings?)!!
    }

    override fun isClosedCaptionsEnabled(): Boolean {
        // Read directly on the caller's thread, not through the executor, so it does not wait
        // behind queued tasks.
        return (closedCaptionManager as ClosedCaptionManager).viewsVisible
    }

    override fun playFromUtcTime(channelId: String, utcTimePosMillis: Long) {
        playFromUtcTime(SyePlayRequest(channelId), utcTimePosMillis)
    }

    override fun playFromUtcTime(request: SyePlayRequest, utcTimePosMillis: Long) {
        currentRequest = request
        // The queued request is a new object carrying only the channel id and the clear-display
        // flag.
        val request = SyePlayRequest(currentRequest!!.channelId, currentRequest!!.isShouldClearDisplay)
        // Views are hidden on the main thread before the play task itself is queued.
        clearDisplayIfNeeded(request)
        val description = "playFromUtcTime(${request.channelId},$utcTimePosMillis)"
        // The description, with channel and time, becomes the task name used in log messages.
        submitTask(PlayFromUtcTimeTask(this, request, utcTimePosMillis, description))
    }

    override fun playFromLive(channelId: String) {
        playFromLive(SyePlayRequest(channelId))
    }

    override fun playWithOffset(channelId: String, offset: Long) {
        playWithOffset(SyePlayRequest(channelId), offset)
    }

    override fun playWithOffset(request: SyePlayRequest, offset: Long) {
        currentRequest = request
        // Same copy-then-queue order as playFromUtcTime.
        val request = SyePlayRequest(currentRequest!!.channelId, currentRequest!!.isShouldClearDisplay)
        clearDisplayIfNeeded(request)
        val description = "playWithOffset(${request.channelId},$offset)"
        submitTask(PlayWithOffsetTask(this, request, offset, description))
    }

    override fun playFromLive(request: SyePlayRequest) {
        currentRequest = request
        // Same copy-then-queue order as playFromUtcTime.
        val request = SyePlayRequest(currentRequest!!.channelId, currentRequest!!.isShouldClearDisplay)
        clearDisplayIfNeeded(request)
        submitTask(PlayFromLiveTask(this, request, "playFromLive"))
    }

    private fun clearDisplayIfNeeded(request: SyePlayRequest) {
        // Example: on an API 19 device clearDisplayOnPlay is false, so nothing is hidden whatever
        // the request asks. Once hidden, postClearDisplay posts ShowViewsRunnable when a surface
        // reports its first presentation time.
        if (clearDisplayOnPlay && request.isShouldClearDisplay) {
            val h = Handler(Looper.getMainLooper())
            h.post {
                // The surface list is read when the post runs on the main thread, so surfaces
                // attached after the play call but before the post are also hidden.
                for (s in videoController.getSurfaces()) {
                    s.containingView.alpha = 0.0f
                }
            }
        }
    }

    override fun addDecryptionKeys(keys: List<SyeDRMKey>) {
        // The keys are queued as a task and reach the native player only after earlier tasks have
        // run.
        submitTask(AddDecryptionKeysTask(this, keys, "addDecryptionKeys"))
    }

    private fun clearNativePlayer() {
        // pollCallable and every null check in this class then treat the player as torn down.
        nativeSyePlayer = null
    }

    override fun teardown() {
        // A player already tearing down, or whose nativeSyePlayer is already null, returns at once,
        // so a second teardown does nothing.
        if (tearingDown || nativeSyePlayer == null) {
            return
        }

        // The flag is set before the wake-up, so the poll loop, once woken or finishing its sleep,
        // sees it at the top of the loop and exits.
        tearingDown = true
        notifyPoll()
        try {
            // Blocks the calling thread for up to one poll plus its sleep.
            pollThread.join()
        } catch (e: InterruptedException) {
            // An interrupted join aborts the rest of teardown: no tasks are queued, the executor
            // stays open and the receiver stays registered.
            throw RuntimeException("Thread interrupted while waiting for "
                    + pollThread.name
                    + " to join.")
        }

        if (!needsFinalPoll) {
            // Controllers are released right away on this thread, while the influx stop, stop and
            // dispose tasks are queued in that order ahead of the native teardown task.
            releaseControllers()
            stopInfluxReporting()
            postStop()
            submitTask(DisposeTask(this, "last poll"))
        }

        submitTask(TeardownTask(this, "teardown - delete native bazPlayer"))
        // shutdown() lets already-queued tasks finish but does not wait for them, so the listeners
        // below may hear of teardown before TeardownTask has run.
        executor.shutdown()
        listeners.onTeardown()

        // Clears the whole registry, not just the surfaces of this player.
        DisplaySurfaceRegistry.registeredSurfaces().clear()

        if (audioReceiver.receiver != null) {
            // Undoes the HDMI registration made in init.
            audioReceiver.context.unregisterReceiver(audioReceiver.receiver)
        }
    }

    override fun removeListener(listener: IErrorListener) {
        // Removes the listener directly from the list that addErrorListener filled.
        listeners.errorListeners.remove(listener)
    }

    override fun removeListener(listener: IDiagnosticsListener) {
        listeners.diagnosticsListeners.remove(listener)
    }

    override fun removeListener(listener: IStateChangeListener) {
        listeners.stateChangeListeners.remove(listener)
    }

    override fun removeListener(listener: ITeardownListener) {
        listeners.teardownListeners.remove(listener)
    }

    override fun removeListener(listener: ITimelineListener) {
        listeners.timelineListeners.remove(listener)
    }

    override fun removeListener(listener: INotificationListener) {
        listeners.notificationListeners.remove(listener)
    }

    override fun removeListener(listener: IVideoTrackListener) {
        listeners.videoTrackListeners.remove(listener)
    }

    override fun removeListener(listener: IAudioTrackListener) {
        listeners.audioTrackListeners.remove(listener)
    }

    override fun removeListener(listener: IAudioLanguagesListener) {
        listeners.audioLanguagesListeners.remove(listener)
    }

    override fun removeListener(listener: IClosedCaptionListener) {
        listeners.closedCaptionListeners.remove(listener)
    }

    override fun removeListener(listener: IDTVClosedCaptionListener) {
        listeners.dtvClosedCaptionListeners.remove(listener)
    }

    override fun removeListener(listener: IDRMKeysListener) {
        listeners.drmKeysListeners.remove(listener)
    }

    override fun removeListener(listener: IEgressInfoListener) {
        listeners.egressInfoListeners.remove(listener)
    }

    override fun selectClosedCaptionsChannel(ccChannelIndex: ChannelIndex) {
        // The channel value is placed in the task name for logs.
        submitTask(SelectCaptionsChannelTask(this, ccChannelIndex, "selectClosedCaptionsChannel: ${ccChannelIndex.value}"))
    }

    override fun selectClosedCaptionsService(ccServiceIndex: ServiceIndex) {
        // The service value is placed in the task name for logs.
        submitTask(SelectCaptionsServiceTask(this, ccServiceIndex, "selectClosedCaptionsService: ${ccServiceIndex.value}"))
    }

    override fun setClosedCaptionsEnabled(enabled: Boolean) {
        (closedCaptionManager as ClosedCaptionManager).setViewsVisible(enabled)
    }

    override fun setSelectedCCType(type: CCType) {
        // Queued, so getSelectedCCType called right after returns the new type only once this task
        // has run, since both use the same queue.
        submitTask(SetCaptionsTypeTask(this, type, "setSelectedCCType: $type"))
    }

    override fun setPreferredBitrateFiltering(minBitrate: Int, maxBitrate: Int) {
        // Both bounds are passed unchanged to the task, with no check here that min is below max.
        submitTask(SetBitrateFilteringTask(this, minBitrate, maxBitrate, "setPreferredBitrateFiltering: min=$minBitrate max=$maxBitrate"))
    }

    override fun setDTVCCSettings(value: SyeDTVCCSettings) {
        // Queued and applied after earlier tasks, in the same queue that getDTVCCSettings reads
        // from.
        submitTask(SetDtvccSettingsTask(this, value, "setDTVCCSettings"));
    }

    override fun getAudioVolume(): Float {
        // Returns the stored value without querying the tracks.
        return audioController.volume
    }

    override fun setAudioVolume(volume: Float) {
        // Stored first and then applied to each current track on the caller's thread, without
        // going through the executor.
        audioController.volume = volume
        for (t in audioController.audioTracks) {
            SyeAudioManager.setTrackVolume(t, volume)
        }
    }

    // -------------------------------------------------------------
    // audio capabilities receiver callback
    // -------------------------------------------------------------
    override fun onAudioCapabilitiesChanged(audioCapabilities: AudioCapabilities) {
        // Reached from init and from the HDMI receiver, and in both cases applied on the executor.
        submitTask(ApplyAudioCapabilitiesTask(this, audioCapabilities, "onAudioCapabilitiesChanged"))
    }

    /**
     * Re-posts each onOffset onto the given handler's thread before calling the wrapped callback.
     */
    internal inner class SyncCallbackHandler(private val handler: Handler, private val callback: ISyePlayerSynchronizationCallback) :
        ISyePlayerSynchronizationCallback {
        override fun onOffset(offset: Long) {
            handler.post {
                callback.onOffset(offset)
            }
        }
    }

    // -------------------------------------------------------------
    // Callback handler implementation
    // -------------------------------------------------------------
    internal inner class PlayerCallbackHandler(looper: Looper) : Handler(looper), IBazPlayerCallbackWrapper {
        private val logTag = "CB_SyePlayer_$playerId"

        /**
         * Posts the state change to the listeners on this handler's thread.
         */
        override fun onStateChange(fromStateCode: Int, toStateCode: Int) {
            post {
                // The codes are converted inside the post, on the handler thread.
                val from = SyePlayerState.fromValue(fromStateCode)
                val to = SyePlayerState.fromValue(toStateCode)
                listeners.onStateChange(from, to)
            }
        }

        override fun onError(errorCode: Int, message: String) {
            post {
                val error = SyePlayerError.fromValue(errorCode)
                listeners.onError(error, message)
            }
        }

        override fun onErrorRetry(errorCode: Int, message: String, retryAfterMillis: Int) {
            post {
                val error = SyePlayerError.fromValue(errorCode)
                listeners.onErrorRetry(error, message, retryAfterMillis)
            }
        }

        override fun onTimelineUpdate(jsonString: String) {
            // Parsing runs on the calling thread. If wrapOrNull gives null, a runnable is still
            // posted but delivers nothing.
            val generatedTimelineInfo = PlaybackPosition.fromJson(jsonString)
            val timelineInfo: ISyeTimelineInfo? = TimelineInfo.wrapOrNull(generatedTimelineInfo)

            post (Runnable {
                if (timelineInfo != null) {
                    listeners.onTimelineUpdate(timelineInfo)
                }
            })
        }

        override fun onTimeToFirstFrame(egressTTFFMillis: Int, totalTTFFMillis: Int) {
            post {
                listeners.onTimeToFirstFrame(egressTTFFMillis, totalTTFFMillis)
            }
        }

        override fun onEgressContact(timeToResponseMillis: Int) {
            post {
                listeners.onEgressContact(timeToResponseMillis)
            }
        }

        override fun onEgressAllocated(allocationTimeMillis: Int) {
            post {
                listeners.onEgressAllocated(allocationTimeMillis)
            }
        }

        override fun onVideoSample(jsonString: String, byteArrays: Array<ByteArray>) {
            // A frame that parses to null is dropped with no error report.
            val videoSample = VideoFrame.fromJson(jsonString, byteArrays)

            if (videoSample == null) {
                return
            }

            try {
                videoController.submitSample(videoSample)
            } catch (e: SyeException) {
                Logger.error(logTag, "error in onVideoSample: ${e.message}")
                // The error is reported through the executor rather than directly, with the
                // frame's local time as the message text.
                submitTask(object: VideoTask("reportError from onVideoSample callback") {
                    override fun execute() {
                        // nativeSyePlayer is read when the task runs, so nothing is reported if
                        // the player was cleared in the meantime.
                        nativeSyePlayer?.let {
                            it.reportPlayerError(ErrorCode.UnsupportedVideoFormat.code, videoSample.localTimeMicros.toString())
                        }
                    }
                })
            }
        }

        override fun onAudioSample(jsonString: String, byteArrays: Array<ByteArray>) {
            // Mirrors onVideoSample, but with the audio controller and UnsupportedAudioFormat.
            val audioSample = AudioFrame.fromJson(jsonString, byteArrays)

            if (audioSample == null) {
                return
            }

            try {
                audioController.queueSample(audioSample)
            } catch (e: SyeException) {
                Logger.error(logTag, "error in onAudioSample: ${e.message}")
                submitTask(object: VideoTask("reportError from onAudioSample callback") {
                    override fun execute() {
                        nativeSyePlayer?.let {
                            it.reportPlayerError(ErrorCode.UnsupportedAudioFormat.code, audioSample.localTimeMicros.toString())
                        }
                    }
                })
            }
        }

        override fun onRequestDecryptionKeys(jsonArray: String) {
            try {
                val keyIds = ArrayList<SyeDRMKeyIdentifier>()

                // Expects an array of objects, each with a string "kid". Example:
                // [{"kid":"a"},{"kid":"b"}] gives two identifiers in array order. An empty array
                // still posts an empty list.
                val jsonKeys = JSONArray(jsonArray)

                val count = jsonKeys.length()

                for (i in 0 until count) {
                    val kid = jsonKeys.getJSONObject(i).getString("kid")
                    keyIds.add(SyeDRMKeyIdentifier(kid))
                }

                post {
                    listeners.onRequestDecryptionKeys(keyIds)
                }
            } catch (e: JSONException) {
                // A parse failure is rethrown as SyeException to the caller, and no listener is
                // notified.
                throw SyeException("onRequestDecryptionKeys invalid json format: ${e.message}")
            }
        }

        override fun onCEA608(jsonString: String) {
            try {
                // Captions are enqueued on the calling thread. Parse errors are only logged here,
                // unlike the track and key callbacks, which rethrow.
                closedCaptionManager.enqueue(Caption608Object(jsonString))
            } catch (e: JSONException) {
                e.printStackTrace()
                Logger.error(logTag, "error parsing 608 json:${e.message}")
            }
        }

        override fun onCEA708(jsonString: String) {
            try {
                closedCaptionManager.enqueue(Caption708Object(jsonString))
            } catch (e: JSONException) {
                Logger.error(logTag, "error parsing 708 json:${e.toString()}")
                e.printStackTrace()
            }
        }

        override fun onVideoTracks(jsonString: String) {
            // Parsing happens outside the try, so a malformed list throws to the caller before the
            // controller or the listeners see it.
            val videoTrackList = VideoTrack.wrapAll(VideoTrackData.listFromJson(jsonString))

            try {
                videoController.setVideoTracks(videoTrackList)
            } catch (e: Exception) {
                // a failing controller must not keep the listeners from being notified
                Logger.error(logTag, "setting video tracks failed: ${e.message}")
            }

            post {
                listeners.onVideoTracks(videoTrackList)
            }
        }

        override fun onVideoTrackChange(fromJsonString: String, toJsonString: String) {
            try {
                // from may stay null and is passed on as it is.
                val from = VideoTrack.wrapOrNull(VideoTrackData.fromJson(fromJsonString))
                val to = VideoTrack.wrapOrNull(VideoTrackData.fromJson(toJsonString))

                try {
                    // If to is null, the NullPointerException bypasses this catch, reaches the
                    // outer RuntimeException catch and becomes an "invalid json format"
                    // SyeException with no listener post.
                    videoController.setVideoTrack(to!!)
                } catch (e: SyeException) {
                    Logger.error(logTag, "start video failed: ${e.message}")
                    submitTask(object: VideoTask("reportError from onVideoTrackChange callback") {
                        override fun execute() {
                            nativeSyePlayer?.let {
                                // to is non-null here, since to!! above already passed before the
                                // controller threw.
                                it.reportPlayerError(ErrorCode.UnsupportedVideoFormat.code, to?.trackId.toString())
                            }
                        }
                    })
                }

                post {
                    // Still posted after a controller failure, so listeners learn of the change
                    // even when playback of the new track failed.
                    listeners.onVideoTrackChange(from, to!!)
                }
            } catch (e: RuntimeException) {
                throw SyeException("onVideoTrackChange invalid json format ${e.message}")
            }
        }

        override fun onAudioTracks(jsonString: String) {
            // As with video tracks, parsing sits outside the try, so bad JSON throws to the
            // caller.
            val audioTrackList = SyeAudioTrackWrapper.TrackFactory.createTracks(AudioTrackData.listFromJson(jsonString))

            try {
                audioController.onAudioTracks(audioTrackList)
            } catch (e: Exception) {
                // a failing controller must not keep the listeners from being notified
                Logger.error(logTag, "setting audio tracks failed: ${e.message}")
            }

            post {
                listeners.onAudioTracks(audioTrackList)
            }
        }

        override fun onAudioTrackChange(fromJsonString: String, toJsonString: String) {
            try {
                // Unlike video, both tracks come from the TrackFactory. A null to fails at to!!
                // and ends in the outer catch.
                val from = SyeAudioTrackWrapper.TrackFactory.create(AudioTrackData.fromJson(fromJsonString))
                val to = SyeAudioTrackWrapper.TrackFactory.create(AudioTrackData.fromJson(toJsonString))

                try {
                    audioController.onAudioTrackChange(from, to!!)
                } catch (e: SyeException) {
                    Logger.error(logTag, "start audio failed: ${e.message}")
                    submitTask(object: VideoTask("reportError from onAudioTrackChange callback") {
                        override fun execute() {
                            nativeSyePlayer?.let {
                                it.reportPlayerError(ErrorCode.UnsupportedAudioFormat.code, to?.trackId.toString())
                            }
                        }
                    })
                }

                post {
                    listeners.onAudioTrackChange(from, to!!)
                }
            } catch (e: RuntimeException) {
                throw SyeException("onAudioTrackChange invalid json format ${e.message}")
            }
        }

        override fun onAvailableClosedCaptionsChannels(jsonArray: String) {
            try {
                val ccChannels = ChannelIndex.fromJsonArray(jsonArray, ArrayList())
                // A non-empty list starts the caption manager, while an empty one leaves it in its
                // current state.
                if (!ccChannels.isEmpty()) {
                    closedCaptionManager.start()
                }
                post {
                    // The listeners get a fresh copy of the parsed list.
                    listeners.onAvailableClosedCaptionChannels(ArrayList(ccChannels))
                }
            } catch (e: JSONException) {
                throw SyeException("onAvailableClosedCaptionsChannels invalid json format: ${e.message}")
            }
        }

        override fun onAvailableClosedCaptionsServices(jsonArray: String) {
            try {
                val ccServices = ServiceIndex.fromJsonArray(jsonArray, ArrayList())
                // Services start the same caption manager as channels do.
                if (!ccServices.isEmpty()) {
                    closedCaptionManager.start()
                }

                post {
                    listeners.onAvailableDTVClosedCaptionServices(ArrayList(ccServices))
                }
            } catch (e: JSONException) {
                throw SyeException("onAvailableClosedCaptionsChannels invalid json format: ${e.message}")
            }
        }

        override fun onAvailableAudioLanguages(audioLanguages: Array<String>) {
            post {
                // The array is turned into a list inside the post, on the handler thread.
                val languages = listOf(*audioLanguages)
                listeners.onAvailableAudioLanguages(languages)
            }
        }

        override fun onDiagnosticData(data: String) {
            post {
                // The raw string is wrapped on the handler thread, not on the calling thread.
                val diagnosticData = SyeDiagnosticData(data)
                listeners.onDiagnosticsData(diagnosticData)
            }
        }

        override fun onNotificationMessage(jsonString: String, byteArrays: Array<ByteArray>) {
            val generatedMessage = MessageEvent.fromJson(jsonString, byteArrays)
            // A null parse result still posts a runnable, which then delivers nothing.
            val message: ISyeNotificationMessage? = generatedMessage?.let { SyeNotificationMessage(generatedMessage) }
            post {
                if (message != null) {
                    listeners.onNotificationMessage(message)
                }
            }
        }

        override fun onStopInternal() {
            // Releases the controllers directly, without posting.
            releaseControllers()
        }
    }

    /**
     * Reports surface events to the listeners on the thread that calls it, not through
     * callbackHandler.
     */
    internal inner class PlayerSurfaceListener(displaySurface: DisplaySurface) : SurfaceFrameCallback(displaySurface) {

        override fun onPresentationTime(presentationTime: Long) {
            // Nothing is reported once the callback has no surface.
            val surface = displaySurface ?: return

            listeners.onFirstFrameRendered(surface, presentationTime)
            // Each presentation-time report posts ShowViewsRunnable on the main looper after the
            // listeners were told.
            postClearDisplay()
        }

        override fun onResize(width: Int, height: Int) {
            val surface = displaySurface ?: return

            listeners.onVideoSizeChanged(surface, width, height)
        }
    }

    private fun postClearDisplay() {
        // A new main-looper Handler is made on each call, bound to this player.
        Handler(Looper.getMainLooper()).post(ShowViewsRunnable(this))
    }

    inner class PlayerQueryWrapper : IBazPlayerQueryWrapper {

        override fun getViewResolutions(): String {
            // Example: two surfaces with resolutions A and B build "A,B," and the trailing comma
            // is cut to give "A,B". With no surfaces the result is the empty string.
            var resolutions = ""
            for (s in videoController.getSurfaces()) {
                resolutions += "${s.resolution},"
            }
            return if (resolutions.isEmpty()) "" else resolutions.substring(0, resolutions.length - 1)
        }
    }

    companion object {
        /**
         * Shared by every instance and advanced once per constructed player.
         */
        private var instanceCount = 1
    }
}
