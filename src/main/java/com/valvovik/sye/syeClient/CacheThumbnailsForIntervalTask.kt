/*
 * Task asking the native player to cache thumbnails between begin and end, both passed unchanged.
 */
package com.valvovik.sye.syeClient

class CacheThumbnailsForIntervalTask(
    private val syePlayer: SyePlayerImpl,
    private val begin: Long,
    private val end: Long,
    name: String
) : VideoTask(name) {

    override fun execute() { syePlayer.nativeSyePlayer!!.run { cacheThumbnailsForInterval(nativeRef, begin, end) } }


}
