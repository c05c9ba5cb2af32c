package com.valvovik.sye.syeClient.closedCaptions

// {@hide}
// Implement a Renderer class for ClosedCaptionManager. Then the instance can be added to the manager
// using the addRenderer() method.
interface ClosedCaptionRenderer {
    /**
     * Both methods are called on the main looper while the renderers list lock is held.
     */
    fun render(caption: ClosedCaption)
    fun clearText()
}
