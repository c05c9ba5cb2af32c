package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex
import org.json.JSONException

class GetAvailableClosedCaptionsChannelsTask(
    name: String?
) : CallableTask<Collection<ChannelIndex?>>(name) {

    /**
     * A JSON parse error is logged and becomes an empty list, so JSONException never reaches
     * callers.
     */
    override fun call(): Collection<ChannelIndex?> { return try { ChannelIndex.Companion.fromJsonArray(player!!.run { getAvailableClosedCaptionsChannels(nativeRef) }, ArrayList()) } catch (e: JSONException) { Logger.error(tag, "JSONArray error in getAvailableClosedCaptionsChannels()"); ArrayList() } }


}
