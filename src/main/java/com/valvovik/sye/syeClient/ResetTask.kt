/*
 * Task that polls one native event, then clears the player's last-poll flag.
 */
package com.valvovik.sye.syeClient

class ResetTask(
    private val syePlayer: SyePlayerImpl,
    name: String
) : VideoTask(name) {

    override fun execute() {
        syePlayer.nativeSyePlayer!!.run { pollNextEvent() }
        syePlayer.clearLastPollFlag()
    }

}
