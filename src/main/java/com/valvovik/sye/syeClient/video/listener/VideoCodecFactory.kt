/*
 * Creates a MediaCodec decoder for a codec configuration. It collects the names of every codec in
 * the regular list that VideoDecoderUtil accepts for the format, so secure codecs are never
 * candidates, and tries them in list order. The first that can be created by name is logged with
 * its capabilities and returned; failures of the three caught kinds are logged and the next name
 * is tried.
 */
package com.valvovik.sye.syeClient.video.listener

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.os.Build
import androidx.annotation.RequiresApi
import com.valvovik.sye.syeClient.errors.SyeException
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.util.LogFlags
import com.valvovik.sye.syeClient.video.codec.CodecConfig
import com.valvovik.sye.syeClient.video.asyncdecoder.VideoDecoderUtil
import java.io.IOException

internal class VideoCodecFactory {
    companion object CodecFactoryCompanion {
        private val logger = Logger.create(
                "VideoCodecFactory",
                LogFlags.Category.Video)

        @JvmStatic
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        fun createDecoder(format: CodecConfig): MediaCodec {
            logger.info("createDecoder: Attempting to create decoder for format:\n$format")

            val decoderNames = findDecoderNames(format)
            logger.info("Found ${decoderNames.size} eligible decoders: '${decoderNames.joinToString()}'")

            // Fails with IllegalArgumentException before any creation attempt when no codec
            // matches, unlike the SyeException thrown when every candidate fails.
            if (decoderNames.isEmpty()) throw IllegalArgumentException("No decoder on device supports format: $format")

            // Exceptions other than the three caught below propagate out of createDecoder
            // immediately.
            decoderNames.forEach { codecName ->
                try {
                    val codec = MediaCodec.createByCodecName(codecName)
                                    // The lookup only feeds the log below; a null result prints
                                    // null for each capability rather than failing.
                                    val decoderCapabilities =
                                            VideoDecoderUtil.getCodecCapabilities(
                                                    codec.codecInfo, format.mimeType)

                    logger.info("createDecoder: Successfully created decoder:\n" +
                            " name: '$codecName'\n" +
                            " secure: '${VideoDecoderUtil.isSecureCodec(codec.codecInfo)}'\n" +
                            " supports adaptive playback: '${decoderCapabilities
                                            ?.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback)}'\n" +
                            " max w: '${decoderCapabilities?.videoCapabilities?.supportedWidths?.upper}'\n" +
                            " max h: '${decoderCapabilities?.videoCapabilities?.supportedHeights?.upper}'\n" +
                            " max bitrate: '${decoderCapabilities?.videoCapabilities?.bitrateRange?.upper}'\n")

                    // Returning from inside forEach leaves createDecoder itself, since the lambda
                    // is inlined.
                    return codec
                } catch (e: IOException) {
                    Logger.error("VideoCodecFactory", "createNewDecoder: codec cannot be created: ${e.message}")
                } catch (e: IllegalArgumentException) {
                    Logger.error("VideoCodecFactory", "createNewDecoder: invalid codec name:${e.message}")
                } catch (e: NullPointerException) {
                    Logger.error("VideoCodecFactory", "createNewDecoder: null codec name: ${e.message}")
                }
            }

            // Reached only when every candidate threw one of the caught exceptions.
            throw SyeException("Unable to create decoder")
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        private fun findDecoderNames(format: CodecConfig): List<String> {
            return VideoDecoderUtil.createCodecList().codecInfos
                    .filter { VideoDecoderUtil.isDecoderSupported(it, format) }
                    .map(MediaCodecInfo::getName)
        }
    }
}
