package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.util.JsonStringList
import org.json.JSONException

class GetAvailableAudioLanguagesTask(
    name: String?
) : CallableTask<Collection<String?>>(name) {

    /**
     * Malformed JSON from the player is logged and gives an empty list instead of throwing.
     */
    override fun call(): Collection<String?> { return try { JsonStringList.parseStringArray(player!!.run { getAvailableAudioLanguages(nativeRef) }, ArrayList()) } catch (e: JSONException) { Logger.error(tag, "JSONArray returned by getAvailableAudioLanguages() is wrong"); ArrayList() } }


}
