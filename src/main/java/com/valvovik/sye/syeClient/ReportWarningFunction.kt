/*
 * Turns a stream event and an integer into a ReportWarningTask submitted to the player, labelled
 * with the event's name and value.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.generated.enums.playback.StreamEvent

internal class ReportWarningFunction(private val syePlayer: SyePlayerImpl) : Function2<StreamEvent, Int, Unit> {
    override fun invoke(w: StreamEvent, value: Int) {
        syePlayer.submitTask(ReportWarningTask(syePlayer, w, value, "SyeVideoManager reporting warning '${w.name}' with a value of: '$value'"))
    }
}
