package com.valvovik.sye.syeClient

/**
 * A fire-and-forget player task, run on the player's executor.
 */
abstract class VideoTask(val name: String) : Runnable {

    abstract fun execute()

    /**
     * Unlike ValueTask, no native-player check is made, so each execute() handles a null
     * nativeSyePlayer itself.
     */
    override fun run() {
        execute()
    }
}
