/*
 * Wraps one native player configuration, exposing its timing and bitrate settings as Kotlin
 * properties that read and write the native object through its reference on every access. That
 * reference is also exposed as nativeHandle and wrapped in an adaptor, so all three views share
 * the same native state.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.internal.NativeAdaptor
import com.valvovik.sye.syeClient.internal.NativePlayerConfig
import com.valvovik.sye.syeClient.internal.NativeSyePlayerConfig

open class SyePlayerConfig {

    /**
     * Must stay declared above nativeHandle and nativeHandleWrapper, since property initializers
     * run in declaration order and both read its nativeRef.
     */
    private val nativeConfig = NativeSyePlayerConfig()

    internal val nativeHandle = nativeConfig.nativeRef

    private val nativeHandleWrapper = NativeAdaptor(NativePlayerConfig(nativeConfig.nativeRef))

    /**
     * Kept in Kotlin only; nothing here passes it to the native config.
     */
    var continuePlaybackInBackground: Boolean = false

    /**
     * No value is cached, so reads always return the current native setting.
     */
    var presentationDelayMillis: Int
        get() = nativeConfig.getPresentationDelayMillis(nativeConfig.nativeRef)
        set(millis) = nativeConfig.setPresentationDelayMillis(nativeConfig.nativeRef, millis)

    var loadingStallHoldOffDurationMillis: Int
        get() = nativeConfig.getLoadingStallHoldOffDurationMillis(nativeConfig.nativeRef)
        set(millis) = nativeConfig.setLoadingStallHoldOffDurationMillis(nativeConfig.nativeRef, millis)

    var playingStallHoldOffDurationMillis: Int
        get() = nativeConfig.getPlayingStallHoldOffDurationMillis(nativeConfig.nativeRef)
        set(millis) = nativeConfig.setPlayingStallHoldOffDurationMillis(nativeConfig.nativeRef, millis)

    var playingStallThresholdMillis: Int
        get() = nativeConfig.getPlayingStallThresholdMillis(nativeConfig.nativeRef)
        set(millis) = nativeConfig.setPlayingStallThresholdMillis(nativeConfig.nativeRef, millis)

    var stallPlayingThresholdMillis: Int
        get() = nativeConfig.getStallPlayingThresholdMillis(nativeConfig.nativeRef)
        set(millis) = nativeConfig.setStallPlayingThresholdMillis(nativeConfig.nativeRef, millis)

    var preferredInitialBitrate: Int
        get() = nativeConfig.getPreferredInitialBitrate(nativeConfig.nativeRef)
        set(bitrate) = nativeConfig.setPreferredInitialBitrate(nativeConfig.nativeRef, bitrate)

    init {
        // Runs after the property initializers, so every new config starts with super burst
        // allowed.
        nativeConfig.setAllowSuperBurst(nativeConfig.nativeRef, true)
    }
}
