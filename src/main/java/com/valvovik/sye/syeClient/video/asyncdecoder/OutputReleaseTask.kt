/*
 * Releases one decoded output buffer of the codec according to the frame analyzer's verdict. An
 * end-of-stream buffer only triggers the callback's onFrameRelease and returns without touching
 * the codec. For any other buffer the analyzer picks the action, and the release then happens
 * under the renderer's lock so it cannot interleave with shutdown.
 */
package com.valvovik.sye.syeClient.video.asyncdecoder

import android.media.MediaCodec
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.video.asyncdecoder.AsyncVideoDecoder.SampleFlags
import com.valvovik.sye.syeClient.video.asyncdecoder.VideoFrameAnalyzer.FrameAction.DROP
import com.valvovik.sye.syeClient.video.asyncdecoder.VideoFrameAnalyzer.FrameAction.HOLD
import com.valvovik.sye.syeClient.video.asyncdecoder.VideoFrameAnalyzer.FrameAction.RENDER
import com.valvovik.sye.syeClient.video.asyncdecoder.VideoFrameAnalyzer.FrameAction.RENDER_LATE

internal class OutputReleaseTask(
        private val renderer: VideoRenderer,
        private val info: MediaCodec.BufferInfo,
        private val sampleFlags: SampleFlags,
        private val codec: MediaCodec,
        private val index: Int
) : Runnable {
    override fun run() {
        // End of stream is reported to the callback instead of releasing a frame
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            renderer.callback.onFrameRelease()
            return
        }

        try {
            // Runs outside the lock, so a wait inside the analyzer does not hold up shutdown; an
            // interrupted sleep there ends in the InterruptedException handler.
            val action = renderer.frameAnalyzer.analyzeFrame(info.presentationTimeUs, sampleFlags.shouldRender, sampleFlags.decodeOnly)



            synchronized(renderer.lock) {

                // Checks interruption again after taking the lock, so a task interrupted by
                // shutdown releases nothing.
                if (Thread.currentThread().isInterrupted) {
                    throw InterruptedException()
                }

                when (action) {
                    // Converts microseconds to the nanosecond render timestamp, e.g. 2,000,000 us
                    // becomes 2,000,000,000 ns.
                    RENDER -> codec.releaseOutputBuffer(index, info.presentationTimeUs * 1000)
                    RENDER_LATE -> codec.releaseOutputBuffer(index, true)

                    // Only DROP notifies the callback; HOLD also gives the buffer back without
                    // rendering it.
                    DROP -> {
                        renderer.callback.onFrameDrop()
                        codec.releaseOutputBuffer(index, false)
                    }
                    HOLD -> codec.releaseOutputBuffer(index, false)
                }
            }
        } catch (e: MediaCodec.CodecException) {
            Logger.warn(renderer.tag, "Error releasing output buffer: ${e.message}")
        } catch (e: IllegalStateException) {
            Logger.warn(renderer.tag, "Error releasing output buffer. We have been probably been stopped: ${e.message}")
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }
}
