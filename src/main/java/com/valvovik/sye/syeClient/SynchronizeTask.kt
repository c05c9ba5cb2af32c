package com.valvovik.sye.syeClient

/**
 * callback is kept until execute, then handed to native wrapped in SyncCallbackHandler.
 */
class SynchronizeTask(private val syePlayer: SyePlayerImpl,
                      private val callback: ISyePlayerSynchronizationCallback,
                      s: String) : VideoTask(s) {
    override fun execute() {
        syePlayer.nativeSyePlayer!!.let {
            // The callback is wrapped so that it is delivered on the player's callback handler
            it.synchronize(it.nativeRef, syePlayer.SyncCallbackHandler(syePlayer.callbackHandler, callback))
        }
    }
}
