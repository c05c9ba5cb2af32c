/*
 * Reads the selected closed-captions service from the native player as a raw value and maps it to
 * a ServiceIndex through fromValue.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex

class GetCaptionsServiceTask(private val syePlayer: SyePlayerImpl, s: String) : ValueTask<ServiceIndex>(s) {
    override fun execute(): ServiceIndex {
        return ServiceIndex.fromValue(syePlayer.nativeSyePlayer!!.let {
            it.getSelectedClosedCaptionsService(it.nativeRef)
        })
    }
}
