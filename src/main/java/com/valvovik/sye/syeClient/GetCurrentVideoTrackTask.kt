/*
 * Internal task returning the current video track: the native JSON is parsed as the generated
 * VideoTrack data and wrapped by VideoTrack.wrapOrNull.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.generated.VideoTrack as VideoTrackData
import com.valvovik.sye.syeClient.video.VideoTrack

internal class GetCurrentVideoTrackTask(
    private val syePlayer: SyePlayerImpl,
    name: String
) : ValueTask<VideoTrack?>(name) {

    override fun execute(): VideoTrack? = VideoTrack.wrapOrNull(VideoTrackData.fromJson(syePlayer.nativeSyePlayer!!.run { getCurrentVideoTrack(nativeRef) }))
}
