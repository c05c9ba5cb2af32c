package com.valvovik.sye.syeClient.video

/**
 * A video track of the playing channel.
 */
interface ISyeVideoTrack {
    val trackId: Long
    val width: Int
    val height: Int
    val bitrate: Int
    val tsStreamType: Int
    val mimeType: String
    /**
     * The codec's name, for example "H264" or "HEVC".
     */
    val codecName: String
}
