/*
 * Turns off diagnostic reporting in the native player for its current reference.
 */
package com.valvovik.sye.syeClient

class StopDiagnosticsTask(private val syePlayer: SyePlayerImpl, s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.stopDiagnosticReporting(it.nativeRef)
        }
    }
}
