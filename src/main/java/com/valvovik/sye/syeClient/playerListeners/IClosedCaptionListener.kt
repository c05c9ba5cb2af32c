package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex

/**
 * Receives the CEA-608 caption channels the stream offers.
 */
interface IClosedCaptionListener {
    fun onAvailableClosedCaptionChannels(channels: List<ChannelIndex>)
}
