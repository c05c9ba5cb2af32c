/*
 * Decodes video samples with an Android MediaCodec in asynchronous callback mode and renders them
 * to the given Surface. Public calls and most codec callbacks post a task to the single
 * decodeThread, so the codec, the state and the unsynchronized queues are touched from that one
 * thread. Incoming samples and free input-buffer indices queue separately, and
 * maybeDecodeVideoSample pairs them, while decoded output goes to the current VideoRenderer's
 * executor. If a track change cannot reuse the codec, an EOS buffer starts a draining session, and
 * a new codec session begins on a renderer release or on a deadline or timeout. Codecs are created
 * on a HandlerThread through CodecHandler, and DecoderState moves among STOPPED, EXECUTING, ERROR
 * and TERMINATED.
 */
package com.valvovik.sye.syeClient.video.asyncdecoder

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.view.Surface
import com.valvovik.sye.syeClient.SyeAPI
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.generated.VideoFrame
import com.valvovik.sye.syeClient.generated.enums.playback.ErrorCode
import com.valvovik.sye.syeClient.util.LogFlags
import com.valvovik.sye.syeClient.video.VideoTrack
import com.valvovik.sye.syeClient.video.display.Resolution
import com.valvovik.sye.syeClient.video.codec.CodecConfig
import com.valvovik.sye.syeClient.video.getIndexOfLastIDRFrameBeforeTime
import com.valvovik.sye.syeClient.video.listener.FrameCallback
import com.valvovik.sye.syeClient.video.listener.VideoCodecFactory
import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.util.LinkedList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class AsyncVideoDecoder(
    private val playerIndex: Int,
    private val surface: Surface,
    maxTrackResolution: Resolution,
    private val onReportError: (error: ErrorCode, message: String) -> Unit,
    private val eventListener: FrameCallback
    ) : MediaCodec.Callback(), VideoDecoderSession {

    /**
     * The player index in the tag tells apart the logs of decoders running side by side.
     */
    private val tag = "AsyncVideoDecoder_P$playerIndex"
    /**
     * Null until the first decoding session starts, and again after releaseCodec(); only tasks on
     * decodeThread assign it.
     */
    private var codec: MediaCodec? = null
    /**
     * Holds the CodecHandler that created the current codec.
     */
    private var handler: Handler? = null
    private var state = DecoderState.STOPPED
    /**
     * Atomic because onFrameDrop() increments it on the renderer's thread and
     * getDroppedFrameCount() reads and clears it on the caller's thread, outside decodeThread.
     */
    private val droppedFrameCount = AtomicInteger()
    /**
     * Indices of codec input buffers reported free but not yet filled; cleared on every flush
     * because they belong to the stopped codec.
     */
    private val pendingInputIndices = LinkedList<Int>()
    /**
     * Samples with their track, waiting for an input buffer; submitSample() caps this at 1000
     * entries.
     */
    private val pendingSamples = LinkedList<Pair<VideoFrame, VideoTrack>>()

    @SuppressLint("UseSparseArrays")
    private val samplesAwaitingRender = HashMap<Long, SampleFlags>()

    /**
     * A single worker serializes all decoding work, which is what lets the plain LinkedList and
     * HashMap fields go without locks.
     */
    private val decodeThread = Executors.newSingleThreadExecutor()
    /**
     * Listener callbacks run here so a slow listener cannot hold up decoding.
     */
    private val eventListenerThread = Executors.newSingleThreadExecutor()
    /**
     * Read only when a track config is built, so a new value takes effect at the next session or
     * track-change check.
     */
    private var maxResolution = maxTrackResolution

    /**
     * Property initializers run in declaration order. frameAnalyzer and renderListener must
     * be declared before frameRenderer, or it would be built with null references.
     */
    private var frameAnalyzer: VideoFrameAnalyzer = createFrameAnalyzer()
    /**
     * Declared before renderListener, whose callbacks log through it.
     */
    private val logger = Logger.create(tag, LogFlags.Category.Video)
    /**
     * Started at construction; CodecHandler creates codecs on this looper so their callbacks are
     * posted to this thread instead of the caller's.
     */
    private val codecCallbackThread = HandlerThread("${tag}_callbackThread").apply { start() }
    private val renderListener: VideoRenderer.RenderCallback = object : VideoRenderer.RenderCallback {
        override fun onFrameRelease() {
            // Moved to decodeThread because drainingSession and the codec may only be changed
            // there.
            this@AsyncVideoDecoder.submit(decodeThread) {
                drainingSession?.track?.let {
                    logger.info(tag, "Received EOS: Done draining sink with '${samplesAwaitingRender.size}' remaining frames: starting new decoding session")
                    // Restarts with a fresh codec; pendingSamples are kept (flushPendingSamples =
                    // false), so the queued samples of the new track are decoded next.
                    startNewDecodingSession(it, maxResolution, recreateCodec = true)
                }
            }
        }

        override fun onFrameDrop() {
            // Counted directly on the calling thread; the atomic makes this safe without hopping
            // threads.
            droppedFrameCount.incrementAndGet()
        }
    }
    /**
     * Replaced by startNewDecodingSession() after the previous renderer has been shut down.
     */
    private var frameRenderer: VideoRenderer = VideoRenderer(playerIndex, renderListener, frameAnalyzer)

    /**
     * This moves the decoder to STOPPED and releases any codec. submitSample() later moves it to
     * EXECUTING on demand. A TERMINATED instance stays terminated.
     */
    override fun reset() {
        // Queued behind any pending decode tasks, so samples submitted before reset() are still
        // handled first.
        submit(decodeThread) {
            logger.debug(tag, "executeImmediately()")
            stopExecuting()
        }
    }

    override fun submitSample(sample: VideoFrame, track: VideoTrack) {
        submit(decodeThread) {
            // A STOPPED decoder starts lazily on the first sample; ERROR and TERMINATED are not
            // left here.
            if (state == DecoderState.STOPPED) {
                startExecuting()
            }

            // In ERROR the sample is ignored until reset(); after terminate() the executor rejects
            // the task, so this body does not run.
            if (state != DecoderState.EXECUTING) {
                logger.debug(tag, "Received videoSample in state: ${state.name}")
                return@submit
            }

            // Past 1000 queued samples, every queued sample counts as dropped and the decoder
            // enters ERROR. It stays there until reset() is called again.
            if (pendingSamples.size >= 1000) {
                droppedFrameCount.addAndGet(pendingSamples.size)
                pendingSamples.clear()
                enterErrorState(ErrorCode.PlatformException, -1L, "Video queue exceeded max count")
                return@submit
            }

            // One clock read is shared by the restart check and the decode step so both see the
            // same time.
            val currentTime = SyeAPI.getSyncTimeMicros()
            val drainingSession = drainingSession
            // Example: draining started at 10_000_000 with a deadline of 10_500_000. At 10_600_000
            // drainedInTime is false, so the restart happens. At 10_300_000 the elapsed 300_000 is
            // under the 900_000 timeout, so draining continues.
            val isRestartRequired = codec == null || /* Codec not instantiated yet */
                    if (drainingSession != null) { /* Draining session started */
                        val drainedInTime = currentTime <= drainingSession.deadlineMicros
                        val drainedBeforeTimeout = (currentTime - drainingSession.startTimeMicros) < drainingSession.timeoutMicros
                        !drainedInTime || !drainedBeforeTimeout
                    } else {
                        false /* Normal flow */
                    }

            if (isRestartRequired) {
                logger.info(tag, "configure")
                // On the first sample this creates the codec; after a stalled drain it gives up
                // waiting for the renderer and rebuilds. The sample is offered afterwards so the
                // flush does not touch it.
                startNewDecodingSession(track, maxResolution, recreateCodec = true)
            }
            pendingSamples.offer(Pair(sample, track))

            // Decodes only if an input buffer is already free; otherwise the next
            // onInputBufferAvailable() picks the sample up.
            maybeDecodeVideoSample(currentTime)
        }
    }

    override fun setMaxResolution(resolution: Resolution) {
        submit(decodeThread) {
            // Assigned on decodeThread so it cannot change halfway through a session setup.
            this.maxResolution = resolution
        }
    }

    override fun stop() {
        submit(decodeThread) {
            logger.debug(tag, "terminate()")
            terminate()
        }
    }

    override fun getDroppedFrameCount(): Int {
        // Returns the drops since the previous call and clears the count in one atomic step, so no
        // increment made between reading and clearing is lost.
        return droppedFrameCount.getAndSet(0)
    }

    override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
        submit(decodeThread) {
            val currentTrack = currentSession?.track
            // A recoverable error with a known track is handled by resetting and reconfiguring the
            // codec; anything else ends in ERROR.
            if (e.isRecoverable && currentTrack != null) {
                logger.info(tag, "Decoder received a recoverable error: ${e.message}: starting new decoding session")
                try {
                    // reset() returns the codec to its uninitialized state so configure() in
                    // startNewDecodingSession() can run on it again.
                    codec.reset()
                } catch (e: Exception) {
                    enterErrorState(ErrorCode.PlatformException, -1L, "Decoder received error: '${e.message}'")
                    return@submit
                }

                // recreateCodec = false keeps this codec instance unless it does not support the
                // track's format.
                startNewDecodingSession(currentTrack, maxResolution, recreateCodec = false)
            } else {
                val recoverableType = if (e.isTransient) "transient" else "fatal"
                // CodecException.getErrorCode() and its named constants exist only from API 23, so
                // older devices report "unknown".
                val errorCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    when (e.errorCode) {
                        MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE -> {
                            "insufficient resources"
                        }
                        MediaCodec.CodecException.ERROR_RECLAIMED -> {
                            "reclaimed resources"
                        }
                        else -> {
                            e.errorCode.toString()
                        }
                    }
                } else {
                    "unknown"
                }
                enterErrorState(ErrorCode.PlatformException, -1L, "Decoder received a $recoverableType error: '${e.message}' - '$errorCode' - '${e.diagnosticInfo}'")
            }
        }
    }

    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        submit(decodeThread) {
            // Buffers offered outside EXECUTING are not stored, so no stale index survives a stop.
            if (state != DecoderState.EXECUTING) {
                logger.debug(tag, "Received available input buffer in state: ${state.name}")
                return@submit
            }

            // Callbacks from a codec that has already been replaced can still be queued on this
            // thread; the identity check drops them.
            if (codec != this.codec) {
                logger.info(tag, "The input buffer is for a different codec - discarding")
                return@submit
            }

            // Indices are used in arrival order by pollFirst() in maybeDecodeVideoSample().
            pendingInputIndices.add(index)
            maybeDecodeVideoSample(SyeAPI.getSyncTimeMicros())
        }
    }

    override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
        submit(decodeThread) {
            if (state != DecoderState.EXECUTING) {
                logger.debug(tag, "Received available output buffer in state: ${state.name}")
                return@submit
            }

            if (codec != this.codec) {
                logger.info(tag, "The output buffer is for a different codec - discarding")
                return@submit
            }

            // A frame with no recorded entry is passed on with both flags false.
            val sampleFlags = samplesAwaitingRender.remove(info.presentationTimeUs) ?: SampleFlags(false, false)
            val renderer = frameRenderer
            val renderThread = renderer.executor
            try {
                // Releasing the output buffer happens on the renderer's own executor, which lets
                // the decode thread keep feeding input.
                renderThread.submit(OutputReleaseTask(renderer, info, sampleFlags, codec, index))
            } catch (e: RejectedExecutionException) {
                // A renderer that has been shut down rejects the task, and the rejection is only
                // logged.
                logger.debug(tag, "${Thread.currentThread()}: Unable to submit task on render thread")
            }
        }
    }

    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        // Runs on eventListenerThread, not decodeThread, because it reads only the format and
        // calls the listener.
        submit(eventListenerThread) {
            var width = format.getInteger(MediaFormat.KEY_WIDTH)
            if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
                // Crop bounds are inclusive: crop-left 0 and crop-right 1919 give a width of 1920,
                // and crop-top 0 with crop-bottom 1079 give a height of 1080.
                width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left")
            }
            var height = format.getInteger(MediaFormat.KEY_HEIGHT)
            if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top")
            }

            logger.debug(tag, "${Thread.currentThread().name}: onOutputFormatChanged $width" + "x" + "$height")
            eventListener.onResize(width, height)
        }
    }

    /**
     * Non-null from the queuing of EOS until the next session restart; while set, no further
     * samples are queued to the codec.
     */
    private var drainingSession: DrainingSession? = null
    /**
     * Track of the last sample queued plus the highest timestamp queued so far; null after every
     * flush.
     */
    private var currentSession: TrackSession? = null

    /**
     * timestampMicros becomes the drain deadline when the track changes.
     */
    private inner class TrackSession(val track: VideoTrack, val timestampMicros: Long)

    /**
     * State of draining the decoder before a track change:
     * - Draining starts after signaling EOS decode to the frame render while there is still data awaiting to be rendered
     * - Draining ends when the frame render receives and renders the EOS signal
     */
    private inner class DrainingSession(val track: VideoTrack, val startTimeMicros: Long, val deadlineMicros: Long) {
        /**
         * Independent of deadlineMicros. submitSample() restarts the decoder when either limit is
         * passed.
         */
        val timeoutMicros = 900_000 // 0.9 seconds in microseconds

        /**
         * Example: a deadline of 2_000_000 at a clock of 1_500_000 logs 500 ms.
         */
        init {
            logger.info(tag, "Draining timing out in ${(deadlineMicros - SyeAPI.getSyncTimeMicros()) / 1000} ms")
        }
    }

    /**
     * Carries the sample's displayImmediately value as shouldRender, and decodeOnly, to
     * OutputReleaseTask.
     */
    inner class SampleFlags(val shouldRender: Boolean, val decodeOnly: Boolean)

    /**
     * Attempts to decode the next pending sample when an input buffer is available
     * and no draining is in progress
     */
    private fun maybeDecodeVideoSample(currentTimeMicros: Long) {
        if (pendingInputIndices.isEmpty() || pendingSamples.isEmpty()) {
            // Wait until both queues have items:
            // - one for input buffers;
            // - one for samples;
            return
        }

        if (drainingSession != null) {
            // After track change, handle all input buffers up to EOS, waiting until the old samples are all rendered
            return
        }

        /**
         * Copied to a local so the null check also covers the uses below.
         */
        val codec = codec
        if (codec == null) {
            return
        }

        /**
         * Only peeked: the sample stays queued in case this call returns before using the buffer.
         */
        val nextSample = pendingSamples.peek().first
        val nextSampleTrack = pendingSamples.peek().second

        /**
         * A sample more than 60 ms late triggers dropping. Example: localTimeMicros 1_000_000
         * against a clock of 1_070_000 gives -70_000.
         */
        if (nextSample.localTimeMicros - currentTimeMicros < -60_000L) {
            // Preemptively check if we need to preemptively drop samples.
            pendingSamples.getIndexOfLastIDRFrameBeforeTime(currentTimeMicros)?.let {
                // Clearing the subList view removes entries 0 to it-1 from pendingSamples itself,
                // so the queue then starts at the returned index.
                val arrayToDrop = pendingSamples.subList(0, it)
                val numberOfItemsToDrop = arrayToDrop.size
                if (numberOfItemsToDrop > 0) {
                    arrayToDrop.clear()
                    Logger.info(tag, "maybeDecodeVideoSample: Preemptively dropping $numberOfItemsToDrop samples")
                    droppedFrameCount.getAndAdd(numberOfItemsToDrop)
                    // Returns without consuming an input buffer; the next sample or buffer
                    // callback triggers decoding again.
                    return
                }
            }
        }

        if (nextSample.data.isEmpty()) {
            // Drop empty sample
            Logger.error(tag, "maybeDecodeVideoSample: Received empty video sample")
            // The input index is not used, so it stays available for the next sample.
            pendingSamples.remove()
            return
        }

        /**
         * Never null, since the emptiness check above passed.
         */
        val index = pendingInputIndices.pollFirst()
        /**
         * A change of trackId between consecutive samples marks a track switch.
         */
        val shouldSwitchCodec = currentSession != null && currentSession!!.track.trackId != nextSample.trackId

        if (shouldSwitchCodec) { // Check if codec can be kept
            // Both configs use the current maxResolution, so they can be compared directly.
            val currentFormat = currentSession!!.track.createTrackConfig(maxResolution.width, maxResolution.height)
            val nextFormat = nextSampleTrack.createTrackConfig(maxResolution.width, maxResolution.height)
            val decoderInfo = codec.codecInfo
            // RECREATE results when the decoder cannot handle the new format, the profile differs,
            // or the size or input limits are exceeded. Otherwise SEAMLESS results if the
            // codec-specific data is equal, and RECONFIGURE if it is not.
            val decoderKind: VideoDecoderUtil.DecoderKind = if (VideoDecoderUtil.isDecoderSupported(decoderInfo, nextFormat)) {
                if (currentFormat.profile?.profile == nextFormat.profile?.profile) {
                    val isSeamlessAdaptionSupported = if (currentFormat.mimeType.equals(nextFormat.mimeType, ignoreCase = true)) {
                        val capabilities = VideoDecoderUtil.getCodecCapabilities(decoderInfo, nextFormat.mimeType)
                        val isAdaptive = capabilities?.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback) ?: false
                        if (!isAdaptive && !(currentFormat.width == nextFormat.width && currentFormat.height == nextFormat.height)) {
                            // Without adaptive playback the resolution has to stay the same
                            false
                        } else {
                            currentFormat.rotationDegrees == nextFormat.rotationDegrees &&
                                    currentFormat.colorSpace == nextFormat.colorSpace &&
                                    currentFormat.colorRange == nextFormat.colorRange &&
                                    currentFormat.colorTransfer == nextFormat.colorTransfer &&
                                    currentFormat.hdrStaticInfo == nextFormat.hdrStaticInfo
                        }
                    } else {
                        false
                    }
                    // The new frame must fit inside the max width and height and the input size
                    // that the current codec was configured with.
                    val canKeepCodec = isSeamlessAdaptionSupported &&
                            nextFormat.width <= currentFormat.maxWidth &&
                            nextFormat.height <= currentFormat.maxHeight &&
                            nextFormat.maxInputSize <= currentFormat.maxInputSize
                    logger.debug(tag, "Can keep codec: $canKeepCodec:\n name: '${decoderInfo.name}'\n newWidth: '${nextFormat.width}, currentMaxWidth: ${currentFormat.maxWidth}'\n newHeight: '${nextFormat.height}, currentMaxHeight: ${currentFormat.maxHeight}'\n isSeamlessAdaptionSupported: '$isSeamlessAdaptionSupported'\n newMaxInputSize: '${nextFormat.maxInputSize}', currentMaxInputSize: '${currentFormat.maxInputSize}'\n")
                    if (canKeepCodec) {
                        if (currentFormat.codecSpecificData == nextFormat.codecSpecificData) {
                            VideoDecoderUtil.DecoderKind.SEAMLESS
                        } else {
                            VideoDecoderUtil.DecoderKind.RECONFIGURE
                        }
                    } else {
                        VideoDecoderUtil.DecoderKind.RECREATE
                    }
                } else {
                    logger.debug(tag, "Can not keep codec: profile changed")
                    VideoDecoderUtil.DecoderKind.RECREATE
                }
            } else {
                logger.debug(tag, "Can not keep codec: new format not supported by decoder")
                VideoDecoderUtil.DecoderKind.RECREATE
            }

            // RECONFIGURE and RECREATE take the same path here: drain, then onFrameRelease()
            // restarts with a freshly created codec.
            if (decoderKind != VideoDecoderUtil.DecoderKind.SEAMLESS) {
                logger.debug(tag, "Track change: from '${currentSession!!.track.trackId}' to '${nextSample.trackId}'. Reconfigure required. Start draining and signaling EOS. Number of remaining samples: '${samplesAwaitingRender.size}'")
                // The deadline is the highest timestamp queued from the old track, i.e. when its
                // last frame is due on the clock.
                drainingSession = DrainingSession(nextSampleTrack, currentTimeMicros, currentSession!!.timestampMicros)
                try {
                    // An empty buffer flagged EOS lets the renderer detect when all old frames
                    // have been output. If queuing fails, the deadline and timeout checks in
                    // submitSample() still end the drain.
                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                } catch (e: Exception) {
                    Logger.info(tag, "Failed to signal EOS")
                }
                // The sample of the new track stays in pendingSamples for the next session, and
                // the polled index has been used for EOS.
                return
            }
            // SEAMLESS falls through and queues the new track's sample on the unchanged codec.
            logger.debug(tag, "Track change: from '${currentSession!!.track.trackId}' to '${nextSample.trackId}'. No reconfigure required - keeping same codec settings.")
        }

        val buffer: ByteBuffer
        try {
            buffer = codec.getInputBuffer(index) ?: return run {
                Logger.info(tag, "maybeDecodeVideoSample error: Null input buffer for an available index")
            }
        } catch (exception: MediaCodec.CodecException) {
            Logger.info(tag, "maybeDecodeVideoSample error: decoder codec exception:, msg:${exception.message}")
            return
        } catch (exception: IllegalStateException) {
            Logger.info(tag, "maybeDecodeVideoSample error: IllegalStateException: decoder is not in the running state, msg:${exception.message}")
            return
        }

        /**
         * Removed before filling: if filling fails, the sample is dropped and counted, not
         * retried.
         */
        pendingSamples.remove()

        try {
            // BufferOverflowException is thrown when the sample is larger than the buffer's
            // remaining capacity.
            buffer.put(nextSample.data)
            codec.queueInputBuffer(index, 0, nextSample.data.size, nextSample.localTimeMicros, 0)
            // Recorded only after a successful queue, so the output callback can match flags to
            // the frame by timestamp.
            samplesAwaitingRender[nextSample.localTimeMicros] = SampleFlags(nextSample.displayImmediately, nextSample.decodeOnly)
        } catch (e: BufferOverflowException) {
            Logger.info(tag, "maybeDecodeVideoSample(): frame dropped - unable to populate input buffer - format has too small buffer configured?")
            droppedFrameCount.incrementAndGet()
            // The input buffer was not queued, so its index is kept for the next sample.
            pendingInputIndices.addFirst(index)
        } catch (e: Exception) {
            Logger.info(tag, "maybeDecodeSample(): frame dropped - bug in HW decoder? $e")
            droppedFrameCount.incrementAndGet()
            pendingInputIndices.addFirst(index)
        }

        /**
         * The timestamp never moves backwards: a previous 2_000_000 and a sample at 1_960_000 keep
         * 2_000_000.
         */
        val currentTimestampMicros = max(currentSession?.timestampMicros ?: 0L, nextSample.localTimeMicros)
        currentSession = TrackSession(nextSampleTrack, currentTimestampMicros)
    }

    private fun startNewDecodingSession(track: VideoTrack, maxResolution: Resolution, recreateCodec: Boolean) {
        // Only EXECUTING may build a session, so a task arriving after an error or stop does
        // nothing.
        if (state != DecoderState.EXECUTING) {
            logger.debug(tag, "startNewDecodingSession: Unable to start new decoding session in state '${state.name}' - returning")
            return
        }

        val codecFormat = track.createTrackConfig(maxResolution.width, maxResolution.height)
        logger.debug(tag, "startNewDecodingSession: next format: '$codecFormat'")

        // Stops the codec and clears buffer indices, flags and sessions, but keeps pendingSamples
        // for the new session.
        stopDecoderAndFlushBuffers(false)
        // The previous renderer was shut down during the flush, so output needs a new one built
        // with the current analyzer.
        frameRenderer = VideoRenderer(playerIndex, renderListener, frameAnalyzer)

        val mustRecreate = if (recreateCodec) {
            true
        } else {
            // Only the onError() path passes false, and it runs after a codec exists.
            val doesSupportCodec = VideoDecoderUtil.isDecoderSupported(codec!!.codecInfo, codecFormat)
            !doesSupportCodec
        }

        if (mustRecreate) {
            codec?.release()
            codec = null
            try {
                // createCodec() blocks this thread until the callback thread has built the codec.
                val codecHandler = CodecHandler(codecCallbackThread.looper, codecFormat, this)
                codec = codecHandler.createCodec()
                handler = codecHandler
            } catch (e: IllegalArgumentException) {
                // The reported message is the trackId, passed as the error value.
                enterErrorState(ErrorCode.UnsupportedVideoFormat, track.trackId.toLong(), "Creating decoder failed for trackId '${track.trackId}': '${e.message}'")
                return
            } catch (e: Exception) {
                enterErrorState(ErrorCode.PlatformException, -1L, "Creating decoder failed: '${e.message}'")
                return
            }
        }

        try {
            logger.debug(tag, "Configuring decoder '${codec!!.codecInfo.name}' with format:\n$codecFormat")
            codec!!.configure(MediaFormat.createVideoFormat(codecFormat.mimeType, codecFormat.width, codecFormat.height).apply {
                if (codecFormat.maxInputSize > 0) {
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, codecFormat.maxInputSize)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Set with the operating rate, which equals the frame rate, only on API 23 and
                    // above where these keys exist.
                    setInteger(MediaFormat.KEY_PRIORITY, 0) // Prioritize low latency
                    setFloat(MediaFormat.KEY_OPERATING_RATE, codecFormat.frameRate)
                }
                setFloat(MediaFormat.KEY_FRAME_RATE, codecFormat.frameRate)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback, codecFormat.secure)

                    // If adaptive-playback is enabled, we should set the max resolution as well
                    setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback, true)
                    // Non-positive limits are left out, so the codec falls back to its own
                    // defaults.
                    if (codecFormat.maxWidth > 0) {
                        setInteger(MediaFormat.KEY_MAX_WIDTH, codecFormat.maxWidth)
                    }
                    if (codecFormat.maxHeight > 0) {
                        setInteger(MediaFormat.KEY_MAX_HEIGHT, codecFormat.maxHeight)
                    }
                }
            }, surface, null, 0)
        } catch (e: IllegalArgumentException) {
            enterErrorState(ErrorCode.PlatformException, -1L, "Failed configuring decoder: Surface has been released (or is invalid): '${e.message}'")
            return
        } catch (e: Exception) {
            enterErrorState(ErrorCode.PlatformException, -1L, "Failed configuring decoder: '$e'. Too many decoders/attached views?")
            return
        }

        try {
            // After start() the codec begins delivering input buffer callbacks on
            // codecCallbackThread.
            codec!!.start()
        } catch (e: Exception) {
            enterErrorState(ErrorCode.PlatformException, -1L, "Failed starting decoder: ${e.message}")
            return
        }
    }

    /**
     * After terminate() shuts the executors down, submissions are rejected and only logged, so
     * late calls become no-ops.
     */
    private fun submit(service: ExecutorService, runnable: Runnable) {
        try {
            service.submit(runnable)
        } catch (exception: RejectedExecutionException) {
            // Any executor other than decodeThread is labeled Callback in the log.
            val serviceName = if (service == decodeThread) "Decode" else "Callback"
            logger.debug(tag, "${Thread.currentThread()}: Unable to submit task on '$serviceName' thread in state $state: ${exception.message}")
        }
    }

    private fun stopDecoderAndFlushBuffers(flushPendingSamples: Boolean) {
        // The renderer goes first so no pending output release touches the codec during stop().
        frameRenderer.shutdown()

        try {
            logger.info(tag, "stopDecoderAndFlushBuffers($flushPendingSamples): Stopping decoder")
            codec?.stop()
        } catch (e: IllegalStateException) {
            logger.error(tag, "Stop decoder failed: ${e.message}")
        }

        // Only releaseCodec() passes true; session restarts keep queued samples.
        if (flushPendingSamples) {
            pendingSamples.clear()
        }
        pendingInputIndices.clear()
        samplesAwaitingRender.clear()
        drainingSession = null
        currentSession = null
    }

    private fun createFrameAnalyzer(): VideoFrameAnalyzer {
        // Presentation times reach the listener on eventListenerThread, in the same order as other
        // listener events.
        return VideoFrameAnalyzer(playerIndex) { time -> this.submit(eventListenerThread) { eventListener.onPresentationTime(time) } }
    }

    private fun releaseCodec() {
        // Drops all queued samples as well, because the codec is going away entirely.
        stopDecoderAndFlushBuffers(true)
        codec?.release()
        codec = null
    }

    /**
     * Moves EXECUTING or ERROR to STOPPED; the next submitSample() starts executing again.
     */
    private fun stopExecuting() {
        logger.debug(tag, "stopExecuting")
        if (state == DecoderState.TERMINATED) {
            logger.info(tag, "Unable to stop an ${DecoderState.TERMINATED.name} instance")
            return
        }

        if (state == DecoderState.STOPPED) {
            logger.debug(tag, "Attempting to enter already current state: ${DecoderState.STOPPED.name}")
            return
        }

        setState(DecoderState.STOPPED)
        // A stop clears the dropped-frame count, so drops from before it are not reported.
        droppedFrameCount.getAndSet(0)

        releaseCodec()
        // A new analyzer for the next run; the next startNewDecodingSession() builds a renderer
        // with it.
        frameAnalyzer = createFrameAnalyzer()
    }

    private fun terminate() {
        if (state == DecoderState.TERMINATED) {
            logger.debug(tag, "Attempting to enter already current state: ${DecoderState.TERMINATED.name}")
            return
        }
        setState(DecoderState.TERMINATED)

        // The codec is released before its callback thread quits.
        releaseCodec()
        codecCallbackThread.quitSafely()
        eventListenerThread.shutdownNow()
        // Called from inside a decodeThread task: that task finishes, and every later submit() is
        // rejected.
        decodeThread.shutdownNow()
    }

    private fun startExecuting() {
        if (state == DecoderState.TERMINATED) {
            logger.debug(tag, "Unable to start an ${DecoderState.TERMINATED.name} instance")
            return
        }

        if (state == DecoderState.EXECUTING) {
            logger.debug(tag, "Attempting to enter already current state: ${DecoderState.EXECUTING.name}")
            return
        }

        // submitSample() calls this only when the state is STOPPED.
        setState(DecoderState.EXECUTING)
    }

    private fun setState(newState: DecoderState) {
        logger.debug(tag, "Going from state '${state.name}' --> '${newState.name}'")
        state = newState
    }

    private fun enterErrorState(errorCode: ErrorCode, errorValue: Long, msg: String) {
        logger.info(tag, "enterErrorState begin: '$msg' - stopping and reporting error")
        // The state check is done first, so a burst of errors releases the codec and reports only
        // once. ERROR persists until reset() moves the decoder back to STOPPED.
        if (state != DecoderState.EXECUTING) {
            logger.debug(tag, "Unable to enter ${DecoderState.ERROR.name} state from state '${state.name}' - skipping")
            return
        }
        setState(DecoderState.ERROR)

        releaseCodec()
        // For UnsupportedVideoFormat the reported message is the error value, as text.
        val errorMessage = if (errorCode == ErrorCode.UnsupportedVideoFormat) errorValue.toString() else msg
        onReportError(errorCode, errorMessage)
    }

    /**
     * Builds the codec on the looper's thread and hands it back to the blocked caller.
     */
    class CodecHandler(looper: Looper, private val videoFormat: CodecConfig, private val codecCallback: MediaCodec.Callback) : Handler(looper) {
        private var codec: MediaCodec? = null
        private val lock = Object()
        private var ready = false
        private var error: Exception? = null

        fun createCodec(): MediaCodec {
            // Cleared before the message is sent, so the wait below cannot see a value left from
            // an earlier call.
            ready = false
            // The message content is ignored; any message triggers one creation.
            sendEmptyMessage(0)

            synchronized(lock) {
                // The loop re-checks ready after each wakeup, so spurious wakeups and ignored
                // interrupts keep the caller waiting until handleMessage() finishes.
                while (!ready) {
                    try {
                        lock.wait()
                    } catch (ignored: InterruptedException) {
                    }
                }
            }

            // Creation failures are thrown again on the calling thread, where
            // startNewDecodingSession() turns them into error states.
            error?.let {
                throw it
            }

            return codec!!
        }

        /**
         * Runs on the looper's thread, so callbacks registered by setCallback() are posted there.
         */
        override fun handleMessage(msg: Message) {
            try {
                codec = VideoCodecFactory.createDecoder(videoFormat)
                codec!!.setCallback(codecCallback)
            } catch (e: Exception) {
                error = e
            }
            // codec and error are written before ready is set under the lock, so the waiting
            // thread sees them once it sees ready.
            synchronized(lock) {
                ready = true
                lock.notifyAll()
            }
        }
    }

    /**
     * STOPPED is the initial state, and once TERMINATED is set no method leaves it.
     */
    private enum class DecoderState {
        STOPPED, EXECUTING, ERROR, TERMINATED
    }
}
