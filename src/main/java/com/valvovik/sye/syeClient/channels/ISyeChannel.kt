package com.valvovik.sye.syeClient.channels

/**
 * A channel offered by the Sye system.
 */
interface ISyeChannel {
    val channelId: String
    val epgId: String
    val type: String
}
