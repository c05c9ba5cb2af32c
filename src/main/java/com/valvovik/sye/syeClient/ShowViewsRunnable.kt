/*
 * For each display surface the video controller returns, logs its containing view and sets that
 * view's alpha to 1 when it is not already fully opaque.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.video.display.DisplaySurface

/**
 * @suppress
 */
internal class ShowViewsRunnable (private val syePlayer: SyePlayerImpl) : Runnable {
    override fun run() {
        for (ds: DisplaySurface in syePlayer.videoController.getSurfaces()) {
            val containingView = ds.containingView
            syePlayer.logger.debug(syePlayer.tag, "containing view $containingView should be visible")
            if (containingView.getAlpha() != 1f) {
                containingView.setAlpha(1f)
            }
        }
    }
}
