/*
 * Turns an error code and its text into a ReportErrorTask submitted to the player, labelled with
 * the error's name and value.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.generated.enums.playback.ErrorCode

internal class ReportErrorFunction(private val syePlayer: SyePlayerImpl) : Function2<ErrorCode, String, Unit> {
    override fun invoke(e: ErrorCode, value: String) {
        syePlayer.submitTask(ReportErrorTask(syePlayer, e, value, "SyeVideoManager reporting error '${e.name}' with a value of: '$value'"))
    }
}
