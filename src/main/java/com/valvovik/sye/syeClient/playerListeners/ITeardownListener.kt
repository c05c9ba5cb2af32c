package com.valvovik.sye.syeClient.playerListeners

/**
 * Hears that the player is torn down.
 */
interface ITeardownListener {
    fun onTeardown()
}
