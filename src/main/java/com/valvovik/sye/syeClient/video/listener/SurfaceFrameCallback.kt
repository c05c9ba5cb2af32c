/*
 * Frame callback base that holds its display surface only weakly, so displaySurface returns null
 * once the surface has been collected and subclasses must check before use.
 */
package com.valvovik.sye.syeClient.video.listener

import com.valvovik.sye.syeClient.video.display.DisplaySurface
import java.lang.ref.WeakReference

internal abstract class SurfaceFrameCallback(
    displaySurface: DisplaySurface
) : FrameCallback {
    private val displaySurfaceRef: WeakReference<DisplaySurface> = WeakReference(displaySurface)

    val displaySurface: DisplaySurface?
        get() = displaySurfaceRef.get()

    abstract override fun onResize(width: Int, height: Int)
    abstract override fun onPresentationTime(timeMicros: Long)
}
