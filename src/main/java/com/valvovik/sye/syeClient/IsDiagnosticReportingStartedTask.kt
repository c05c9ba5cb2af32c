/*
 * Task that returns whether the native player reports diagnostic reporting as started.
 */
package com.valvovik.sye.syeClient

class IsDiagnosticReportingStartedTask(private val syePlayer: SyePlayerImpl, name: String) : ValueTask<Boolean>(name) {

    override fun execute(): Boolean { return syePlayer.nativeSyePlayer!!.run { isDiagnosticReportingStarted(nativeRef) } }


}
