package com.valvovik.sye.syeClient

/**
 * positionMsAndOffset is forwarded as one Long, and only request.channelId is used.
 */
class PlayWithOffsetTask(private val syePlayer: SyePlayerImpl,
                         private val request: SyePlayRequest,
                         private val positionMsAndOffset: Long,
                         s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.playWithOffset(it.nativeRef, request.channelId, positionMsAndOffset)
        }
    }
}
