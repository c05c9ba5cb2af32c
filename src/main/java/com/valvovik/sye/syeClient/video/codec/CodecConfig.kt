package com.valvovik.sye.syeClient.video.codec

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import java.nio.ByteBuffer

internal class CodecConfig
/**
 * Video codec configurator.
 *
 * @param mimeType The MIME type of an input media data.
 * @param maxWidth Max width to support output
 * @param maxHeight Max height to support output
 * @param profile Target profile and level
 */
(
    @JvmField val mimeType: String,
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val maxWidth: Int,
    @JvmField val maxHeight: Int,
    @JvmField val profile: MediaCodecInfo.CodecProfileLevel?) {
    @JvmField
    var bitRate: Int = 0
    @JvmField
    val frameRate = 25.0f
    @JvmField
    val maxInputSize: Int = getMaxInputSize(maxWidth, maxHeight)
    @JvmField
    var profileIndex: Int = 0
    @JvmField
    var levelIndex: Int = 0

    @JvmField
    var flags: Int = 0
    @JvmField
    var secure = false

    @JvmField
    val csd0: ByteBuffer = ByteBuffer.allocate(0)
    @JvmField
    val csd1: ByteBuffer = ByteBuffer.allocate(0)

    // The tracks carry no rotation, colour or HDR data, so every format has the defaults.
    @JvmField
    val rotationDegrees = 0
    @JvmField
    val colorSpace = 0
    @JvmField
    val colorRange = 0
    @JvmField
    val colorTransfer = 0
    @JvmField
    val hdrStaticInfo: ByteBuffer? = null

    val codecSpecificData: List<ByteBuffer>
        get() = listOf(csd0, csd1)

    // Rounds up to whole 16-pixel macroblocks: 1080 gives 68, 1920 gives 120.
    private fun macroblockCount(pixelCount: Int): Int = (pixelCount + 15) / 16

    private fun getMaxInputSize(width: Int, height: Int): Int {
        // A zero or negative dimension gives 0, as does any MIME type other than AVC or HEVC.
        if (width <= 0 || height <= 0) return 0

        return when (mimeType) {
            MediaFormat.MIMETYPE_VIDEO_AVC -> {
                // Example for 1920x1080 on other devices: 1080 rounds to 68 macroblocks and 1920
                // to 120, so 3 * 256 * 120 * 68 / 4 = 1566720 bytes.
                if ("BRAVIA 4K 2015".equals(Build.MODEL, ignoreCase = true) || ("Amazon".equals(Build.MANUFACTURER, ignoreCase = true) && ("KFSOWI".equals(Build.MODEL, ignoreCase = true) || ("AFTS".equals(Build.MODEL, ignoreCase = true) && secure)))) {
                    // No maximum input size is set on these devices
                    0
                } else {
                    // Half a YUV 4:2:0 frame, with the size rounded up to whole macroblocks
                    3 * (16 * 16 * macroblockCount(width) * macroblockCount(height)) / 4
                }
            }

            // Example for 1920x1080: 3 * 1920 * 1080 / 8 = 777600 bytes, with no rounding to
            // macroblocks.
            MediaFormat.MIMETYPE_VIDEO_HEVC -> {
                // A quarter of a YUV 4:2:0 frame
                3 * width * height / (4 * 2)
            }

            else -> 0
        }
    }

    override fun toString(): String {
        val str = StringBuilder(" codec: '").append(mimeType).append("'\n")
                .append(" profile: '").append(profile?.profile?.toString() ?: "null").append("'\n")
                .append(" level: '").append(profile?.level?.toString() ?: "null").append("'\n")
                .append(" w: '").append(width).append("'\n")
                .append(" h: '").append(height).append("'\n")
                .append(" fps: '").append(frameRate).append("'\n")
                .append(" max w: '").append(maxWidth).append("'\n")
                .append(" max h: '").append(maxHeight).append("'\n")
                .append(" max input size: '").append(maxInputSize).append("'")

        return str.toString()
    }

}
