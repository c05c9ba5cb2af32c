/*
 * Shares the render callback, the frame analyzer, a lock and a single-thread executor, which runs
 * tasks one at a time in order, with output release tasks.
 */
package com.valvovik.sye.syeClient.video.asyncdecoder

import android.annotation.TargetApi
import android.os.Build
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.util.LogFlags
import java.util.concurrent.Executors

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class VideoRenderer(playerNumber: Int, val callback: RenderCallback, val frameAnalyzer: VideoFrameAnalyzer) {
    internal val tag = "VideoRenderer_P$playerNumber"
    internal val logger = Logger.create(tag, LogFlags.Category.Video)
    internal val executor = Executors.newSingleThreadExecutor()
    internal val lock = Object()

    interface RenderCallback {
        fun onFrameRelease()
        fun onFrameDrop()
    }

    /**
     * Holding the lock means shutdownNow never lands mid-release; it interrupts a running task,
     * whose interruption check under the lock then releases nothing.
     */
    fun shutdown() {
        synchronized(lock) {
            try {
                executor.shutdownNow()
            } catch (e: SecurityException) {
                Logger.warn(tag, "Unable to shutdown render thread: $e")
            }
        }
    }
}
