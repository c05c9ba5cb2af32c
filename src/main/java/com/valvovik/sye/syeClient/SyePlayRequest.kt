package com.valvovik.sye.syeClient

/**
 * A channel to play; isShouldClearDisplay hides the views until the first frame is shown; the
 * one-argument form keeps them shown.
 */
class SyePlayRequest(val channelId: String, val isShouldClearDisplay: Boolean) {
    constructor(channelId: String) : this(channelId, false)
}
