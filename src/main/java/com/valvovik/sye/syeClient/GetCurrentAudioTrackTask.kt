package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.audio.SyeAudioTrackWrapper
import com.valvovik.sye.syeClient.generated.AudioTrack

class GetCurrentAudioTrackTask(
    name: String?
) : CallableTask<SyeAudioTrack?>(name) {

    /**
     * The native JSON is parsed, then wrapped; a null result is passed straight to the caller.
     */
    override fun call(): SyeAudioTrack? = SyeAudioTrackWrapper.create(AudioTrack.fromJson(player!!.run { getCurrentAudioTrack(nativeRef) }))
}
