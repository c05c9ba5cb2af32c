package com.valvovik.sye.syeClient

class GetSourceStringTask(
    name: String?
) : CallableTask<String?>(name) {

    /**
     * An empty channel id is returned as null, never as an empty string.
     */
    override fun call(): String? { return if (player!!.run { currentChannelId() }.isEmpty()) { null } else { player!!.run { currentChannelId() } } }
}
