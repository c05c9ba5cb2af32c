package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo

/**
 * Receives the playback position on the timeline.
 */
interface ITimelineListener {
    fun onTimelineUpdate(timelineInfo: ISyeTimelineInfo)
}
