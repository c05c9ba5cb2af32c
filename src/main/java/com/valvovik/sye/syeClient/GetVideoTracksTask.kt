/*
 * Passes the native player's video-track result to the generated listFromJson, then wraps every
 * parsed entry with VideoTrack.wrapAll to give the public track list.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.generated.VideoTrack as VideoTrackData
import com.valvovik.sye.syeClient.video.VideoTrack

internal class GetVideoTracksTask(private val syePlayer: SyePlayerImpl, s: String) : ValueTask<List<VideoTrack>>(s) {
    override fun execute(): List<VideoTrack> {
        return VideoTrack.wrapAll(VideoTrackData.listFromJson(syePlayer.nativeSyePlayer!!.let {
            it.getVideoTracks(it.nativeRef)
        }))
    }
}
