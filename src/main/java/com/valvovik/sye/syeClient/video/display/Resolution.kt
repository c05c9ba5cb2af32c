package com.valvovik.sye.syeClient.video.display

/**
 * A width and height in pixels, printed as "WxH".
 */
open class Resolution(width: Int, height: Int) {
    @Volatile
    var width = width
        protected set

    @Volatile
    var height = height
        protected set

    override fun toString() = "${width}x$height"
}
