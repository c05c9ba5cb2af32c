/*
 * Sends the chosen ChannelIndex to the native player as its raw value, the reverse of the channel
 * read that maps back through fromValue.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex

class SelectCaptionsChannelTask(private val syePlayer: SyePlayerImpl,
                                private val index: ChannelIndex,
                                s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.selectClosedCaptionsChannel(it.nativeRef, index.value)
        }
    }
}
