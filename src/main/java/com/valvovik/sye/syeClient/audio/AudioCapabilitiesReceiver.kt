/*
 * Tracks the audio capabilities last seen, starting from the PCM-only default. It calls the
 * listener only when a broadcast yields capabilities that differ by equals from the stored value.
 * A Receiver is created only on Lollipop and later; on older releases receiver is null.
 */
package com.valvovik.sye.syeClient.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class AudioCapabilitiesReceiver(val context: Context, private val listener: Listener) {

    var audioCapabilities = AudioCapabilities.getDefault()

    /**
     * Callers must handle a null receiver below API 21.
     */
    val receiver: BroadcastReceiver? = if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) Receiver() else null

    companion object {
        // Treats O preview builds that still report API 25 as API 26
        private val sdkInt: Int = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && Build.VERSION.CODENAME[0] == 'O') Build.VERSION_CODES.O else Build.VERSION.SDK_INT

    }

    interface Listener {
        fun onAudioCapabilitiesChanged(audioCapabilities: AudioCapabilities)
    }

    private inner class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The sticky broadcast delivered at registration is ignored, so the listener only
            // hears about changes after that.
            if (!isInitialStickyBroadcast) {
                val newAudioCapabilities = AudioCapabilities.createFromIntent(intent)
                // A repeated broadcast with the same encodings, channel count and plug state
                // leaves audioCapabilities unchanged and fires no callback.
                if (newAudioCapabilities != audioCapabilities) {
                    audioCapabilities = newAudioCapabilities
                    listener.onAudioCapabilitiesChanged(newAudioCapabilities)
                }
            }
        }
    }




}
