package com.valvovik.sye.syeClient.video.display

/**
 * A [Resolution] that changes: the size of a view, a surface or a stream, or the largest track.
 */
internal class SizeHolder(width: Int = 0, height: Int = 0) : Resolution(width, height) {
    constructor(other: SizeHolder) : this(other.width, other.height)

    @Synchronized
    fun set(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /**
     * True while the size is the one given, i.e. when it has not changed.
     */
    fun matches(width: Int, height: Int) = this.width == width && this.height == height
}
