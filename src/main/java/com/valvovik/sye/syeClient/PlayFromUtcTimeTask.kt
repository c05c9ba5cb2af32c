/*
 * Starts playback of the request's channel from the given UTC time; only channelId is read from
 * the request.
 */
package com.valvovik.sye.syeClient

class PlayFromUtcTimeTask(private val syePlayer: SyePlayerImpl,
                          private val request: SyePlayRequest,
                          private val utcTime: Long,
                          s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.playFromUtcTime(it.nativeRef, request.channelId, utcTime)
        }
    }
}
