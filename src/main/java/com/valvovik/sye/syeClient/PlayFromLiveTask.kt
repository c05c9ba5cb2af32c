/*
 * Task telling the native player to play from live, using only the request's channelId.
 */
package com.valvovik.sye.syeClient

class PlayFromLiveTask(
    private val syePlayer: SyePlayerImpl,
    private val request: SyePlayRequest,
    name: String
) : VideoTask(name) {

    override fun execute() { syePlayer.nativeSyePlayer!!.run { playFromLive(nativeRef, request.channelId) } }


}
