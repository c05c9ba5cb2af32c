/*
 * A timed caption that the manager schedules and renderers draw.
 */
package com.valvovik.sye.syeClient.closedCaptions

// {@hide}
interface ClosedCaption {
    fun getTimeMicros(): Long
    fun getCcType(): CCType
    fun getLines(): List<Caption608Element>
    fun isImmediate(): Boolean
}
