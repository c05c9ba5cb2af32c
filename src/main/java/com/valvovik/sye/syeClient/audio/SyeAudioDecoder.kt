/*
 * Decodes one audio track through an Android MediaCodec and passes the decoded frames to a
 * callback. Encoded frames enter through queueFrame into encodedPackets. InputFeeder copies them
 * into codec input buffers, OutputDrainer copies codec output into decodedPackets, and
 * FrameDeliverer hands those to the frame callback; each job loops on its own thread from
 * startJobThread. After finish, the feeder queues end of stream once encodedPackets is empty, the
 * drainer then sets outputEnded, and the deliverer reports the end after the decoded queue is
 * drained. release interrupts the job threads and frees the codec only after they have all exited.
 */
package com.valvovik.sye.syeClient.audio

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Process
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.util.LogFlags
import com.valvovik.sye.syeClient.util.ThreadSafeQueue
import java.util.ArrayList
import java.util.Collections

internal class SyeAudioDecoder(mediaFormat: MediaFormat, playerNb: Int, internal val trackId: Long) :
    AudioSink {

    /**
     * Differs per instance; for example, playerNb 2 on the first decoder gives
     * SyeAudioDecoder_P2_A1 and leaves instanceCount at 2.
     */
    private val tag = "SyeAudioDecoder_P" + playerNb + "_A" + instanceCount++
    private val logger: Logger
    private val codec: MediaCodec
    /**
     * finish writes these flags, and separate job threads read them, so volatile makes each write
     * visible across those threads.
     */
    @Volatile private var finishRequested: Boolean = false
    @Volatile private var outputEnded: Boolean = false
    @Volatile private var finishedListener: SyeAudioDecoder.AudioTrackFinishedListener? = null

    internal val encodedPackets = ThreadSafeQueue<AudioFrame>()
    private val decodedPackets = ThreadSafeQueue<AudioFrame>()
    internal val lock = Any()

    /**
     * This list holds every job thread started by startJobThread. Code that locks on the list
     * itself uses the same lock as synchronizedList, so iteration in release cannot interleave
     * with an add.
     */
    private val internalThreads = Collections.synchronizedList(ArrayList<Thread>())

    init {
        this.logger = Logger.create(this.tag, LogFlags.Category.Audio)
        // The !! throws if the format carries no MIME type. With no surface, no crypto and flags
        // 0, the codec is configured as a plain byte-buffer decoder, and start puts it in the
        // executing state the jobs need.
        this.codec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME)!!)
        this.codec.configure(mediaFormat, null, null, 0)
        this.codec.start()
    }

    override fun release() {
        synchronized(internalThreads) {
            for (thread in internalThreads) {
                thread.interrupt()
            }
        }
        // Joining happens on a separate thread so the caller does not block. The codec is released
        // only after every job thread has exited, so no job calls into a released codec.
        Thread {
            synchronized(internalThreads) {
                for (thread in internalThreads) {
                    try {
                        thread.join()
                    } catch (e: InterruptedException) {
                        throw RuntimeException(e)
                    }
                }
                codec.release()
            }
        }.start()
    }

    /**
     * This only sets flags; the feeder thread acts on finishRequested, and the deliverer thread
     * calls the listener later.
     */
    override fun finish(audioTrackFinishedListener: AudioTrackFinishedListener) {
        finishRequested = true
        finishedListener = audioTrackFinishedListener
    }

    /**
     * Frames for another track are refused with false and are not queued.
     */
    override fun queueFrame(encodedAudioPackage: AudioFrame): Boolean {
        if (trackId == encodedAudioPackage.trackId) {
            encodedPackets.enqueue(encodedAudioPackage)
            return true
        }
        return false
    }

    internal inner class FrameDeliverer internal constructor(private val frameCallback: AudioSink.FrameCallback) :
        Job {

        override fun execute() {
            // Each cycle delivers at most one decoded frame. The drainer enqueues the
            // end-of-stream buffer's data before it sets outputEnded, so the end signal (a null
            // frame with time 0 plus the listener call) comes only after every decoded frame has
            // been handed on.
            if (!decodedPackets.isEmpty()) {
                val decodedAudioPackage = decodedPackets.dequeue()!!
                if (decodedAudioPackage.trackId != trackId) {
                    logger.log(tag, "decodedAudioPackage trackId wrong, shouldn't happen")
                }
                frameCallback.onFrame(decodedAudioPackage.data, decodedAudioPackage.timeUs)
            } else if (outputEnded) {
                frameCallback.onFrame(null, 0)
                finishedListener?.onFinished()
            }
        }
    }

    internal inner class OutputDrainer internal constructor() : Job {
        private val bufferInfo = MediaCodec.BufferInfo()

        override fun execute() {
            try {
                // A timeout of 0 makes this a non-blocking poll; a negative status, such as
                // try-again-later, yields no frame this cycle.
                val decoderStatus = codec.dequeueOutputBuffer(this.bufferInfo, 0)
                if (decoderStatus >= 0) {
                    val outputBuffer = codec.outputBuffers[decoderStatus]
                    outputBuffer.position(bufferInfo.offset)
                    // The data is copied out because the buffer goes back to the codec on the next
                    // line; with offset 0 and size 4096, this reads 4096 bytes starting at index
                    // 0.
                    val b = ByteArray(bufferInfo.size)
                    outputBuffer.get(b)
                    codec.releaseOutputBuffer(decoderStatus, false)
                    val decodedAudioPackage = AudioFrame(b, bufferInfo.presentationTimeUs, trackId)
                    decodedPackets.enqueue(decodedAudioPackage)
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    codec.outputFormat
                }
                // This is checked after the buffer's data was enqueued, so the last frame is kept;
                // throwing InterruptedException then ends this job's thread loop.
                if (this.bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    outputEnded = true
                    throw InterruptedException()
                }
            } catch (e: IllegalStateException) {
                logger.log(tag, "decoder not in the executing state, shouldn't happen")
            }

        }
    }

    internal inner class InputFeeder internal constructor() : Job {

        override fun execute() {
            // An input buffer is taken before a packet is dequeued, so when the codec has none
            // free, the packet stays queued for a later cycle.
            if (!encodedPackets.isEmpty()) {
                val inputBufferIndex: Int
                try {
                    inputBufferIndex = codec.dequeueInputBuffer(0)
                    if (inputBufferIndex >= 0) {
                        val encodedAudioPackage = encodedPackets.dequeue()!!
                        if (encodedAudioPackage.trackId != trackId) {
                            logger.log(tag, "aAudioPackage trackId wrong, shouldn't happen")
                        }
                        val inputBuffer = codec.inputBuffers[inputBufferIndex]
                        // The data is written at the buffer's current position, and that position
                        // is passed as the offset, so the codec reads exactly the bytes just put.
                        val pos = inputBuffer.position()
                        inputBuffer.put(encodedAudioPackage.data)
                        codec.queueInputBuffer(
                                inputBufferIndex,
                                pos,
                                encodedAudioPackage.data.size,
                                encodedAudioPackage.timeUs,
                                0)
                    }
                } catch (e: IllegalStateException) {
                    logger.log(tag, "decoder not in the executing state, shouldn't happen")
                }
            } else if (finishRequested) {
                // Signal end of stream to the codec, then stop this job.
                try {
                    val inputBufferIndex = codec.dequeueInputBuffer(0)
                    if (inputBufferIndex >= 0) {
                        codec.queueInputBuffer(
                                inputBufferIndex,
                                0,
                                0,
                                0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    } else {
                        // No input buffer is free: end of stream is queued on a later cycle.
                        return
                    }
                } catch (e: IllegalStateException) {
                    logger.log(tag, "decoder not in the executing state, shouldn't happen")
                }
                // The feeder thread ends once end of stream is queued or the codec failed; the job
                // loop catches this and exits.
                throw InterruptedException()
            }

        }
    }

    /**
     * Runs job.execute roughly once per millisecond at urgent audio priority until the thread is
     * interrupted. An InterruptedException from the job or from the sleep sets the interrupt flag
     * again, which ends the loop. A RuntimeException also ends the loop if the thread was
     * interrupted; otherwise it is rethrown and terminates the thread.
     */
    internal fun startJobThread(jobName: String, job: Job) {
        val thread = Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            while (!Thread.interrupted()) {
                try {
                    try {
                        job.execute()
                    } catch (e: RuntimeException) {
                        if (Thread.interrupted()) {
                            Thread.currentThread().interrupt()
                        } else {
                            throw e
                        }
                    }
                    Thread.sleep(1)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        }, "SyeAudioDecoder job thread: $jobName")
        internalThreads.add(thread)
        thread.start()
    }

    /**
     * Called on the deliverer's thread after the decoded stream has ended.
     */
    internal interface AudioTrackFinishedListener {
        fun onFinished()
    }

    /**
     * A job tells its thread to stop by throwing InterruptedException.
     */
    internal interface Job {
        @Throws(InterruptedException::class)
        fun execute()   // This does one single cycle of a job and then returns.
    }

    companion object {

        /**
         * Each constructor reads and increments this to number decoders in their log tags.
         */
        private var instanceCount = 1
    }
}
