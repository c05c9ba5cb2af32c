package com.valvovik.sye.syeClient

class CacheThumbnailsFromLiveTask(
    private val syePlayer: SyePlayerImpl,
    private val durationMillis: Int,
    name: String
) : VideoTask(name) {

    /**
     * durationMillis is forwarded as is; no range check happens here.
     */
    override fun execute() { syePlayer.nativeSyePlayer!!.run { cacheThumbnailsFromLive(nativeRef, durationMillis) } }


}
