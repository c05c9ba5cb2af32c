package com.valvovik.sye.syeClient

class CacheThumbnailsFromLiveTask(
    private val thumbnailCount: Int,
    name: String?
) : PlayerTask(name) {

    /**
     * thumbnailCount is forwarded as is; no range check happens here.
     */
    override fun execute() { player!!.run { cacheThumbnailsFromLive(nativeRef, thumbnailCount) } }


}
