package com.valvovik.sye.syeClient.audio

/**
 * An audio track of the stream as the player hands it out; codecName is the AudioCodec's name,
 * e.g. "AAC".
 */
interface ISyeAudioTrack {
    val trackId: Long
    val language: String
    val bitrate: Int
    val sampleRate: Int
    val numChannels: Int
    val tsStreamType: Int
    val codecName: String
    val mimeType: String
}
