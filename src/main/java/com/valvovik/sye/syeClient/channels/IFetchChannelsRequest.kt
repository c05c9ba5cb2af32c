package com.valvovik.sye.syeClient.channels

import com.valvovik.sye.syeClient.SyeSystem
import com.valvovik.sye.syeClient.generated.enums.SyeFetchChannelsError

/**
 * A request for the channels of a Sye system; the outcome arrives in one of the two callbacks.
 */
interface IFetchChannelsRequest {
    val syeSystem: SyeSystem

    fun onAvailableChannels(channels: List<ISyeChannel>)
    fun onError(error: SyeFetchChannelsError, message: String)
}
