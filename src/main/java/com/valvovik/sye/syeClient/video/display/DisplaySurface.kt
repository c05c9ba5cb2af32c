package com.valvovik.sye.syeClient.video.display

import android.view.Surface
import android.view.View
import com.valvovik.sye.syeClient.video.listener.FrameCallback

/**
 * A view that video is decoded onto: hands out its [Surface] and hears of the decoded frames.
 */
interface DisplaySurface {
    /**
     * The view that shows the video; it is hidden and shown again around a play request.
     */
    val containingView: View

    /**
     * The frame listener set by [addListener], or null.
     */
    val listener: FrameCallback?

    /**
     * The size of the view, reported to the engine.
     */
    val resolution: Resolution

    fun addListener(listener: FrameCallback)

    fun removeListener()

    /**
     * True when the decoder's newer render path is to be used.
     */
    fun isNewRendererMode(): Boolean

    /**
     * Forgets the receiver given to [getAvailableSurface].
     */
    fun resetSurfaceReceiver()

    fun onVideoStreamSizeChanged(width: Int, height: Int)

    /**
     * Hands the surface to the receiver now if it is valid, else once it is created; the receiver
     * also hears when the surface is destroyed.
     */
    fun getAvailableSurface(surfaceReceiver: DisplaySurfaceCallback)

    interface DisplaySurfaceCallback {
        fun onSurfaceAvailable(surface: Surface)
        fun onSurfaceDestroyed()
    }
}
