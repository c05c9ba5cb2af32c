/*
 * Routes incoming video samples to one decoder session per attached display surface and keeps a
 * short backlog so a decoder created later can catch up. Track lists from setVideoTracks are kept
 * for three generations. submitSample finds the sample's track, trims the backlog back to the last
 * IDR frame before the sync clock, queues the sample and forwards it to every decoder. addSurface
 * asks the DisplaySurface for a Surface, and SurfaceCallback then builds a decoder, replays the
 * backlog and registers it. The pendingSamples monitor guards the tracks and backlog, decoderLock
 * guards the decoder map, and where both are held pendingSamples is taken first.
 */
package com.valvovik.sye.syeClient.video.manager

import android.view.Surface
import com.valvovik.sye.syeClient.SyeAPI
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.errors.SyeException
import com.valvovik.sye.syeClient.generated.VideoFrame
import com.valvovik.sye.syeClient.generated.enums.playback.ErrorCode
import com.valvovik.sye.syeClient.generated.enums.playback.StreamEvent
import com.valvovik.sye.syeClient.util.LogFlags
import com.valvovik.sye.syeClient.video.VideoTrack
import com.valvovik.sye.syeClient.video.getIndexOfLastIDRFrameBeforeTime
import com.valvovik.sye.syeClient.video.asyncdecoder.AsyncVideoDecoder
import com.valvovik.sye.syeClient.video.asyncdecoder.VideoDecoderSession
import com.valvovik.sye.syeClient.video.display.DisplaySurface
import com.valvovik.sye.syeClient.video.display.SizeHolder
import com.valvovik.sye.syeClient.video.listener.FrameCallback
import com.valvovik.sye.syeClient.video.listener.SurfaceFrameCallback
import java.util.LinkedList

/**
 * playerNb tags the log and is passed to each decoder; the two callbacks carry dropped-frame
 * warnings and decoder errors back to the owner.
 */
internal class SyeVideoManager(
    private val playerNb: Int,
    private val onReportWarning: (event: StreamEvent, flags: Int) -> Unit,
    private val onReportError: (type: ErrorCode, message: String) -> Unit
) : VideoManager {
    private val logTag = "SyeVideoManager_P$playerNb"
    private val logger = Logger.create(logTag, LogFlags.Category.Video)

    // Older track generations are kept so samples arriving late still find their track
    private var currentTracks: Map<Long, VideoTrack> = hashMapOf()
    private var previousTracks: Map<Long, VideoTrack> = hashMapOf()
    private var olderTracks: Map<Long, VideoTrack> = hashMapOf()

    // TODO: Currently pendingSamples are just stored until it's decided to drop them. Could be discarded directly if decoder is ready.
    private val pendingSamples = LinkedList<Pair<VideoFrame, VideoTrack>>()

    /**
     * The same SizeHolder instance is handed to every new decoder and updated in place by
     * setVideoTracks.
     */
    @Volatile
    private var maxTrackSize = SizeHolder()

    /**
     * Keyed by DisplaySurface; an entry appears only once that surface has delivered a Surface,
     * and disappears in releaseDecoder.
     */
    private val decoders = hashMapOf<DisplaySurface, VideoDecoderSession>()
    private val decoderLock = Object()

    override fun setVideoTracks(videoTracks: List<VideoTrack>) {
        synchronized(pendingSamples) {
            videoTracks.forEach {
                // Grows only when a track is wider, and never shrinks. Height is copied but never
                // compared, so after 1280x720 a 1280x1440 track leaves it at 1280x720.
                if (it.width > maxTrackSize.width) {
                    maxTrackSize.set(it.width, it.height)
                }
            }

            // Each call shifts the generations, so tracks from three calls back are dropped.
            olderTracks = previousTracks
            previousTracks = currentTracks
            currentTracks = videoTracks.associate {
                it.trackId to it
            }
        }

        synchronized(decoderLock) {
            // Pushes the possibly enlarged size to sessions that already exist.
            decoders.values.forEach { it.setMaxResolution(maxTrackSize) }
        }
    }

    @Synchronized
    override fun stop() {
        synchronized(decoderLock) {
            decoders.keys.forEach { surface ->
                surface.resetSurfaceReceiver()

                // Sessions are reset, not released, so surfaces stay attached after stop.
                decoders[surface]?.reset()
            }
        }
        // With every track map emptied, later samples find no track and are discarded until
        // setVideoTracks runs again.
        synchronized(pendingSamples) {
            pendingSamples.clear()
            currentTracks = hashMapOf()
            previousTracks = hashMapOf()
            olderTracks = hashMapOf()
        }
    }

    override fun getSurfaces(): Iterator<DisplaySurface> = synchronized(decoderLock) {
        // The map is copied under the lock, so callers iterate a snapshot that later add or remove
        // calls do not change.
        HashMap(decoders).keys.iterator()
    }

    override fun submitSample(sample: VideoFrame) {
        // Sync-clock microseconds, used both to trim the backlog and to throttle drop reports.
        val now = SyeAPI.getSyncTimeMicros()

        val track = synchronized(pendingSamples) {
            // Drop samples that precede the last IDR frame before now
            pendingSamples.getIndexOfLastIDRFrameBeforeTime(now)?.let {
                // Only indices below the IDR's index are removed, so the IDR itself stays at the
                // head. An IDR at index 3 removes entries 0 to 2, and null leaves the queue
                // untouched.
                pendingSamples.subList(0, it).clear()
            }

            // A sample whose track is in none of the three generations is neither queued nor
            // decoded.
            val track = currentTracks[sample.trackId]
                ?: previousTracks[sample.trackId]
                ?: olderTracks[sample.trackId]

            if (track != null) {
                pendingSamples.offer(sample to track)
            }

            track
        }

        synchronized(decoderLock) {
            track?.let {
                decoders.values.forEach { it.submitSample(sample, track) }
            }

            // Called under decoderLock because it reads the decoder map and lastDropReportMicros.
            reportDroppedFrames(now)
        }
    }

    override fun setVideoTrack(track: VideoTrack) {

    }

    @Synchronized
    override fun removeSurface(displaySurface: DisplaySurface) {
        // The receiver is reset before the decoder is stopped, and the listener is removed last.
        displaySurface.resetSurfaceReceiver()
        releaseDecoder(displaySurface)
        displaySurface.removeListener()
    }

    @Synchronized
    override fun addSurface(displaySurface: DisplaySurface, listener: FrameCallback) {
        displaySurface.addListener(listener)
        // The decoder is created later, in SurfaceCallback, possibly after this returns.
        displaySurface.getAvailableSurface(SurfaceCallback(displaySurface))
    }

    /**
     * Starts at 0, so the first check usually passes.
     */
    private var lastDropReportMicros = 0L

    private fun reportDroppedFrames(now: Long) {
        // Reports at most once per 1,000,000 us, using the largest dropped count among decoders. The
        // timestamp advances even when nothing is reported.
        if (now - lastDropReportMicros >= 1000000) {
            // If the sessions report 3 and 7 dropped frames, the warning carries 7; with no
            // sessions maxOfOrNull gives null and nothing is sent.
            decoders.values.maxOfOrNull { it.getDroppedFrameCount() }?.also {
                if (it > 0) {
                    onReportWarning(StreamEvent.DroppedFrames, it)
                }
            }
            lastDropReportMicros = now
        }
    }

    @Synchronized
    private fun releaseDecoder(displaySurface: DisplaySurface) {
        // The count is read before stop, and the map entry is removed even when no decoder exists.
        // The warning is raised after decoderLock is released.
        val dropped = synchronized(decoderLock) {
            val decoder = decoders[displaySurface]

            val droppedFrames = if (decoder != null) {
                val droppedCount = decoder.getDroppedFrameCount()
                decoder.stop()
                droppedCount
            } else {
                0
            }

            decoders.remove(displaySurface)
            droppedFrames
        }

        if (dropped > 0) {
            onReportWarning(StreamEvent.DroppedFrames, dropped)
        }
    }

    inner class SurfaceCallback(private val displaySurface: DisplaySurface) :
        DisplaySurface.DisplaySurfaceCallback {
        // Remove surface from decoders, so we don't use a dead reference
        override fun onSurfaceDestroyed() {
            releaseDecoder(displaySurface)
        }

        override fun onSurfaceAvailable(surface: Surface) {
            // If construction fails, it is rethrown as SyeException and nothing is registered for
            // this surface.
            val decoder = try {
                AsyncVideoDecoder(
                    playerNb,
                    surface,
                    maxTrackSize,
                    onReportError = { errorType, value ->
                        onReportError(errorType, value)
                    },
                    object : SurfaceFrameCallback(displaySurface) {
                        override fun onPresentationTime(timestampUs: Long) {
                            logger.d("first frame rendered at $timestampUs us")
                            // Goes to the listener that addSurface attached to this surface.
                            displaySurface?.listener?.onPresentationTime(timestampUs)
                        }

                        override fun onResize(width: Int, height: Int) {
                            // The surface learns the new size before its listener does.
                            displaySurface?.onVideoStreamSizeChanged(width, height)
                            displaySurface?.listener?.onResize(width, height)
                        }
                    }
                )
            } catch (e: Exception) {
                throw SyeException(e.message)
            }

            synchronized(pendingSamples) {
                logger.d("Feeding newly attached decoder with ${pendingSamples.size} samples")
                // Replays the backlog oldest first, starting at the kept IDR when a trim has
                // happened.
                pendingSamples.forEach { (sample, track) ->
                    decoder.submitSample(sample, track)
                }

                // Put in the map before pendingSamples is released, so a sample queued after the
                // feed above reaches this decoder too.
                synchronized(decoderLock) {
                    decoders[displaySurface] = decoder
                }
            }
        }
    }
}
