/*
 * Static helpers for choosing a video decoder from the device codec list. isDecoderSupported
 * accepts a codec only if it is a decoder, its capabilities for the MIME type can be read, it
 * lists that MIME type, it offers the target profile at an equal or higher level, it handles the
 * width, height and frame rate, and its name does not end in .secure. DecoderKind names the three
 * ways a track change can be met.
 */
package com.valvovik.sye.syeClient.video.asyncdecoder

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import androidx.annotation.RequiresApi
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.util.LogFlags
import com.valvovik.sye.syeClient.video.codec.CodecConfig

internal class VideoDecoderUtil {
    /**
     * How a track change is met: keep the codec as it is, reconfigure it, or recreate it.
     */
    internal enum class DecoderKind {
        SEAMLESS,
        RECONFIGURE,
        RECREATE
    }

    companion object VideoDecoderUtilCompanion {
        private val tag = "VideoDecoderUtil"
        private val logger = Logger.create(tag, LogFlags.Category.Video)

        /**
         * Any exception from the lookup, such as a MIME type the codec lacks, yields null, which
         * callers treat as unsupported or print as null.
         */
        fun getCodecCapabilities(codecInfo: MediaCodecInfo, mimeType: String) = try {
            codecInfo.getCapabilitiesForType(mimeType)
        } catch (e: Exception) {
            null
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        fun createCodecList() = MediaCodecList(MediaCodecList.REGULAR_CODECS)

        /**
         * Decided by name only and case-insensitively; for example a name ending in .SECURE also
         * counts.
         */
        fun isSecureCodec(codecInfo: MediaCodecInfo) = codecInfo.name.endsWith(".secure", ignoreCase = true)

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        fun isDecoderSupported(codecInfo: MediaCodecInfo, format: CodecConfig): Boolean {
            if (codecInfo.isEncoder) return false

            val capabilities = getCodecCapabilities(codecInfo, format.mimeType)
                    ?: return false

            return supportsProfileLevel(
                            codecInfo,
                            capabilities,
                            format.mimeType,
                            format.profile) &&
                    capabilities
                            .videoCapabilities
                            .areSizeAndRateSupported(
                                    format.width,
                                    format.height,
                                    format.frameRate.toDouble()) &&
                    !isSecureCodec(codecInfo)
        }

        private fun supportsProfileLevel(
                info: MediaCodecInfo,
                capabilities: MediaCodecInfo.CodecCapabilities,
                mimeType: String,
                targetProfileLevel: MediaCodecInfo.CodecProfileLevel?
        ) = supportsMimeType(info, mimeType) &&
                (targetProfileLevel == null ||
                        capabilities.profileLevels.any {
                            // Example: a target of profile P at level 4 matches a codec listing P
                            // at level 5 but not P at level 3; a null target skips this check
                            // entirely.
                            it.profile == targetProfileLevel.profile && it.level >= targetProfileLevel.level }
                        )

        private fun supportsMimeType(info: MediaCodecInfo, mimeType: String) =
                info.supportedTypes.any { mimeType.equals(it, ignoreCase = true) }

        /**
         * Counts any non-encoder listing the HEVC MIME type, without checking size, profile, level
         * or the secure suffix.
         */
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        fun isHevcSupported(): Boolean {
            val hevcCodecInfos = createCodecList().codecInfos
                    .filterNot { it.isEncoder }
                    .filter {  supportsMimeType(it, MediaFormat.MIMETYPE_VIDEO_HEVC)}

            return hevcCodecInfos.isNotEmpty()
        }
    }
}
