package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.audio.ISyeAudioTrack

/**
 * Hears of the stream's audio tracks and of a change of the current one.
 */
interface IAudioTrackListener {
    fun onAudioTracks(audioTracks: List<ISyeAudioTrack>)
    fun onAudioTrackChange(from: ISyeAudioTrack?, to: ISyeAudioTrack)
}
