/*
 * Wraps the SyeSystem in a JNISyeSystem and passes it to the native player's updateSyeSystem call
 * for its current reference.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.internal.JNISyeSystem

class UpdateSyeSystemTask(private val syePlayer: SyePlayerImpl,
                          private val syeSystem: SyeSystem,
                          s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.updateSyeSystem(it.nativeRef, JNISyeSystem(syeSystem))
        }
    }
}
