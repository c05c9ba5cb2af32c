package com.valvovik.sye.syeClient.video.manager

import com.valvovik.sye.syeClient.generated.VideoFrame
import com.valvovik.sye.syeClient.video.VideoTrack
import com.valvovik.sye.syeClient.video.listener.FrameCallback
import com.valvovik.sye.syeClient.video.display.DisplaySurface

/**
 * VideoManager is responsible for passing video tracks to one or more [DisplaySurface]s.
 */
internal interface VideoManager {
    /**
     * Provide a [DisplaySurface] to be fed with the currently selected video track
     */
    fun addSurface(displaySurface: DisplaySurface, listener: FrameCallback)

    /**
     * Remove a [DisplaySurface] from the VideoManager that was previously added
     */
    fun removeSurface(displaySurface: DisplaySurface)

    /**
     * Set the [VideoTrack] to be be decoded. This track will be passed to one, or multiple, [DisplaySurface]s
     * added using the [addSurface] method.
     */
    fun setVideoTrack(track: VideoTrack)

    /**
     * Set all the available tracks for this VideoManager.
     */
    fun setVideoTracks(videoTracks: List<VideoTrack>)

    /**
     * Pass a [VideoFrame] to the [VideoManager]. The [VideoFrame] will then be pushed to all the
     * [DisplaySurface] that are registered with the [VideoManager].
     */
    fun submitSample(videoFrame: VideoFrame)

    /**
     * Get an iterator over the registered DisplaySurfaces.
     */
    fun getSurfaces(): Iterator<DisplaySurface>

    /**
     * Stop the video manager, and clean up any registered resources
     */
    fun stop()
}
