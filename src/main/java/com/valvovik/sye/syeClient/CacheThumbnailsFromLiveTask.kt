package com.valvovik.sye.syeClient

class CacheThumbnailsFromLiveTask(
    private val syePlayer: SyePlayerImpl,
    private val thumbnailCount: Int,
    name: String
) : VideoTask(name) {

    /**
     * thumbnailCount is forwarded as is; no range check happens here.
     */
    override fun execute() { syePlayer.nativeSyePlayer!!.run { cacheThumbnailsFromLive(nativeRef, thumbnailCount) } }


}
