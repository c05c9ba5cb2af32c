/*
 * Sends the error's numeric code and its value text to the native player's error report when
 * executed.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.generated.enums.playback.ErrorCode

class ReportErrorTask(private val syePlayer: SyePlayerImpl, private val error: ErrorCode, private val value: String, s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.reportPlayerError(error.code, value)
    }
}
