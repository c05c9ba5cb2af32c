package com.valvovik.sye.syeClient.video.manager

import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.valvovik.sye.syeClient.SyeAPI
import com.valvovik.sye.syeClient.errors.SyeException
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.generated.VideoFrame
import com.valvovik.sye.syeClient.generated.enums.VideoCodec
import com.valvovik.sye.syeClient.util.LogFlags
import com.valvovik.sye.syeClient.video.ISyeVideoTrack
import com.valvovik.sye.syeClient.video.VideoTrack
import com.valvovik.sye.syeClient.video.display.DisplaySurface
import com.valvovik.sye.syeClient.video.decoder.VideoDecoder
import com.valvovik.sye.syeClient.video.listener.FrameCallback
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.LinkedList

/**
 * Implementation of a VideoManager, handles multiple screen (by creating multiple SurfaceController) and handle the
 * fanning out of video data to the different SurfaceController.
 */
internal class RetroVideoManager(): VideoManager {

    private val logger = Logger.create("RetroVideoManager", LogFlags.Category.Video)

    /** Available video tracks */
    private var videoTracks: List<ISyeVideoTrack> = ArrayList()

    /**
     * Video Track
     */
    private var videoTrack: ISyeVideoTrack? = null

    /**
     * Video Surface Controller, maps [SurfaceController] with [DisplaySurface]
     */
    private val surfaceControllers: MutableMap<DisplaySurface, SurfaceController> = Collections.synchronizedMap(hashMapOf())

    /** Keep track of added surfaces */
    private val surfaces = Collections.synchronizedSet(HashSet<DisplaySurface>())

    /**
     * List of pending VideoFrame, before they are passed to the SurfaceController
     */
    private val pendingSamples = LinkedList<VideoFrame>()

    /**
     * Volatile because it is written under the lock on this in stop() but read under the surfaces
     * lock.
     */
    @Volatile
    private var started: Boolean = false

    /**
     * Keeps the given list; decoders created later are built with it.
     */
    override fun setVideoTracks(videoTracks: List<VideoTrack>) {
        this.videoTracks = videoTracks
    }

    /**
     * Starts decoding the track onto the display surface once its surface is available
     */
    private fun startSurface(track: ISyeVideoTrack?, displaySurface: DisplaySurface) {
        // The controller and its decoder thread are created only once the surface reports it is
        // available, which may be after this call returns.
        displaySurface.getAvailableSurface(object : DisplaySurface.DisplaySurfaceCallback {
            override fun onSurfaceAvailable(surface: Surface) {
                val surfaceController = SurfaceController(track!!, surface, object : SizeChangeListener {
                    override fun onSizeChanged(width: Int, height: Int) {
                        displaySurface.onVideoStreamSizeChanged(width, height)
                    }
                }, displaySurface.isNewRendererMode())
                surfaceController.start()

                // Store the surface controller that we've created
                synchronized(pendingSamples) {
                    surfaceController.fillInputBuffer()
                    surfaceControllers[displaySurface] = surfaceController
                }

            }

            override fun onSurfaceDestroyed() {
                stopSurface(displaySurface)
            }

        })
    }

    /**
     * Blocks until the surface's decoder thread has exited.
     */
    private fun stopSurface(displaySurface: DisplaySurface) {
        val stack = surfaceControllers[displaySurface]
        stack?.stop()
        surfaceControllers.remove(displaySurface)
    }

    override fun getSurfaces(): Iterator<DisplaySurface> {
        return surfaces.iterator()
    }


    /**
     * Feed each SurfaceController with the provided sample
     */
    override fun submitSample(frame: VideoFrame) {

        when (frame.codec) {
            VideoCodec.H264 -> {
                // The queue is pruned so that its head is the last IDR frame older than the sync
                // time, letting a newly started decoder begin from a decodable frame. Example:
                // [IDR t1, P t2, IDR t3, P t4] with sync time past t4 gives lastGoodFrame 3 and
                // lastIdr 2, so two frames are dropped and IDR t3 becomes the head.
                synchronized(pendingSamples) {
                    // Find the last IDR frame among the pending samples that are older than the
                    // current sync time
                    val syncTime = SyeAPI.getSyncTimeMicros()
                    var lastGoodFrame = -1
                    var lastIdr = -1
                    val it = pendingSamples.iterator()
                    while (it.hasNext()) {
                        val sample = it.next()
                        // Frames are in arrival order, so the scan stops at the first frame that
                        // is not yet older than the sync time.
                        if (sample.localTimeMicros >= syncTime) {
                            break
                        }
                        lastGoodFrame++
                        if (sample.isIDRFrame) {
                            lastIdr = lastGoodFrame
                        }
                    }
                    if (lastGoodFrame >= 0) {
                        if (lastIdr < 0) {
                            Logger.warn("RetroVideoManager", "old frames not starting with IDR, should not be possible")
                        } else {
                            // Remove the old samples before that IDR frame
                            for (i in 0 until lastIdr) {
                                // lastIdr is below the queue size, so remove() never runs on an
                                // empty queue and peek() below is non-null.
                                pendingSamples.remove()
                            }
                            if (!pendingSamples.peek().isIDRFrame) {
                                Logger.warn("RetroVideoManager", "isIDRFrame = false - should not happen")
                            }
                        }
                    }
                    // The new frame is appended only after pruning, so it is never dropped in the
                    // same call.
                    pendingSamples.offer(frame)

                    // Passaa videoFrame till surface controllers..
                    synchronized(surfaceControllers) {
                        val keys = surfaceControllers.keys
                        for (displaySurface in keys) {
                            val controller = surfaceControllers[displaySurface]
                            controller!!.feedSample(frame)
                        }
                    }
                }
            }
            else -> {
                Logger.log(LogFlags.Category.Video, "RetroVideoManager", "Unsupported VideoCodec: ${frame.codec.name}")
            }
        }
    }

    override fun setVideoTrack(track: VideoTrack) {
        val codec = track.getCodecMimeType()

        // A null MIME type means the codec is unsupported; the current track is cleared and the
        // decoders stopped before throwing, so the next supported track starts the surfaces again.
        if (codec == null) {
            videoTrack = null
            stop()
            throw SyeException("unsupported video codec")
        }

        this.videoTrack = track

        // Start the video decoder for each surface that we want to display the video on
        synchronized(surfaces) {

            // Only the first call after construction or stop() starts the added surfaces; later
            // calls just replace videoTrack. Surfaces added afterwards are started in addSurface.
            if (!started) {
                started = true
                getSurfaces().forEach { displaySurface ->
                    startSurface(track, displaySurface)
                }
            }
        }
    }

    /**
     * Remove a [DisplaySurface]
     */
    override fun removeSurface(displaySurface: DisplaySurface) {
        synchronized(surfaces) {
            displaySurface.resetSurfaceReceiver()
            if (started) {
                stopSurface(displaySurface)
            }
            displaySurface.removeListener()
            surfaces.remove(displaySurface)
        }
    }

    /**
     * Add a [DisplaySurface]
     */
    override fun addSurface(displaySurface: DisplaySurface, listener: FrameCallback) {
        synchronized(surfaces) {
            displaySurface.addListener(listener)
            if (started) {
                startSurface(videoTrack, displaySurface)
            }
            surfaces.add(displaySurface)
        }
    }

    override fun stop() {

        synchronized(this) {
            started = false

            // For each Video Surface Controller, reset the surface receiver and stop the decoder
            // Safe to iterate over "keys" this way
            val surfaces = HashSet<DisplaySurface>(surfaceControllers.size)
            // Copied because stopSurface removes entries from surfaceControllers during the loop.
            surfaces.addAll(surfaceControllers.keys)
            for (displaySurface in surfaces) {
                displaySurface.resetSurfaceReceiver()
                stopSurface(displaySurface)
            }
            // Cleared so a later start does not begin from frames of the previous session.
            pendingSamples.clear()
            surfaceControllers.clear()
        }
    }


    /**
     * This class "manages" one complete video stack, to handle multiple Screen
     * we may need more than one of these SurfaceControllers.
     */
    private inner class SurfaceController(videoTrack: ISyeVideoTrack, surface: Surface, onVideoSizeChangedListener: SizeChangeListener, newRendererMode: Boolean) {
        /**
         * Video Decoder to use
         */
        private var decoder: VideoDecoder? = null

        /**
         * Decoder thread
         */
        private var decoderThread: Thread? = null

        /**
         * Constructor
         */
        init {
            decoder = VideoDecoder(surface, Handler(Looper.getMainLooper()), videoTracks, onVideoSizeChangedListener, newRendererMode)
        }

        /**
         * Start the decoding process
         */
        @Synchronized
        fun start() {
            // An unsupported track list is only logged; the decoder thread still starts.
            if (! decoder!!.checkTrackCodecs(videoTracks))
                Logger.warn("RetroVideoManager", "decoder may fail, track list unsupoorted")

            decoderThread = Thread(decoder, "Decoder thread")
            decoderThread!!.start()
        }

        /**
         * Feed the currently running decoder with a new sample
         */
        @Synchronized
        fun feedSample(sample: VideoFrame) {
            if (decoder != null) {
                decoder!!.submitSample(sample)
            }
        }

        /**
         * Stop the current decoder
         */
        @Synchronized
        fun stop() {
            if (decoder != null) {
                decoder!!.stop()

                try {
                    // Waits for the decoder thread to finish after stop() asks it to end. An
                    // interrupt is only logged, and teardown continues.
                    decoderThread!!.join()
                } catch (e: InterruptedException) {
                    Logger.error("RetroVideoManager", "InterruptedException when waiting for decoders to finnish")
                }

                // With decoder null, later feedSample, fillInputBuffer and stop calls do nothing
                // to a decoder.
                decoder = null
            }

            decoderThread = null
        }

        /**
         * Hands the pending samples to the decoder
         */
        @Synchronized
        fun fillInputBuffer() {
            if (!pendingSamples.isEmpty()) {
                if (decoder != null) {
                    // The shared pendingSamples list itself is passed, while the caller holds its
                    // lock.
                    decoder!!.setInputQueue(pendingSamples)
                }
            }
        }

    }

    /**
     * Notified when the size of the decoded video changes
     */
    internal interface SizeChangeListener {
        fun onSizeChanged(width: Int, height: Int)
    }

}
