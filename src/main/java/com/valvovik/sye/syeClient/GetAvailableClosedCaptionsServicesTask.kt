package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex
import org.json.JSONException

class GetAvailableClosedCaptionsServicesTask(
    name: String?
) : CallableTask<Collection<ServiceIndex?>>(name) {

    /**
     * A JSON parse error is logged and becomes an empty list, so JSONException never reaches
     * callers.
     */
    override fun call(): Collection<ServiceIndex?> { return try { ServiceIndex.Companion.fromJsonArray(player!!.run { getAvailableClosedCaptionsServices(nativeRef) }, ArrayList()) } catch (e: JSONException) { Logger.error(tag, "JSONArray error in getAvailableClosedCaptionsServices()"); ArrayList() } }


}
