/*
 * Task returning the current audio track: JSON from the native player goes through
 * AudioTrack.fromJson and then SyeAudioTrackWrapper.create.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.audio.ISyeAudioTrack
import com.valvovik.sye.syeClient.audio.SyeAudioTrackWrapper
import com.valvovik.sye.syeClient.generated.AudioTrack

class GetCurrentAudioTrackTask(
    private val syePlayer: SyePlayerImpl,
    name: String
) : ValueTask<ISyeAudioTrack?>(name) {

    /**
     * Unlike the track list, there is no !! here, so a null result is handed to fromJson as is.
     */
    override fun execute(): ISyeAudioTrack? = SyeAudioTrackWrapper.create(AudioTrack.fromJson(syePlayer.nativeSyePlayer!!.run { getCurrentAudioTrack(nativeRef) }))
}
