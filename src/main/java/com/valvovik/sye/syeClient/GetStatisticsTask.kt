/*
 * Returns the native player's statistics result unchanged; it is nullable and is not parsed here.
 */
package com.valvovik.sye.syeClient

class GetStatisticsTask(private val syePlayer: SyePlayerImpl, s: String) : ValueTask<String?>(s) {
    override fun execute(): String? {
        return syePlayer.nativeSyePlayer!!
                .let {
                    it.getStatistics(it.nativeRef)
                }
    }
}
