/*
 * Adapts a generated video track to ISyeVideoTrack, reading each field live through getters, and
 * builds decoder configurations from it. The codec enum is mapped to an Android MediaFormat MIME
 * type, which createTrackConfig requires. A track whose codec is Undefined yields a null MIME
 * type, and createTrackConfig then throws. Instances are built only inside the class, through the
 * companion's wrap helpers.
 */
package com.valvovik.sye.syeClient.video

import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.valvovik.sye.syeClient.generated.VideoTrack as GeneratedVideoTrack
import com.valvovik.sye.syeClient.generated.enums.VideoCodec
import com.valvovik.sye.syeClient.video.codec.CodecConfig

internal class VideoTrack private constructor(private val track: GeneratedVideoTrack) : ISyeVideoTrack {
    override val trackId: Long get() = track.trackId
    override val width: Int get() = track.width
    override val height: Int get() = track.height
    override val bitrate: Int get() = track.bitrate
    override val mimeType: String get() = track.mimeType
    override val tsStreamType: Int get() = track.tsStreamType
    override val codecName: String get() = track.codec.name
    private var codecProfileLevel: MediaCodecInfo.CodecProfileLevel? = null

    /**
     *  Returns a codec configuration or throws an IllegalArgumentException. Exceptions shouldn't
     *  happen as long as the track's codec isn't [VideoCodec.Undefined]
     */
    fun createTrackConfig(maxWidth: Int, maxHeight: Int): CodecConfig {
        val codecMimeType = getCodecMimeType()

        requireNotNull(codecMimeType)

        // Passes the track's own width and height together with the caller's max bounds, plus
        // codecProfileLevel as it stands.
        return CodecConfig(
            codecMimeType,
            width,
            height,
            maxWidth,
            maxHeight,
            codecProfileLevel
        )
    }

    /**
     * Exhaustive over VideoCodec: HEVC gives video/hevc, H264 gives video/avc, and Undefined gives
     * null.
     */
    fun getCodecMimeType(): String? =
        when (track.codec) {
            VideoCodec.HEVC -> MediaFormat.MIMETYPE_VIDEO_HEVC
            VideoCodec.H264 -> MediaFormat.MIMETYPE_VIDEO_AVC
            VideoCodec.Undefined -> null
        }

    companion object {
        @JvmStatic
        internal fun wrapAll(videoTrackList: List<GeneratedVideoTrack>): List<VideoTrack> =
            ArrayList<VideoTrack>().apply {
                videoTrackList.forEach {
                    it.let(VideoTrack.Companion::wrapOrNull)?.let { wrapped -> add(wrapped) }
                }
            }

        @JvmStatic
        internal fun wrapOrNull(track: GeneratedVideoTrack?): VideoTrack? = if (track == null) null else VideoTrack(track)
    }
}
