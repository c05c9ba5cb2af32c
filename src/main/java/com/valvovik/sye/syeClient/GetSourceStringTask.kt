/*
 * Task returning the native player's current channel id, or null when that id is an empty string.
 */
package com.valvovik.sye.syeClient

class GetSourceStringTask(
    private val syePlayer: SyePlayerImpl,
    name: String
) : ValueTask<String?>(name) {

    override fun execute(): String? { return if (syePlayer.nativeSyePlayer!!.run { currentChannelId }.isEmpty()) { null } else { syePlayer.nativeSyePlayer!!.run { currentChannelId } } }
}
