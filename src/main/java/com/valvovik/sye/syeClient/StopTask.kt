package com.valvovik.sye.syeClient

class StopTask(
    name: String?
) : PlayerTask(name) {

    /**
     * Needs an attached player; the stop itself happens in the native call.
     */
    override fun execute() { player!!.run { stop(nativeRef) } }


}
