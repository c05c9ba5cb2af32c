/*
 * Hands the settings object directly to the native player for its current reference when the task
 * is executed.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings

class SetDtvccSettingsTask(private val syePlayer: SyePlayerImpl, private val settings: SyeDTVCCSettings, s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.setDTVCCSettings(it.nativeRef, settings)
        }
    }
}
