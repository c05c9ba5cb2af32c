/*
 * Logs the requested type at debug level, then sets the closed-captions type on the native player
 * using the type's raw value.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.closedCaptions.CCType

class SetCaptionsTypeTask(private val syePlayer: SyePlayerImpl,
                          private val type: CCType,
                          s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.logger.debug(syePlayer.tag, "setting ClosedCaptionsType to" + type)
        syePlayer.nativeSyePlayer!!.let {
            it.selectClosedCaptionsType(it.nativeRef, type.value)
        }
    }
}
