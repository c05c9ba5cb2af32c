/*
 * Wraps one native player behind the Long handle that create returns while the object is built.
 * The constructor passes the system, the callback and query wrappers and a config handle to
 * create, and the result becomes nativeRef. Most methods are thin external calls that take the
 * handle as an explicit argument, so callers pass nativeRef themselves. currentChannelId,
 * reportPlayerError and pollNextEvent pass it for them. Results come back as plain values,
 * strings, a DatafulJsonString or the audio and DTVCC settings objects.
 */
package com.valvovik.sye.syeClient.internal

import com.valvovik.sye.syeClient.ISyePlayerSynchronizationCallback
import com.valvovik.sye.syeClient.audio.SyeAudioSettings
import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings

/**
 * Kotlin handle to a native player, created with the native config that nativeConfigRef names.
 */
internal class NativeSyePlayer(syeSystem: JNISyeSystem, nativeSyePlayerCallback: IBazPlayerCallbackWrapper, nativeConfigRef: Long, nativeBazPlayerQuery: IBazPlayerQueryWrapper) {
    /**
     * Assigned once in init; this is the value to pass wherever a method takes nativeRef or ref.
     */
    val nativeRef: Long

    /**
     * The constructor only assigns the nativeRef field.
     */
    init {
        // Argument order differs from the constructor: create takes the query wrapper before the
        // config handle.
        nativeRef = create(syeSystem, nativeSyePlayerCallback, nativeBazPlayerQuery, nativeConfigRef)
    }

    /**
     * Read from native code on every access; nothing is cached on the Kotlin side.
     */
    val currentChannelId: String
        get() = getCurrentChannelId(nativeRef)

    external fun getSelectedClosedCaptionsType(nativeRef: Long): Int

    external fun getSelectedClosedCaptionsChannel(nativeRef: Long): Int

    external fun getSelectedClosedCaptionsService(nativeRef: Long): Int

    /**
     * Always passes a non-null message, although reportError itself accepts null.
     */
    fun reportPlayerError(errorValue: Int, message: String) {
        reportError(nativeRef, errorValue, message)
    }


    external fun teardown(ref: Long)

    private external fun getCurrentChannelId(nativeRef: Long): String


    external fun getPlayerState(nativeRef: Long): Int


    external fun getAvailableAudioLanguages(nativeRef: Long): String?

    external fun getAudioTracks(nativeRef: Long): String?


    external fun getSelectedAudioLanguage(nativeRef: Long): String?

    external fun selectAudioLanguage(ref: Long, language: String)
    external fun selectClosedCaptionsType(nativeRef: Long, value: Int)
    external fun selectClosedCaptionsChannel(nativeRef: Long, value: Int)
    external fun selectClosedCaptionsService(nativeRef: Long, value: Int)


    external fun getCurrentAudioTrack(nativeRef: Long): String

    external fun getStatistics(nativeRef: Long): String?


    external fun getAvailableClosedCaptionsChannels(nativeRef: Long): String?
    external fun getAvailableClosedCaptionsServices(nativeRef: Long): String?


    external fun getThumbnail(nativeRef: Long, utcTimeMillis: Long, toleranceMillis: Int, searchPredicate: Int): DatafulJsonString
    external fun cacheThumbnailsForInterval(ref: Long, startUtc: Long, endUtc: Long)
    external fun cacheThumbnailsFromLive(ref: Long, duration: Int)

    external fun getAudioSettings(nativeRef: Long): SyeAudioSettings
    external fun setAudioSettings(nativeRef: Long, settings: SyeAudioSettings)
    external fun setDTVCCSettings(nativeRef: Long, settings: SyeDTVCCSettings)
    external fun getDTVCCSettings(nativeRef: Long): SyeDTVCCSettings

    private external fun reportError(nativeRef: Long, errorValue: Int, message: String?)

    external fun reportWarning(nativeRef: Long, errorValue: Int, message: String?)
    external fun playResume(ref: Long)
    /**
     * All three play calls take a channel ID, while playResume takes only the handle.
     */
    external fun playFromUtcTime(ref: Long, channelID: String, utcTimePosMillis: Long)
    external fun playWithOffset(ref: Long, channelID: String, offset: Long)
    external fun playFromLive(ref: Long, channelID: String)
    external fun setPreferredBitrateFiltering(ref: Long, minBitrate: Int, maxBitrate: Int)
    external fun updateSyeSystem(ref: Long, syeSystem: JNISyeSystem)

    external fun stop(ref: Long)

    external fun addDecryptionKeys(nativeRef: Long, keys: JNISyeDRMKeys)

    external fun getVideoTracks(ref: Long): String

    external fun isDiagnosticReportingStarted(ref: Long): Boolean
    external fun startDiagnosticReporting(ref: Long)
    external fun stopDiagnosticReporting(ref: Long)
    external fun stopInfluxReporting(ref: Long)

    external fun getCurrentVideoTrack(ref: Long): String
    external fun synchronize(nativeRef: Long, callback: ISyePlayerSynchronizationCallback)

    /**
     * Calls the private poll with this player's handle, so callers need not pass nativeRef.
     */
    fun pollNextEvent(): Long {
        return poll(nativeRef)
    }

    /**
     * The Long returned here becomes nativeRef.
     */
    private external fun create(syeSystem: JNISyeSystem, nativeSyePlayerCallback: IBazPlayerCallbackWrapper, nativeBazPlayerQuery: IBazPlayerQueryWrapper, nativeConfigRef: Long): Long

    private external fun poll(ref: Long): Long
}
