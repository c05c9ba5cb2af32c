package com.valvovik.sye.syeClient

class PlayFromLiveTask(
    private val request: SyePlayRequest,
    name: String?
) : PlayerTask(name) {

    /**
     * Only the request's channel id reaches the player; no other request field is read here.
     */
    override fun execute() { player!!.run { playFromLive(nativeRef, request.channelId) } }


}
