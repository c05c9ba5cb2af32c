/*
 * Returns the SyeDTVCCSettings object that the native player gives for its reference, with no
 * conversion.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings

class GetDtvccSettingsTask (private val syePlayer: SyePlayerImpl, s: String) : ValueTask<SyeDTVCCSettings>(s) {
    override fun execute(): SyeDTVCCSettings {
        return syePlayer.nativeSyePlayer!!.let { it.getDTVCCSettings(it.nativeRef) }
    }
}
