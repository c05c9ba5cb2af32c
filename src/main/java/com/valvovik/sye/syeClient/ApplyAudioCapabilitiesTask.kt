package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.audio.AudioCapabilities
import com.valvovik.sye.syeClient.audio.SyeAudioSettings

class ApplyAudioCapabilitiesTask(private val syePlayer: SyePlayerImpl, private val capabilities: AudioCapabilities, name: String) : VideoTask(name) {
    /**
     * Read-modify-write: fetch the current settings, update them from capabilities, then write
     * them back.
     */
    override fun execute() {
        val settings: SyeAudioSettings = syePlayer.nativeSyePlayer!!.run{getAudioSettings(nativeRef)}
        settings.readFromAudioCapabilities(capabilities)
        syePlayer.nativeSyePlayer!!.run{setAudioSettings(nativeRef, settings)}
    }
}
