package com.valvovik.sye.syeClient

/**
 * Receives the result of ISyePlayer.synchronize.
 */
interface ISyePlayerSynchronizationCallback {
    fun onOffset(offset: Long)
}
