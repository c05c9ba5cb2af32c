/*
 * Runs native teardown, clears the player reference so that later tasks throw at !!, and then
 * safely quits the callback looper.
 */
package com.valvovik.sye.syeClient

class TeardownTask (private val syePlayer: SyePlayerImpl, s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.teardown(it.nativeRef)
        }
        syePlayer.nativeSyePlayer = null
        syePlayer.callbackHandler.looper.quitSafely()
    }
}
