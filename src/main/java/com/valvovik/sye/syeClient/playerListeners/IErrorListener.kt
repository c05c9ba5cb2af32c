package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.generated.enums.SyePlayerError

/**
 * Hears of player errors; onErrorRetry tells when the player may be resumed.
 */
interface IErrorListener {
    fun onError(error: SyePlayerError, message: String)
    fun onErrorRetry(error: SyePlayerError, message: String, retryInMillis: Int)
}
