/*
 * Holds a player's registered listeners in one copy-on-write list per listener kind and passes
 * each player event to every listener of the matching kind, in the order they were added. Each
 * on-method loops over its list with forEach, which walks a snapshot, so a listener added or
 * removed during dispatch does not disturb the loop and only affects later events. Listeners are
 * called synchronously on the thread that raises the event. An exception thrown by one listener
 * ends the loop, skipping the rest, and propagates to the caller. Two events, first frame and
 * video size, only go to the log.
 */
package com.valvovik.sye.syeClient.common

import com.valvovik.sye.syeClient.SyeDiagnosticData
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack
import com.valvovik.sye.syeClient.drm.SyeDRMKeyIdentifier
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex
import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage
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
import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo
import com.valvovik.sye.syeClient.video.ISyeVideoTrack
import com.valvovik.sye.syeClient.video.display.DisplaySurface
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A player's listeners, one list per kind. The lists may be changed from any thread while the
 * callback thread dispatches to them.
 */
internal class PlayerListeners {
    /**
     * This log tag is used only by the two log-only events at the end.
     */
    private val tag = "PlayerListeners"

    /**
     * Copy-on-write makes each add or remove copy the whole array, while iteration takes no lock.
     * The lists are public vals, so code outside the class can change them directly.
     */
    val errorListeners = CopyOnWriteArrayList<IErrorListener>()
    val diagnosticsListeners = CopyOnWriteArrayList<IDiagnosticsListener>()
    val stateChangeListeners = CopyOnWriteArrayList<IStateChangeListener>()
    val teardownListeners = CopyOnWriteArrayList<ITeardownListener>()
    val timelineListeners = CopyOnWriteArrayList<ITimelineListener>()
    val notificationListeners = CopyOnWriteArrayList<INotificationListener>()
    val videoTrackListeners = CopyOnWriteArrayList<IVideoTrackListener>()
    val audioTrackListeners = CopyOnWriteArrayList<IAudioTrackListener>()
    val audioLanguagesListeners = CopyOnWriteArrayList<IAudioLanguagesListener>()
    val closedCaptionListeners = CopyOnWriteArrayList<IClosedCaptionListener>()
    val dtvClosedCaptionListeners = CopyOnWriteArrayList<IDTVClosedCaptionListener>()
    val drmKeysListeners = CopyOnWriteArrayList<IDRMKeysListener>()
    val egressInfoListeners = CopyOnWriteArrayList<IEgressInfoListener>()

    /**
     * Only error listeners have an add method here. add does not check for duplicates, so a
     * listener added twice hears each error twice.
     */
    fun addErrorListener(listener: IErrorListener) {
        errorListeners.add(listener)
    }

    /**
     * With no listeners registered, the event is dropped without notice.
     */
    fun onError(error: SyePlayerError, message: String) {
        errorListeners.forEach { it.onError(error, message) }
    }

    /**
     * retryMillis is passed on unchanged as the listener's retryInMillis.
     */
    fun onErrorRetry(error: SyePlayerError, message: String, retryMillis: Int) {
        errorListeners.forEach { it.onErrorRetry(error, message, retryMillis) }
    }

    fun onStateChange(from: SyePlayerState, to: SyePlayerState) {
        stateChangeListeners.forEach { it.onStateChange(from, to) }
    }

    fun onTeardown() {
        teardownListeners.forEach { it.onTeardown() }
    }

    fun onTimelineUpdate(timelineInfo: ISyeTimelineInfo) {
        timelineListeners.forEach { it.onTimelineUpdate(timelineInfo) }
    }

    fun onNotificationMessage(message: ISyeNotificationMessage) {
        notificationListeners.forEach { it.onNotificationMessage(message) }
    }

    fun onVideoTracks(videoTracks: List<ISyeVideoTrack>) {
        videoTrackListeners.forEach { it.onVideoTracks(videoTracks) }
    }

    /**
     * from may be null and to never is; both are forwarded exactly as received.
     */
    fun onVideoTrackChange(from: ISyeVideoTrack?, to: ISyeVideoTrack) {
        videoTrackListeners.forEach { it.onVideoTrackChange(from, to) }
    }

    fun onAudioTracks(audioTracks: List<ISyeAudioTrack>) {
        audioTrackListeners.forEach { it.onAudioTracks(audioTracks) }
    }

    fun onAudioTrackChange(from: ISyeAudioTrack?, to: ISyeAudioTrack) {
        audioTrackListeners.forEach { it.onAudioTrackChange(from, to) }
    }

    fun onAvailableAudioLanguages(audioLanguages: List<String>) {
        audioLanguagesListeners.forEach { it.onAvailableAudioLanguages(audioLanguages) }
    }

    fun onAvailableClosedCaptionChannels(channels: List<ChannelIndex>) {
        closedCaptionListeners.forEach { it.onAvailableClosedCaptionChannels(channels) }
    }

    fun onAvailableDTVClosedCaptionServices(services: List<ServiceIndex>) {
        dtvClosedCaptionListeners.forEach { it.onAvailableDTVClosedCaptionServices(services) }
    }

    fun onRequestDecryptionKeys(keyIds: List<SyeDRMKeyIdentifier>) {
        drmKeysListeners.forEach { it.onRequestDecryptionKeys(keyIds) }
    }

    /**
     * Listeners get the same SyeDiagnosticData object, not a copy each.
     */
    fun onDiagnosticsData(data: SyeDiagnosticData) {
        diagnosticsListeners.forEach { it.onDiagnosticsData(data) }
    }

    /**
     * The three egress timings share egressInfoListeners, so one IEgressInfoListener receives all
     * three, each forwarded unchanged.
     */
    fun onEgressContact(timeToResponseMillis: Int) {
        egressInfoListeners.forEach { it.onEgressContact(timeToResponseMillis) }
    }

    fun onEgressAllocated(allocationTimeMillis: Int) {
        egressInfoListeners.forEach { it.onEgressAllocated(allocationTimeMillis) }
    }

    fun onTimeToFirstFrame(egressTTFFMillis: Int, totalTTFFMillis: Int) {
        egressInfoListeners.forEach { it.onTimeToFirstFrame(egressTTFFMillis, totalTTFFMillis) }
    }

    /**
     * No listener kind hears of the first frame; it is only logged.
     */
    fun onFirstFrameRendered(surface: DisplaySurface, presentationTime: Long) {
        // The surface appears in the log through its toString, and presentationTime as the raw
        // Long.
        Logger.log(tag, "first frame rendered on $surface at $presentationTime")
    }

    /**
     * No listener kind hears of size changes; they are only logged.
     */
    fun onVideoSizeChanged(surface: DisplaySurface, width: Int, height: Int) {
        // For example, width 1920 and height 1080 are logged as "1920x1080".
        Logger.log(tag, "video size of $surface changed to ${width}x$height")
    }
}
