package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.generated.VideoTrack
import com.valvovik.sye.syeClient.video.SyeVideoTrack

class GetCurrentVideoTrackTask(
    name: String?
) : CallableTask<SyeVideoTrack?>(name) {

    /**
     * The parsed track is wrapped; a null result is returned to the caller.
     */
    override fun call(): SyeVideoTrack? = SyeVideoTrack.wrapOrNull(VideoTrack.fromJson(player!!.run { getCurrentVideoTrack(nativeRef) }))
}
