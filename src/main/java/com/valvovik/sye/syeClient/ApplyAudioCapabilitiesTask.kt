package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.audio.AudioCapabilities
import com.valvovik.sye.syeClient.audio.SyeAudioSettings

class ApplyAudioCapabilitiesTask(private val capabilities: AudioCapabilities?, name: String) : PlayerTask(name) {
    /**
     * Read-modify-write: fetch the current settings, update them from capabilities (which may be
     * null), then write them back.
     */
    override fun execute() {
        val settings: SyeAudioSettings = player!!.run{getAudioSettings(nativeRef)}
        settings.readFromAudioCapabilities(capabilities)
        player!!.run{setAudioSettings(nativeRef, settings)}
    }
}
