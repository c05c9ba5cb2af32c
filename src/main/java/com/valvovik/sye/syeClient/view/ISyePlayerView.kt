package com.valvovik.sye.syeClient.view

import com.valvovik.sye.syeClient.ISyePlayer

/**
 * A view that attaches its parts to a player itself; ISyePlayer.attach and detach hand it over.
 */
interface ISyePlayerView {
    fun attachTo(player: ISyePlayer)
    fun detachFrom(player: ISyePlayer)
}
