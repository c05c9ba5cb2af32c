/*
 * Describes what an HDMI audio output reports: the audio encodings it accepts, its maximum channel
 * count and whether it is plugged in. Instances come from an ACTION_HDMI_AUDIO_PLUG broadcast
 * through createFromIntent, or from a shared default that allows only 16-bit PCM in stereo. The
 * encodings are copied and sorted when an instance is built, so equals can compare two instances
 * element by element. That lets a caller tell whether a new broadcast really changed anything.
 * toString turns each encoding constant into its name for logging.
 */
package com.valvovik.sye.syeClient.audio

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Build
import java.util.Arrays

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class AudioCapabilities(
    supportedEncodings: IntArray?,
    @JvmField internal val maxChannelCount: Int,
    pluginState: Int
) {

    // A plug state of 1 means connected
    private val hdmiConnected: Boolean = pluginState == 1

    /**
     * A null array becomes an empty one. The copy keeps the caller's array in its own order, and
     * the sort makes [b, a] and [a, b] come out as the same array, so both instances compare
     * equal.
     */
    @JvmField
    internal val supportedEncodings: IntArray =
        if (supportedEncodings == null) {
            IntArray(0)
        } else {
            // We sort the encodings in ascending order. This allows them to be compared for equality
            // using AudioCapabilities.equals.
            val sortedEncodings = Arrays.copyOf(supportedEncodings, supportedEncodings.size)
            Arrays.sort(sortedEncodings)
            sortedEncodings

        }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is AudioCapabilities) {
            return false
        }
        // contentEquals compares the array elements, not the array references, so two separately
        // built instances with the same encodings match here.
        return supportedEncodings.contentEquals(other.supportedEncodings) &&
                maxChannelCount == other.maxChannelCount &&
                hdmiConnected == other.hdmiConnected
    }

    override fun hashCode(): Int {
        // The hash leaves out hdmiConnected but stays consistent with equals, since equal
        // instances share the same encodings and channel count. Instances that differ only in plug
        // state get the same hash, and equals still tells them apart.
        return maxChannelCount + 31 * supportedEncodings.contentHashCode()
    }

    override fun toString(): String {
        var s = "AudioCapabilities[HDMIConnected=$hdmiConnected maxChannelCount=$maxChannelCount, supportedEncodings="
        // Each encoding name is followed by a space, so a non-empty list ends with a space before
        // the closing bracket; an empty list prints nothing between "supportedEncodings=" and "]".
        for (encoding in supportedEncodings) {
            // Any value not in this table is printed with its raw number after "invalid encoding".
            s += when(encoding) {
                AudioFormat.ENCODING_AC3 -> "ENCODING_AC3"
                AudioFormat.ENCODING_AAC_HE_V1 -> "ENCODING_AAC_HE_V1"
                AudioFormat.ENCODING_AAC_HE_V2 -> "ENCODING_AAC_HE_V2"
                AudioFormat.ENCODING_AAC_LC -> "ENCODING_AAC_LC"
                AudioFormat.ENCODING_AAC_XHE -> "ENCODING_AAC_XHE"
                AudioFormat.ENCODING_AAC_ELD -> "ENCODING_AAC_ELD"
                AudioFormat.ENCODING_AC4 -> "ENCODING_AC4"
                AudioFormat.ENCODING_DOLBY_TRUEHD -> "ENCODING_DOLBY_TRUEHD"
                AudioFormat.ENCODING_DTS -> "ENCODING_DTS"
                AudioFormat.ENCODING_DTS_HD -> "ENCODING_DTS_HD"
                AudioFormat.ENCODING_E_AC3 -> "ENCODING_E_AC3"
                AudioFormat.ENCODING_IEC61937 -> "ENCODING_IEC61937"
                AudioFormat.ENCODING_INVALID -> "ENCODING_INVALID"
                AudioFormat.ENCODING_MP3 -> "ENCODING_MP3"
                AudioFormat.ENCODING_PCM_16BIT -> "ENCODING_PCM_16BIT"
                AudioFormat.ENCODING_PCM_8BIT -> "ENCODING_PCM_8BIT"
                AudioFormat.ENCODING_PCM_FLOAT -> "ENCODING_PCM_FLOAT"
                else -> "invalid encoding $encoding"
            } + " "
        }
        s += "]"
        return s
    }

    companion object {
        /** A minimal audio capabilities instance that only indicates support for PCM audio.  */
        private val DEFAULT =
            AudioCapabilities(intArrayOf(AudioFormat.ENCODING_PCM_16BIT), 2, 1)

        /**
         * Every call returns the same shared instance rather than building a new one.
         */
        fun getDefault(): AudioCapabilities {
            return DEFAULT
        }

        /**
         * Builds a new instance from the specified [Intent] for [AudioManager.ACTION_HDMI_AUDIO_PLUG].
         *
         * @param intent The broadcast intent.
         * @return The corresponding audio capabilities.
         */
        @SuppressLint("InlinedApi")
        fun createFromIntent(intent: Intent?): AudioCapabilities {
            // A null intent gives the PCM-only default instead of an instance with no encodings.
            if (intent == null) {
                return DEFAULT
            }
            // Missing extras fall back as follows: no encodings gives an empty array, no channel
            // count gives 0, and no plug state gives 1, which counts as connected.
            return AudioCapabilities(
                intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 0),
                intent.getIntExtra(
                    AudioManager.EXTRA_AUDIO_PLUG_STATE,
                    1
                )
            )
        }

        private val hdmiPlugReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent or a null action returns at once; any action other than the HDMI
                // plug action passes through the when with no effect.
                when (intent?.action ?: return) {
                    AudioManager.ACTION_HDMI_AUDIO_PLUG -> {
                        AudioCapabilities(
                            intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
                            intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 0),
                            intent.getIntExtra(
                                AudioManager.EXTRA_AUDIO_PLUG_STATE,
                                1
                            )
                        )
                    }
                }
            }
        }
    }

}
