/*
 * Contract for an audio output: frames are queued one by one, finish reports the end of playback
 * through a listener, and release frees the output.
 */
package com.valvovik.sye.syeClient.audio

internal interface AudioSink {

    fun interface FrameCallback {
        @Throws(InterruptedException::class)
        fun onFrame(data: ByteArray?, timestamp: Long)
    }


    fun queueFrame(frame: AudioFrame): Boolean
    fun finish(listener: SyeAudioDecoder.AudioTrackFinishedListener)
    fun release()

}
