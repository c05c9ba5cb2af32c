package com.valvovik.sye.syeClient.video.display

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.util.LogFlags
import com.valvovik.sye.syeClient.video.listener.FrameCallback
import com.valvovik.sye.syeClient.view.SyeVideoSurfaceView
import java.util.Collections

/**
 * The [DisplaySurface] of each attached view, so that attach and detach of one view meet the same
 * surface.
 */
internal object DisplaySurfaceRegistry {
    private val surfaces: MutableMap<View, DisplaySurface> = Collections.synchronizedMap(HashMap())

    /**
     * A [SyeVideoSurfaceView] is its own surface; a SurfaceView or TextureView gets a wrapper.
     */
    fun forView(view: View): DisplaySurface = synchronized(surfaces) {
        surfaces.getOrPut(view) {
            when (view) {
                is SyeVideoSurfaceView -> view
                is SurfaceView -> SurfaceViewDisplay(view)
                is TextureView -> TextureViewDisplay(view)
                else -> throw IllegalArgumentException("Cannot display video on ${view.javaClass.name}")
            }
        }
    }

    fun remove(view: View) {
        when (val surface = surfaces.remove(view)) {
            is SurfaceViewDisplay -> surface.view.holder.removeCallback(surface)
            // gives the view back the listener the app had set
            is TextureViewDisplay -> surface.view.surfaceTextureListener = surface.appListener
        }
    }

    fun registeredSurfaces(): MutableCollection<DisplaySurface> = surfaces.values

    /**
     * What the wrappers share: the listener, the receiver and the view's size.
     */
    private abstract class ViewDisplay(override val containingView: View) : DisplaySurface {
        override var listener: FrameCallback? = null
        @Volatile
        protected var receiver: DisplaySurface.DisplaySurfaceCallback? = null

        override val resolution: Resolution
            get() = Resolution(containingView.width, containingView.height)

        override fun addListener(listener: FrameCallback) {
            this.listener = listener
        }

        override fun removeListener() {
            listener = null
        }

        // A plain view always uses the new render path, as SyeVideoSurfaceView does by default.
        override fun isNewRendererMode() = true

        override fun resetSurfaceReceiver() {
            receiver = null
        }

        // The app lays out its own views, so the size is only logged.
        override fun onVideoStreamSizeChanged(width: Int, height: Int) {
            Logger.log(LogFlags.Category.Video, "DisplaySurfaceRegistry", "video size of $containingView: ${width}x$height")
        }
    }

    private class SurfaceViewDisplay(val view: SurfaceView) : ViewDisplay(view), SurfaceHolder.Callback {
        init {
            view.holder.addCallback(this)
        }

        override fun getAvailableSurface(surfaceReceiver: DisplaySurface.DisplaySurfaceCallback) {
            receiver = surfaceReceiver
            val surface = view.holder.surface
            if (surface != null && surface.isValid) {
                surfaceReceiver.onSurfaceAvailable(surface)
            }
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            receiver?.onSurfaceAvailable(holder.surface)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            receiver?.onSurfaceDestroyed()
        }
    }

    /**
     * Takes the view's SurfaceTextureListener and forwards every call to the one the app had set.
     */
    private class TextureViewDisplay(val view: TextureView) : ViewDisplay(view), TextureView.SurfaceTextureListener {
        val appListener: TextureView.SurfaceTextureListener? = view.surfaceTextureListener

        init {
            view.surfaceTextureListener = this
        }

        override fun getAvailableSurface(surfaceReceiver: DisplaySurface.DisplaySurfaceCallback) {
            receiver = surfaceReceiver
            val texture = view.surfaceTexture
            if (view.isAvailable && texture != null) {
                surfaceReceiver.onSurfaceAvailable(Surface(texture))
            }
        }

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            appListener?.onSurfaceTextureAvailable(surface, width, height)
            receiver?.onSurfaceAvailable(Surface(surface))
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            appListener?.onSurfaceTextureSizeChanged(surface, width, height)
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            receiver?.onSurfaceDestroyed()
            return appListener?.onSurfaceTextureDestroyed(surface) ?: true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            appListener?.onSurfaceTextureUpdated(surface)
        }
    }
}
