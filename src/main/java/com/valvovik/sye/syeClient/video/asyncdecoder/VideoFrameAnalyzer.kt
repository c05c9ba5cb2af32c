package com.valvovik.sye.syeClient.video.asyncdecoder

import com.valvovik.sye.syeClient.SyeAPI
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.util.LogFlags

/**
 * A frame up to 60 ms past its PTS still counts as on time.
 */
private const val ALLOWABLE_LATE_THRESHOLD_MICROS = 60000L
/**
 * When behind, a late frame is still shown once 1 s has passed since the last display.
 */
private const val MAX_TIME_BEFORE_SHOWING_LATE_FRAME_MICROS = 1000000L
/**
 * Wake-up margin before a frame's PTS, roughly one frame at 30 fps.
 */
private const val NOMINAL_FRAMETIME_MICROS: Long = 33000L

internal class VideoFrameAnalyzer(
        playerNumber: Int,
        private val onFirstFrameRendered: (Long) -> Unit
) {
    private val tag = "VideoFrameAnalyzer_P$playerNumber"
    private val logger = Logger.create(tag, LogFlags.Category.Video)

    private var firstFrame = true
    private var lastDisplayTimeMicros = 0L
    private var lastPtsMicros = 0L

    /**
     * Decides what to do with one decoded frame; all times are sync-clock microseconds.
     * lastPtsMicros is set in finally, so rendered, held and dropped frames all become the
     * reference for the next backwards check.
     */
    fun analyzeFrame(pts: Long, shouldRender: Boolean, isHoldFrame: Boolean): FrameAction {
        try {
            val now = SyeAPI.getSyncTimeMicros()
            // Positive when the frame is early. Example: pts 1,100,000 and now 1,000,000 give
            // 100,000 (early); now 1,170,000 gives -70,000, beyond the 60,000 allowance, so
            // behind.
            val diff = pts - now
            val behindRealTime = diff < -ALLOWABLE_LATE_THRESHOLD_MICROS

            // The first frame, or one flagged to render, is shown at once regardless of timing and
            // its render time is reported.
            if (shouldRender || firstFrame) {
                firstFrame = false
                logger.info("Display immediately/First frame: Displaying frame that should have been rendered '${diff/1000}' ms from now")
                onFirstFrameRendered(now)
                lastDisplayTimeMicros = now
                return FrameAction.RENDER_LATE
            }

            // Check if frame PTS has jumped backwards. NB: Using < rather than <= so that frames with the same PTS are still rendered
            if (pts < lastPtsMicros) {

                // A hold frame running backwards is still held
                if(isHoldFrame) return FrameAction.HOLD

                // Any other frame moving the playhead backwards is thrown away
                else if (pts < lastPtsMicros && !isHoldFrame) {
                    Logger.warn(tag, "WARNING: Received frame with PTS before the previous frame PTS - PTS: '$pts', prevPTS: '$lastPtsMicros', diff: '${lastPtsMicros - pts}'")
                    return FrameAction.DROP
                }

            }

            if (isHoldFrame)
                return FrameAction.HOLD

            // If behind more than 1 second just render the frame rather than never displaying video
            if (behindRealTime) {
                // Example: last display at 5,000,000 and now 6,000,000 shows the frame; now
                // 5,500,000 drops it.
                return if (now - lastDisplayTimeMicros >= MAX_TIME_BEFORE_SHOWING_LATE_FRAME_MICROS) {
                    logger.info("Behind real time and 1 second since last frame: showing late frame. Pts is '${diff / 1000}' ms from now")
                    lastDisplayTimeMicros = now
                    FrameAction.RENDER_LATE
                } else {
                    FrameAction.DROP
                }
            }

            // Blocks the calling thread until one nominal frame time before the PTS.
            waitUntil(pts)
            lastDisplayTimeMicros = pts
            return FrameAction.RENDER
        } finally {
            lastPtsMicros = pts
        }
    }

    companion object FrameAnalyzerCompanion {
        private fun waitUntil(pts: Long) {
            // Wake up one nominal frame time before the frame's presentation time
            val waitUntil = pts - NOMINAL_FRAMETIME_MICROS

            while (true) {
                // Converted to milliseconds for Thread.sleep; less than 1 ms left rounds to 0 and
                // ends the loop.
                val timeLeft = (waitUntil - SyeAPI.getSyncTimeMicros()) / 1000
                if (timeLeft <= 0) break

                // Sleep may return early, so the remaining time is checked again
                Thread.sleep(timeLeft)
            }
        }
    }

    enum class FrameAction {
        DROP,
        HOLD,
        RENDER_LATE,
        RENDER
    }
}
