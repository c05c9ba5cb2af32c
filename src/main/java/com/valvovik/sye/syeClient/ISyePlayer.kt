/*
 * Declares what a Sye player offers its host app: start playback of a channel from live, from a
 * UTC time or at an offset, pick audio languages and caption channels or services, attach video
 * and caption views, and register listeners that report state, tracks, errors, timing and DRM key
 * needs. Getters for the current pick (state, track, channel, language, caption index) may return
 * null, while list getters always return a list, which may be empty. DRM keys work as a round
 * trip: an IDRMKeysListener is told which key ids are needed, and the keys come back through
 * addDecryptionKeys.
 */
package com.valvovik.sye.syeClient

import android.view.SurfaceView
import android.view.TextureView
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack
import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings
import com.valvovik.sye.syeClient.drm.SyeDRMKey
import com.valvovik.sye.syeClient.generated.enums.SearchPredicate
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex
import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex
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
import com.valvovik.sye.syeClient.video.ISyeVideoTrack
import com.valvovik.sye.syeClient.view.ISyePlayerView
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView
import com.valvovik.sye.syeClient.view.SyeVideoSurfaceView

/**
 * A player of Sye channels, made by SyeAPI.createPlayer. Views are attached and detached on the
 * caller's thread; the other calls are queued on the player's own thread.
 */
interface ISyePlayer {
    fun stop()
    fun stopDiagnosticReporting()
    /**
     * IDiagnosticsListener receives reports only while reporting is started, and
     * isDiagnosticReportingStarted reads that setting back.
     */
    fun startDiagnosticReporting()
    fun playResume()
    /**
     * Nothing is returned here; the result arrives as a Long through the callback's onOffset.
     */
    fun synchronize(callback: ISyePlayerSynchronizationCallback)
    /**
     * The SyeSystem given holds the frontends, each a base URL with its credentials JSON, and its
     * vararg constructor allows any number of them, zero included.
     */
    fun updateSyeSystem(syeSystem: SyeSystem)
    fun cacheThumbnailsFromLive(durationMillis: Int)
    /**
     * Both bounds are UTC instants in milliseconds, start first, which is the same time base that
     * getThumbnail takes.
     */
    fun cacheThumbnailsForInterval(startIntervalUtcMillis: Long, endIntervalUtcMillis: Long)
    /**
     * There is one overload per listener kind, the same thirteen kinds that PlayerListeners keeps
     * a list for, and each has a removeListener counterpart.
     */
    fun addListener(listener: IErrorListener)
    fun addListener(listener: IDiagnosticsListener)
    fun addListener(listener: IStateChangeListener)
    fun addListener(listener: ITeardownListener)
    fun addListener(listener: ITimelineListener)
    fun addListener(listener: INotificationListener)
    fun addListener(listener: IVideoTrackListener)
    fun addListener(listener: IAudioTrackListener)
    fun addListener(listener: IAudioLanguagesListener)
    fun addListener(listener: IClosedCaptionListener)
    fun addListener(listener: IDTVClosedCaptionListener)
    fun addListener(listener: IDRMKeysListener)
    fun addListener(listener: IEgressInfoListener)
    /**
     * Video can go to an ISyePlayerView, a plain SurfaceView or TextureView, or a
     * SyeVideoSurfaceView, and captions to a SyeClosedCaptionView; each attach has a detach taking
     * the same view type.
     */
    fun attach(view: ISyePlayerView)
    fun attach(view: SurfaceView)
    fun attach(view: TextureView)
    fun attach(view: SyeVideoSurfaceView)
    fun attach(ccView: SyeClosedCaptionView)
    fun detach(view: ISyePlayerView)
    fun detach(view: SurfaceView)
    fun detach(view: TextureView)
    fun detach(view: SyeVideoSurfaceView)
    fun detach(ccView: SyeClosedCaptionView)
    /**
     * The languages the stream offers come from getAvailableAudioLanguages and from
     * IAudioLanguagesListener.
     */
    fun selectAudioLanguage(language: String)
    fun isDiagnosticReportingStarted(): Boolean
    /**
     * Channels are CEA-608 indices and services are CEA-708 indices, each with its own available
     * list, selected value and select call, while CCType chooses between the two kinds.
     */
    fun getSelectedClosedCaptionsChannel(): ChannelIndex?
    fun getPlayerState(): SyePlayerState?
    fun getThumbnail(utcTimeMillis: Long, toleranceMillis: Int, searchPredicate: SearchPredicate): ISyeThumbnail?
    fun getStatistics(): String
    /**
     * Current-item getters are nullable, but the list getters return non-null lists.
     */
    fun getCurrentVideoTrack(): ISyeVideoTrack?
    fun getVideoTracks(): List<ISyeVideoTrack>
    fun getCurrentAudioTrack(): ISyeAudioTrack?
    fun getAudioTracks(): List<ISyeAudioTrack>
    fun getCurrentChannelId(): String?
    fun getAvailableAudioLanguages(): List<String>
    fun getSelectedAudioLanguage(): String?
    fun getAvailableClosedCaptionsChannels(): List<ChannelIndex>
    fun getAvailableClosedCaptionsServices(): List<ServiceIndex>
    fun getSelectedClosedCaptionsService(): ServiceIndex?
    fun getSelectedCCType(): CCType
    fun getDTVCCSettings(): SyeDTVCCSettings
    fun isClosedCaptionsEnabled(): Boolean
    /**
     * Each way to start playback has a channel-id form and a SyePlayRequest form, and only the
     * request form carries isShouldClearDisplay.
     */
    fun playFromUtcTime(channelId: String, utcTimePosMillis: Long)
    fun playFromUtcTime(request: SyePlayRequest, utcTimePosMillis: Long)
    fun playFromLive(channelId: String)
    fun playWithOffset(channelId: String, offset: Long)
    fun playWithOffset(request: SyePlayRequest, offset: Long)
    fun playFromLive(request: SyePlayRequest)
    /**
     * This answers IDRMKeysListener.onRequestDecryptionKeys; each SyeDRMKey pairs a key with the
     * keyId it answers.
     */
    fun addDecryptionKeys(keys: List<SyeDRMKey>)
    /**
     * ITeardownListener.onTeardown is the matching notification.
     */
    fun teardown()
    fun removeListener(listener: IErrorListener)
    fun removeListener(listener: IDiagnosticsListener)
    fun removeListener(listener: IStateChangeListener)
    fun removeListener(listener: ITeardownListener)
    fun removeListener(listener: ITimelineListener)
    fun removeListener(listener: INotificationListener)
    fun removeListener(listener: IVideoTrackListener)
    fun removeListener(listener: IAudioTrackListener)
    fun removeListener(listener: IAudioLanguagesListener)
    fun removeListener(listener: IClosedCaptionListener)
    fun removeListener(listener: IDTVClosedCaptionListener)
    fun removeListener(listener: IDRMKeysListener)
    fun removeListener(listener: IEgressInfoListener)
    fun selectClosedCaptionsChannel(ccChannelIndex: ChannelIndex)
    fun selectClosedCaptionsService(ccServiceIndex: ServiceIndex)
    fun setClosedCaptionsEnabled(enabled: Boolean)
    fun setSelectedCCType(type: CCType)
    fun setPreferredBitrateFiltering(minBitrate: Int, maxBitrate: Int)
    fun setDTVCCSettings(value: SyeDTVCCSettings)
    fun getAudioVolume(): Float
    fun setAudioVolume(volume: Float)
}
