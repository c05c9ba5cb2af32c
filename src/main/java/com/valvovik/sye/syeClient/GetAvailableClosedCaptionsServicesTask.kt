/*
 * Task fetching the available closed-caption services from the native player as a JSON array and
 * parsing them into ServiceIndex values.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex
import org.json.JSONException

class GetAvailableClosedCaptionsServicesTask(
    private val syePlayer: SyePlayerImpl,
    name: String
) : ValueTask<Collection<ServiceIndex?>>(name) {

    /**
     * A JSONException is logged and yields an empty list, while a null string from the native call
     * throws through !!.
     */
    override fun execute(): Collection<ServiceIndex?> { return try { ServiceIndex.fromJsonArray(syePlayer.nativeSyePlayer!!.run { getAvailableClosedCaptionsServices(nativeRef)!! }, ArrayList()) } catch (e: JSONException) { Logger.error(syePlayer.tag, "JSONArray error in getAvailableClosedCaptionsServices()"); ArrayList() } }


}
