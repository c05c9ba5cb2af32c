/*
 * Task fetching the available audio languages from the native player as a JSON array and parsing
 * them into strings.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.util.JsonStringList
import org.json.JSONException

class GetAvailableAudioLanguagesTask(
    private val syePlayer: SyePlayerImpl,
    name: String
) : ValueTask<Collection<String?>>(name) {

    /**
     * A JSONException is logged and turned into an empty list instead of propagating.
     */
    override fun execute(): Collection<String?> { return try { JsonStringList.parseStringArray(syePlayer.nativeSyePlayer!!.run { getAvailableAudioLanguages(nativeRef)!! }, ArrayList()) } catch (e: JSONException) { Logger.error(syePlayer.tag, "JSONArray returned by getAvailableAudioLanguages() is wrong"); ArrayList() } }


}
