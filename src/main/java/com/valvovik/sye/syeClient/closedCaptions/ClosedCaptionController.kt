package com.valvovik.sye.syeClient.closedCaptions

import com.valvovik.sye.syeClient.closedCaptions.dtvcc.Caption708Object
import com.valvovik.sye.syeClient.closedCaptions.ntsc.Caption608Object

// {@hide}
// What a player drives of its closed caption manager: the worker thread, the caption queue and the
// renderers the due captions are handed to.
internal interface ClosedCaptionController {
    fun start()
    fun stop()
    fun enqueue(caption: Caption608Object)
    fun enqueue(caption: Caption708Object)
    fun addRenderer(renderer: ClosedCaptionRenderer)
    fun removeRenderer(renderer: ClosedCaptionRenderer)
}
