package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex

/**
 * Receives the CEA-708 caption services the stream offers.
 */
interface IDTVClosedCaptionListener {
    fun onAvailableDTVClosedCaptionServices(services: List<ServiceIndex>)
}
