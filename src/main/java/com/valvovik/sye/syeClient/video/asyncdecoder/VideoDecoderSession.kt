package com.valvovik.sye.syeClient.video.asyncdecoder

import com.valvovik.sye.syeClient.generated.VideoFrame
import com.valvovik.sye.syeClient.video.VideoTrack
import com.valvovik.sye.syeClient.video.display.Resolution

/**
 * Operations a video decoder session exposes: configure from a frame and track, start, queue
 * input, stop and report the queued count.
 */
internal interface VideoDecoderSession {
    fun start()
    fun setMaxResolution(resolution: Resolution)
    fun configure(videoFrame: VideoFrame, videoTrack: VideoTrack)
    fun stop()
    fun getQueuedCount(): Int
}
