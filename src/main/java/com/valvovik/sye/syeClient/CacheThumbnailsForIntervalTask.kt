package com.valvovik.sye.syeClient

class CacheThumbnailsForIntervalTask(
    private val begin: Long,
    private val end: Long,
    name: String?
) : PlayerTask(name) {

    /**
     * begin and end are passed to the native call with no check here.
     */
    override fun execute() { player!!.run { cacheThumbnailsForInterval(nativeRef, begin, end) } }


}
