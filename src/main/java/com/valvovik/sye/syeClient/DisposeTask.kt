/*
 * Polls the native player for its next event when executed, throwing if it is null.
 */
package com.valvovik.sye.syeClient

class DisposeTask(private val syePlayer: SyePlayerImpl, s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.pollNextEvent()
        }
    }
}
