/*
 * Starts playback of the requested channel through the native player when executed, throwing if
 * the native player is already null.
 */
package com.valvovik.sye.syeClient

/**
 * offset is forwarded unchanged, and only request.channelId is used.
 */
class PlayWithOffsetTask(private val syePlayer: SyePlayerImpl,
                         private val request: SyePlayRequest,
                         private val offset: Long,
                         s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.playWithOffset(it.nativeRef, request.channelId, offset)
        }
    }
}
