/*
 * Task fetching the available closed-caption channels from the native player as a JSON array and
 * parsing them into ChannelIndex values.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex
import org.json.JSONException

class GetAvailableClosedCaptionsChannelsTask(
    private val syePlayer: SyePlayerImpl,
    name: String
) : ValueTask<Collection<ChannelIndex?>>(name) {

    /**
     * A JSONException is logged and yields an empty list, while a null string from the native call
     * throws through !!.
     */
    override fun execute(): Collection<ChannelIndex?> { return try { ChannelIndex.fromJsonArray(syePlayer.nativeSyePlayer!!.run { getAvailableClosedCaptionsChannels(nativeRef)!! }, ArrayList()) } catch (e: JSONException) { Logger.error(syePlayer.tag, "JSONArray error in getAvailableClosedCaptionsChannels()"); ArrayList() } }


}
