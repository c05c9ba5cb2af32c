/*
 * Schedules captions against the player's sync clock and hands each due caption to the registered
 * renderers on the main thread. Producers call enqueue while one worker thread, created by start
 * and ended by stop, polls the queue about every 5 ms. The worker dequeues a caption once its time
 * is not later than SyeAPI.getSyncTimeMicros(). The queue, renderer list and running flag are
 * shared by callers, the worker and the main looper, and every loop over the renderer list locks
 * it.
 */
package com.valvovik.sye.syeClient.closedCaptions

import android.os.Handler
import android.os.Looper
import android.view.View

import com.valvovik.sye.syeClient.SyeAPI
import com.valvovik.sye.syeClient.closedCaptions.dtvcc.Caption708Object
import com.valvovik.sye.syeClient.closedCaptions.ntsc.Caption608Object
import com.valvovik.sye.syeClient.util.ThreadSafeQueue

import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

// {@hide}
internal class ClosedCaptionManager : ClosedCaptionController {
    private val name = "SyeClosedCaptionManager"

    private val captionQueue = ThreadSafeQueue<ClosedCaption>()
    /**
     * Iterating a synchronized list still needs a manual lock on the list, which is why each loop
     * below wraps it in synchronized(renderers).
     */
    private val renderers: MutableList<ClosedCaptionRenderer> = Collections.synchronizedList(ArrayList<ClosedCaptionRenderer>())

    /**
     * Guards start and stop through compareAndSet and is the worker's loop condition.
     */
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null

    private val runnable = object : Runnable {
        private val handler = Handler(Looper.getMainLooper())

        override fun run() {
            while (running.get()) {
                if (!captionQueue.isEmpty()) {
                    val syncTimeMicros = SyeAPI.getSyncTimeMicros()
                    // Only the caption returned by peek is checked, and at most one is dequeued
                    // per pass, so a backlog drains at about one per 5 ms loop. Example: with sync
                    // time 1000, a caption stamped 990 is dequeued, and one stamped 1010 stays
                    // queued.
                    val caption = if (captionQueue.peek()?.let { it.getTimeMicros() <= syncTimeMicros } == true) {
                        captionQueue.dequeue()
                    } else {
                        null
                    }

                    // A due caption is discarded without rendering while views are hidden, unless
                    // it is immediate; it is not kept for later.
                    if (caption != null && (viewsVisible || caption.isImmediate())) {
                        // Run on main looper so client is ok with manipulating views in render.
                        handler.post {
                            synchronized(renderers) {
                                // Synchronize render() methods so they don't have to
                                for (renderer in renderers) {
                                    renderer.render(caption)
                                }
                            }
                        }
                    }
                }

                // Skips the sleep once stop has cleared the flag, so the join in stop returns
                // sooner.
                if (running.get()) {
                    try {
                        Thread.sleep(5)
                    } catch (expected: InterruptedException) {
                    }
                }
            }
        }
    }

    @JvmField
    var viewsVisible = true

    // Start the ClosedCaptionManager worker thread
    @Synchronized
    override fun start() {
        // A second start while running does nothing, so at most one worker exists.
        if (running.compareAndSet(false, true)) {
            thread = Thread(runnable, "CC Manager")
            thread?.start()
        }
    }

    // Stop the ClosedCaptionManager worker thread
    @Synchronized
    override fun stop() {
        // The flag is cleared first so that the worker and enqueue stop. The queue is then
        // emptied, and join waits for the worker before clearText is posted, so the clear runs on
        // the main looper after any render the worker already posted.
        if (running.compareAndSet(true, false)) {
            try {
                captionQueue.clear()
                thread?.join()

                Handler(Looper.getMainLooper()).post {
                    synchronized(renderers) {
                        for (renderer in renderers) {
                            renderer.clearText()
                        }
                    }
                }
            } catch (e: InterruptedException) {
                throw RuntimeException("Thread was interrupted while waiting for handlerThread to join.", e)
            }
            thread = null
        }
    }

    @Synchronized
    override fun enqueue(caption: Caption608Object) {
        // Captions passed while stopped are discarded.
        if (running.get()) {
            captionQueue.enqueue(caption)
        }
    }

    @Synchronized
    override fun enqueue(caption: Caption708Object) {
        if (running.get()) {
            captionQueue.enqueue(caption)
        }
    }

    // Call this any time the rendered views should be made visible or invisible.
    fun setViewsVisible(visible: Boolean) {
        // Renderers that are not Views are not told; they simply stop receiving non-immediate
        // captions while hidden.
        viewsVisible = visible
        synchronized(renderers) {
            for (renderer in renderers) {
                if (renderer is View) {
                    ViewUtils.setViewVisibility(renderer, visible)
                }
            }
        }
    }

    // Add an instance of a ClosedCaptionRenderer to be called back on render()
    override fun addRenderer(renderer: ClosedCaptionRenderer) {
        renderers.add(renderer)

        if (renderer is View) {
            // A new View renderer immediately takes the current visibility.
            ViewUtils.setViewVisibility(renderer, viewsVisible)
        }
    }

    override fun removeRenderer(renderer: ClosedCaptionRenderer) {
        renderers.remove(renderer)
    }

    private object ViewUtils {
        // Utility method for setting a view's visibility on its owning thread.
        fun setViewVisibility(view: View, visible: Boolean) {
            // Views are changed directly when already on the main looper, otherwise through the
            // view's handler; if the view has no handler, nothing happens.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            } else {
                view.handler?.post { view.visibility = if (visible) View.VISIBLE else View.INVISIBLE }
            }
        }
    }

    companion object {
        var glyphWidths: String? = null
    }
}
