/*
 * Sizes a SurfaceView to the aspect ratio of a video stream and hands its drawing surface to a
 * renderer. onVideoStreamSizeChanged stores the stream size and posts a redraw and layout request.
 * onMeasure then fits the view inside the box it is offered and records the result in viewSize,
 * which resolution reports. Surface size callbacks compare against viewSize to decide whether
 * another pass is needed.
 */
package com.valvovik.sye.syeClient.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.valvovik.sye.syeClient.util.LogFlags.Category
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.video.listener.FrameCallback
import com.valvovik.sye.syeClient.video.display.DisplaySurface
import com.valvovik.sye.syeClient.video.display.Resolution
import com.valvovik.sye.syeClient.video.display.SizeHolder

class SyeVideoSurfaceView : SurfaceView, DisplaySurface {
    private val logTag = SyeVideoSurfaceView::class.java.name
    private val logger = Logger.create(logTag, Category.Video)
    /**
     * Holds at most one callback, because addListener replaces any earlier one rather than adding
     * to a list.
     */
    override var listener: FrameCallback? = null
        private set
    /**
     * Starts true. setUseNewRenderer changes it, and isNewRendererMode only reports it.
     */
    private var newRendererMode = true
    /**
     * streamSize is the video's own size, and surfaceSize is the size last reported for the
     * surface. viewSize is the size onMeasure settled on.
     */
    private val streamSize = SizeHolder()
    private val surfaceSize = SizeHolder()
    private val viewSize = SizeHolder()

    fun setUseNewRenderer(newRenderer: Boolean) {
        newRendererMode = newRenderer
    }

    override fun isNewRendererMode(): Boolean {
        logger.dTrace { "isNewRendererMode = $newRendererMode" }
        return newRendererMode
    }

    override val containingView: View
        get() = this

    override fun addListener(listener: FrameCallback) {
        this.listener = listener
    }

    constructor(context: Context) : super(context) {
        setupSurfaceCallbacks()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupSurfaceCallbacks()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupSurfaceCallbacks()
    }

    /**
     * Every constructor calls this, so each instance tracks surface creation and size changes.
     */
    private fun setupSurfaceCallbacks() {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                val w = width
                val h = height
                logger.dTrace { "surfaceCreated ${w}x$h" }
                // SurfaceView skips onDraw by default, and clearing this flag lets the invalidate
                // in scheduleRedraw reach it.
                setWillNotDraw(false)
                surfaceSize.set(w, h)
                // Seeding viewSize with the current size means a following surfaceChanged with the
                // same size queues no redraw.
                viewSize.set(w, h)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // matches is true while the size stays the same
                if (!viewSize.matches(width, height)) {
                    logger.dTrace { "surfaceChanged ${width}x$height need update was=${viewSize.width}x${viewSize.height}" }
                    surfaceSize.set(width, height)
                    scheduleRedraw()
                } else {
                    logger.dTrace { "surfaceChanged no update ${width}x$height" }
                }
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        })
    }

    override fun removeListener() {
        listener = null
    }

    override val resolution: Resolution
        get() = SizeHolder(viewSize)

    override fun resetSurfaceReceiver() = Unit

    /**
     * Fits the largest box with the stream's aspect ratio inside the offered size. With a
     * 1920x1080 stream and 1000x1000 offered, the ratio is about 1.78 and widthFromHeight is 562,
     * so the view becomes 1000x562. With 1000x400 offered, 400 is not above 562, so the view
     * becomes 711x400.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        // A zero dimension counts as 1, so the ratio never divides by zero. When both are zero,
        // the ratio is 1 and the view is square.
        val streamWidth = streamSize.width.let { if (it == 0) 1 else it }
        val streamHeight = streamSize.height.let { if (it == 0) 1 else it }
        val aspectRatio = streamWidth.toDouble() / streamHeight
        val widthFromHeight = (width / aspectRatio).toInt()
        if (height > widthFromHeight) {
            height = widthFromHeight
        } else {
            width = (height * aspectRatio).toInt()
        }
        val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        // Stored before the final measure so that surfaceChanged can tell whether the surface
        // already has this size.
        viewSize.set(width, height)
        super.onMeasure(widthSpec, heightSpec)
    }

    override fun onVideoStreamSizeChanged(width: Int, height: Int) {
        logger.dTrace { "onVideoStreamSizeChanged = ${width}x$height" }
        streamSize.set(width, height)
        scheduleRedraw()
    }

    /**
     * The view's handler is null while the view is not attached to a window, so nothing is queued
     * then. requestLayout makes onMeasure run again with the new stream size.
     */
    private fun scheduleRedraw() {
        handler?.post(object : Runnable {
            override fun run() {
                invalidate()
                requestLayout()
            }
        })
    }

    override fun getAvailableSurface(surfaceReceiver: DisplaySurface.DisplaySurfaceCallback) {
        val surfaceHolder = holder
        val surface = surfaceHolder.surface
        // A valid surface is delivered at once, and no callback is added.
        if (surface != null && surface.isValid) {
            surfaceReceiver.onSurfaceAvailable(surface)
        } else {
            val surfaceValidity = if (surface != null) surface.isValid else "null"
            logger.dTrace { "getAvailable surface first returns $surfaceValidity" }
            // This callback is never removed. The receiver gets the new surface on every later
            // surfaceCreated and hears of every surfaceDestroyed, and each such call adds one more
            // callback.
            surfaceHolder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    logger.dTrace { "surfaceCreated" }
                    surfaceReceiver.onSurfaceAvailable(holder.surface)
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    surfaceReceiver.onSurfaceDestroyed()
                }
            })
        }
    }

}
