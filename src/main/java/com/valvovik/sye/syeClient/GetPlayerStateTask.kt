/*
 * Queries the native player for its state as a raw value and converts it to a SyePlayerState
 * through fromValue.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.generated.enums.SyePlayerState

class GetPlayerStateTask(private val syePlayer: SyePlayerImpl, s: String) : ValueTask<SyePlayerState>(s) {
    override fun execute(): SyePlayerState {
        return SyePlayerState.fromValue(syePlayer.nativeSyePlayer!!
                .let {
                    it.getPlayerState(it.nativeRef)
                })

    }
}
