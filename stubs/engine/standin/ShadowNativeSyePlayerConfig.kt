// Stand-in for the native player config of the engine syendk: this Robolectric shadow replaces the
// external funs of NativeSyePlayerConfig. Each config is a map of its settings (0 = not set), kept
// under its ref until delete; the player created with that ref reads it.
package standin

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.valvovik.sye.syeClient.internal.NativeSyePlayerConfig", isInAndroidSdk = false)
class ShadowNativeSyePlayerConfig {
    @Implementation
    fun create(deviceSupportsHEVC: Boolean): Long {
        val ref = ShadowNativeSyeAPI.newRef()
        ShadowNativeSyeAPI.configs[ref] = mutableMapOf("deviceSupportsHEVC" to deviceSupportsHEVC, "allowSuperBurst" to false,
            "loadingStallHoldOffDurationMillis" to 0, "playingStallHoldOffDurationMillis" to 0,
            "playingStallThresholdMillis" to 0, "stallPlayingThresholdMillis" to 0,
            "preferredInitialBitrate" to 0, "presentationDelayMillis" to 0)
        return ref
    }

    @Implementation
    fun delete(ref: Long) {
        ShadowNativeSyeAPI.configs.remove(ref)
    }

    @Implementation
    fun getLoadingStallHoldOffDurationMillis(ref: Long) = get(ref, "loadingStallHoldOffDurationMillis")

    @Implementation
    fun setLoadingStallHoldOffDurationMillis(ref: Long, millis: Int) = set(ref, "loadingStallHoldOffDurationMillis", millis)

    @Implementation
    fun getPlayingStallHoldOffDurationMillis(ref: Long) = get(ref, "playingStallHoldOffDurationMillis")

    @Implementation
    fun setPlayingStallHoldOffDurationMillis(ref: Long, millis: Int) = set(ref, "playingStallHoldOffDurationMillis", millis)

    @Implementation
    fun getPlayingStallThresholdMillis(ref: Long) = get(ref, "playingStallThresholdMillis")

    @Implementation
    fun setPlayingStallThresholdMillis(ref: Long, millis: Int) = set(ref, "playingStallThresholdMillis", millis)

    @Implementation
    fun getStallPlayingThresholdMillis(ref: Long) = get(ref, "stallPlayingThresholdMillis")

    @Implementation
    fun setStallPlayingThresholdMillis(ref: Long, millis: Int) = set(ref, "stallPlayingThresholdMillis", millis)

    @Implementation
    fun setPreferredInitialBitrate(ref: Long, bitrate: Int) = set(ref, "preferredInitialBitrate", bitrate)

    @Implementation
    fun getPreferredInitialBitrate(ref: Long) = get(ref, "preferredInitialBitrate")

    @Implementation
    fun getPresentationDelayMillis(ref: Long) = get(ref, "presentationDelayMillis")

    @Implementation
    fun setPresentationDelayMillis(ref: Long, millis: Int) = set(ref, "presentationDelayMillis", millis)

    @Implementation
    fun setAllowSuperBurst(ref: Long, allow: Boolean) = set(ref, "allowSuperBurst", allow)

    private fun get(ref: Long, key: String) = ShadowNativeSyeAPI.configs.getValue(ref)[key] as Int

    private fun set(ref: Long, key: String, value: Any) {
        ShadowNativeSyeAPI.configs.getValue(ref)[key] = value
    }
}
