package com.valvovik.sye.syeClient.playerListeners

/**
 * Hears how long the egress took to answer, to allocate and to give the first frame.
 */
interface IEgressInfoListener {
    fun onEgressContact(timeToResponseMillis: Int)
    fun onEgressAllocated(allocationTimeMillis: Int)
    fun onTimeToFirstFrame(egressTTFFMillis: Int, totalTTFFMillis: Int)
}
