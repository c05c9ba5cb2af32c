/*
 * Passes the minimum and maximum bitrate in that order, as given and unchecked, to the native
 * preferred-filtering call.
 */
package com.valvovik.sye.syeClient

class SetBitrateFilteringTask(private val syePlayer: SyePlayerImpl, private val minBitrate: Int, private val maxBitrate: Int, s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.setPreferredBitrateFiltering(it.nativeRef, minBitrate, maxBitrate)
        }
    }
}
