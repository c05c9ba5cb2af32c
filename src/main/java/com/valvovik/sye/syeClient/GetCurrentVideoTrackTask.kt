package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.generated.VideoTrack
import com.valvovik.sye.syeClient.video.VideoTrack as SyeVideoTrack

internal class GetCurrentVideoTrackTask(
    private val syePlayer: SyePlayerImpl,
    name: String
) : ValueTask<SyeVideoTrack?>(name) {

    /**
     * The parsed track is wrapped; a null result is returned to the caller.
     */
    override fun execute(): SyeVideoTrack? = SyeVideoTrack.wrapOrNull(VideoTrack.fromJson(syePlayer.nativeSyePlayer!!.run { getCurrentVideoTrack(nativeRef) }))
}
