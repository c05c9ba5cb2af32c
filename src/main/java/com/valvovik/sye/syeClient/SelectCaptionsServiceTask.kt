/*
 * Sends the chosen ServiceIndex to the native player as its raw value, the reverse of the service
 * read that maps back through fromValue.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex

class SelectCaptionsServiceTask(private val syePlayer: SyePlayerImpl,
                                private val index: ServiceIndex,
                                s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.selectClosedCaptionsService(it.nativeRef, index.value)
        }
    }
}
