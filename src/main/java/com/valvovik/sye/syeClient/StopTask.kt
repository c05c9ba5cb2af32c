/*
 * Task that calls stop on the native player with its nativeRef.
 */
package com.valvovik.sye.syeClient

class StopTask(
    private val syePlayer: SyePlayerImpl,
    name: String
) : VideoTask(name) {

    override fun execute() { syePlayer.nativeSyePlayer!!.run { stop(nativeRef) } }


}
