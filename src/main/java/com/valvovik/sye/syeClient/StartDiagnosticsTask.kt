/*
 * Turns on diagnostic reporting in the native player for its current reference.
 */
package com.valvovik.sye.syeClient

class StartDiagnosticsTask(private val syePlayer: SyePlayerImpl, s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.startDiagnosticReporting(it.nativeRef)
        }
    }
}
