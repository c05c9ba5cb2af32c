/*
 * Exposes a PlaybackPosition as ISyeTimelineInfo. Instances come only from wrapOrNull, since the
 * constructor is private.
 */
package com.valvovik.sye.syeClient.timeshift

import com.valvovik.sye.syeClient.generated.PlaybackPosition
import com.valvovik.sye.syeClient.generated.enums.PlaybackType

@Suppress("Unused")
class TimelineInfo private constructor(playbackPosition: PlaybackPosition) : ISyeTimelineInfo {
    override val playbackType = playbackPosition.playbackType
    override val currentPosUtcMillis = playbackPosition.currentPosUtcMillis
    override val livePosUtcMillis = playbackPosition.livePosUtcMillis
    override val showTimeline = false // The showTimeline feature is not supported

    companion object {
        fun wrapOrNull(playbackPosition: PlaybackPosition?): TimelineInfo? {
            // A null position gives null; otherwise the position's fields are read once into the
            // new instance.
            return playbackPosition?.let { TimelineInfo(it) }
        }
    }
}
