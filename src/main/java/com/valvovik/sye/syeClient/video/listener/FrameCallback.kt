/*
 * Receives a frame's new size and its presentation time in microseconds.
 */
package com.valvovik.sye.syeClient.video.listener

interface FrameCallback {
    fun onResize(width: Int, height: Int)
    fun onPresentationTime(timeMicros: Long)
}
