package com.valvovik.sye.syeClient.playerListeners

/**
 * Receives the audio languages the stream offers.
 */
interface IAudioLanguagesListener {
    fun onAvailableAudioLanguages(audioLanguages: List<String>)
}
