/*
 * Task returning the native player's audio tracks: JSON from getAudioTracks is parsed by
 * AudioTrack.listFromJson and wrapped via SyeAudioTrackWrapper.createTracks.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.audio.ISyeAudioTrack
import com.valvovik.sye.syeClient.audio.SyeAudioTrackWrapper
import com.valvovik.sye.syeClient.generated.AudioTrack

class GetAudioTracksTask(
    private val syePlayer: SyePlayerImpl,
    name: String
) : ValueTask<List<ISyeAudioTrack>>(name) {

    /**
     * A null JSON string from the native call throws through !!.
     */
    override fun execute(): List<ISyeAudioTrack> { return SyeAudioTrackWrapper.createTracks(AudioTrack.listFromJson(syePlayer.nativeSyePlayer!!.run { getAudioTracks(nativeRef)!! })) }


}
