/*
 * Parses a JSON array of channel objects into a list of Channel values, each holding three strings
 * read by required keys. listFromJson turns each array element back into text and hands it to the
 * private fromJson, which builds the object. A malformed array, a missing key or a wrong type
 * surfaces as a RuntimeException wrapping the JSONException.
 */
package com.valvovik.sye.syeClient.generated

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Channel private constructor(jsonString: String) {

	companion object {
		@JvmStatic
		fun listFromJson(jsonArray: String): List<Channel> {
            try {
                val json = JSONArray(jsonArray)
                val l = mutableListOf<Channel>()
                for (i in 0 until json.length()) {
                    // getJSONObject throws if an element is not an object, which ends the whole
                    // parse instead of skipping that element.
                    val channel = fromJson(json.getJSONObject(i).toString())
                    if (channel != null) {
                        l.add(channel)
                    }
                }

                return l

            } catch (e: JSONException) {
                throw RuntimeException(e)
            }
		}

		@JvmStatic
		private fun fromJson(jsonString: String): Channel? {
			try {
				return if ("null" == jsonString) {
					null
				} else {
					Channel(jsonString)
				}
			} catch (e: JSONException) {
                throw RuntimeException(e)
            }
		}
	}

	/**The channel id. */
	val channelId: String
	/**External EPG (Electronic Program Guide) id. */
	val epgId: String
	/** Channel type. */
	val type: String

	init{
		val jsonObject = JSONObject(jsonString)
		channelId = jsonObject.getString("channelId")
		// The key is spelled "EPGId" with this capitalisation, and getString throws when it is
		// absent.
		epgId = jsonObject.getString("EPGId")
		type = jsonObject.getString("type")
	}

}
