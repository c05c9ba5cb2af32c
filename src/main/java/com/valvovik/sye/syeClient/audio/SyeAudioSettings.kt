/*
 * Holds audio track preferences parsed from a JSON string and writes them back with toJson under
 * the same keys. readFromAudioCapabilities then replaces maxChannels and supportedCodecs with what
 * the device output reports. A null string gives zero numbers, an empty language, an Undefined
 * codec, TrackChange mode and AAC as the only codec.
 */
package com.valvovik.sye.syeClient.audio

import android.media.AudioFormat
import com.valvovik.sye.syeClient.generated.enums.AudioCodec
import com.valvovik.sye.syeClient.generated.enums.PlayEventType
import org.json.JSONArray
import org.json.JSONObject

class SyeAudioSettings(jsonString: String?) {

    var maxChannels: Int
    var preferredChannels: Int
    var preferredBitrate: Int
    var preferredLanguage: String
    var preferredCodec: AudioCodec
    var switchMode: PlayEventType

    var trackId: Long = 0
    var supportedCodecs: List<AudioCodec> = listOf(AudioCodec.AAC)

    init {
        if (jsonString != null) {
            // Every key read below must be present; getInt and getString throw a JSONException
            // when one is missing. trackId is never read from the JSON and keeps 0.
            val jsonObject = JSONObject(jsonString)

            maxChannels = jsonObject.getInt("maxChannels")
            preferredChannels = jsonObject.getInt("preferredChannels")
            preferredBitrate = jsonObject.getInt("preferredBitrate")
            preferredLanguage = jsonObject.getString("preferredLanguage")
            preferredCodec = AudioCodec.fromValue(jsonObject.getInt("preferredCodec"))
            // Only 0 and 1 are accepted; any other number stops construction with an
            // IllegalArgumentException.
            switchMode = when (val raw: Int = jsonObject.getInt("switchMode")) {
                0 -> PlayEventType.NewPlay
                1 -> PlayEventType.TrackChange
                else ->  throw IllegalArgumentException("No AudioTrackSwitchMode with value $raw")
            }
            // The codec list is read as a string and parsed by AudioCodec.parseJsonArray into a
            // fresh list.
            supportedCodecs = AudioCodec.parseJsonArray(jsonObject.getString("supportedCodecs"), ArrayList<AudioCodec>())
        } else {
            maxChannels = 0
            preferredChannels = 0
            preferredBitrate = 0
            preferredLanguage = ""
            preferredCodec = AudioCodec.Undefined
            switchMode = PlayEventType.TrackChange
        }
    }

    fun readFromAudioCapabilities(audioCapabilities: AudioCapabilities) {
        maxChannels = audioCapabilities.maxChannelCount
        val decoders = ArrayList<AudioCodec>()
        // Only E-AC-3 maps to EC3; every other encoding, including PCM, maps to AAC. Empty
        // encodings leave an empty codec list.
        for (encoding in audioCapabilities.supportedEncodings) {
            when (encoding) {
                AudioFormat.ENCODING_E_AC3 -> decoders.add(AudioCodec.EC3)
                else -> decoders.add(AudioCodec.AAC)
            }
        }
        // toSet keeps the order of first appearance, so [AAC, EC3, AAC] becomes [AAC, EC3].
        supportedCodecs = decoders.toSet().toList()
    }

    /**
     * trackId is not written, so it is not carried through a toJson and parse round trip.
     */
    fun toJson(): String {
       val output = JSONObject()

        output.put("maxChannels", maxChannels)
        output.put("preferredChannels", preferredChannels)
        output.put("preferredBitrate", preferredBitrate)
        output.put("preferredLanguage", preferredLanguage)
        output.put("preferredCodec", preferredCodec.value)
        output.put("switchMode", switchMode.value)
        val supportedCodecsOut = JSONArray()
        for (codec in supportedCodecs) {
            supportedCodecsOut.put(codec.value)
        }
        output.put("supportedCodecs", supportedCodecsOut)

       return output.toString()
    }


}
