package com.valvovik.sye.syeClient.channels

import com.valvovik.sye.syeClient.generated.Channel

// Information about a channel.
class ChannelInfo : ISyeChannel {
    override val channelId: String
    override val epgId: String
    override val type: String

    /**
     * Private, so instances only come from createFrom, which copies the three fields once; they
     * never change afterwards.
     */
    private constructor(channel: Channel) {
        this.channelId = channel.channelId
        this.epgId = channel.epgId
        this.type = channel.type
    }

    companion object {
        // Create an instance of ChannelInfo from a Channel.
        internal fun createFrom(channel: Channel): ChannelInfo {
            return ChannelInfo(channel)
        }
    }
}
