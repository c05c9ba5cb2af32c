package com.valvovik.sye.syeClient.video.asyncdecoder

import com.valvovik.sye.syeClient.generated.VideoFrame
import com.valvovik.sye.syeClient.video.VideoTrack
import com.valvovik.sye.syeClient.video.display.Resolution

/**
 * Operations a video decoder session exposes: queue a frame with its track, reset, set the
 * maximum resolution, stop and report the dropped frame count.
 */
internal interface VideoDecoderSession {
    fun reset()
    fun setMaxResolution(resolution: Resolution)
    fun submitSample(videoFrame: VideoFrame, videoTrack: VideoTrack)
    fun stop()
    fun getDroppedFrameCount(): Int
}
