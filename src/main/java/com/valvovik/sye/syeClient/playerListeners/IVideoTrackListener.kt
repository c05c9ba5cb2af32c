package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.video.ISyeVideoTrack

/**
 * Hears of the stream's video tracks and of a change of the current one.
 */
interface IVideoTrackListener {
    fun onVideoTracks(videoTracks: List<ISyeVideoTrack>)
    fun onVideoTrackChange(from: ISyeVideoTrack?, to: ISyeVideoTrack)
}
