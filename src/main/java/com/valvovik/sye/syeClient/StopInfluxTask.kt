/*
 * Stops influx reporting in the native player for its current reference.
 */
package com.valvovik.sye.syeClient

class StopInfluxTask(private val syePlayer: SyePlayerImpl, s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.stopInfluxReporting(it.nativeRef)
        }
    }
}
