/*
 * Creates a native player configuration on construction and hands its handle to delete from
 * finalize. init decides HEVC support, treating SDK levels below 21 as unsupported without asking
 * VideoDecoderUtil, and passes that flag to create. The returned handle is nativeRef, which every
 * getter and setter takes explicitly.
 */
package com.valvovik.sye.syeClient.internal

import android.os.Build
import com.valvovik.sye.syeClient.video.asyncdecoder.VideoDecoderUtil

internal class NativeSyePlayerConfig {
    val nativeRef: Long

    /**
     * Volatile flag that keeps finalize from calling delete more than once.
     */
    @Volatile
    private var deleted = false

    init {
        val deviceSupportsHEVC: Boolean =
            if (Build.VERSION.SDK_INT < 21) false else VideoDecoderUtil.isHevcSupported()
        nativeRef = create(deviceSupportsHEVC)
    }

    /**
     * Runs only when the garbage collector finalizes this object, so delete is reached at most
     * once and only then.
     */
    protected fun finalize() {
        if (!deleted) {
            deleted = true
            delete(nativeRef)
        }
    }

    external fun getLoadingStallHoldOffDurationMillis(ref: Long): Int
    external fun setLoadingStallHoldOffDurationMillis(ref: Long, millis: Int)
    external fun getPlayingStallHoldOffDurationMillis(ref: Long): Int
    external fun setPlayingStallHoldOffDurationMillis(ref: Long, millis: Int)
    external fun getPlayingStallThresholdMillis(ref: Long): Int
    external fun setPlayingStallThresholdMillis(ref: Long, millis: Int)
    external fun getStallPlayingThresholdMillis(ref: Long): Int
    external fun setStallPlayingThresholdMillis(ref: Long, millis: Int)

    external fun setPreferredInitialBitrate(ref: Long, bitrate: Int)
    external fun getPreferredInitialBitrate(ref: Long): Int

    external fun getPresentationDelayMillis(ref: Long): Int
    external fun setPresentationDelayMillis(ref: Long, millis: Int)


    external fun setAllowSuperBurst(ref: Long, allow: Boolean)

    private external fun create(deviceSupportsHEVC: Boolean): Long

    private external fun delete(ref: Long)
}
