package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.audio.SyeAudioTrackWrapper
import com.valvovik.sye.syeClient.generated.AudioTrack

class GetAudioTracksTask(
    name: String?
) : CallableTask<List<SyeAudioTrack>>(name) {

    /**
     * The native JSON is parsed into tracks, then wrapped for callers.
     */
    override fun call(): List<SyeAudioTrack> { return SyeAudioTrackWrapper.createTracks(AudioTrack.listFromJson(player!!.run { getAudioTracks(nativeRef) })) }


}
