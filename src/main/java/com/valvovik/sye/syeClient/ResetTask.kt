package com.valvovik.sye.syeClient

class ResetTask(
    name: String?
) : PlayerTask(name) {

    /**
     * Takes one event and discards it, then clears the last-poll flag.
     */
    override fun execute() {
        player!!.run { pollNextEvent() }
        clearLastPollFlag()
    }

}
