package com.valvovik.sye.syeClient.timeshift

import com.valvovik.sye.syeClient.generated.enums.PlaybackType

/**
 * The playback position on the channel's timeline.
 */
interface ISyeTimelineInfo {
    val playbackType: PlaybackType
    val currentPosUtcMillis: Long
    val livePosUtcMillis: Long
    val showTimeline: Boolean
}
