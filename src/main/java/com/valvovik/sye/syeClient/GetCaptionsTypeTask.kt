/*
 * Reads the selected closed-captions type from the native player as a raw value and converts it to
 * a CCType.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.closedCaptions.CCType

class GetCaptionsTypeTask(private val syePlayer: SyePlayerImpl, s: String) : ValueTask<CCType>(s) {
    override fun execute(): CCType {
        return CCType.fromValue(syePlayer.nativeSyePlayer!!.let {
            it.getSelectedClosedCaptionsType(it.nativeRef)
        })
    }
}
