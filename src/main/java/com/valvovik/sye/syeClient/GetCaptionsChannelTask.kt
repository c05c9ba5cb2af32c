/*
 * Reads the selected closed-captions channel from the native player as a raw value and maps it to
 * a ChannelIndex through fromValue.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex

class GetCaptionsChannelTask(private val syePlayer: SyePlayerImpl, s: String) : ValueTask<ChannelIndex>(s) {
    override fun execute(): ChannelIndex {
        return ChannelIndex.fromValue(syePlayer.nativeSyePlayer!!.let {
            it.getSelectedClosedCaptionsChannel(it.nativeRef)
        })
    }
}
