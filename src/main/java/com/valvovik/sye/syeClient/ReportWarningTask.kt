/*
 * Reports the warning's code to the native player, with the integer converted to decimal text, so
 * 5 becomes "5".
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.generated.enums.playback.StreamEvent

class ReportWarningTask(private val syePlayer: SyePlayerImpl, private val warning: StreamEvent, private val value: Int, s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            it.reportWarning(it.nativeRef, warning.code, value.toString())
        }
    }
}
