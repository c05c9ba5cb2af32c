/*
 * Parses video track descriptions from JSON, singly through fromJson or as an array through
 * listFromJson, which feeds each element's text back into fromJson. The init block reads every
 * field by a required key, so a missing key or a wrong type throws. Both entry points rewrap that
 * JSONException as a RuntimeException.
 */
package com.valvovik.sye.syeClient.generated

import com.valvovik.sye.syeClient.generated.enums.VideoCodec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VideoTrack private constructor(jsonString: String) {

	companion object {
		@JvmStatic
		fun fromJson(jsonString: String): VideoTrack? {
			try {
				// The literal text "null" yields no track rather than a parse error.
				return if ("null" == jsonString) {
					null
				} else {
					VideoTrack(jsonString)
				}
			} catch (e: JSONException) {
                throw RuntimeException(e)
            }
		}

		@JvmStatic
		fun listFromJson(jsonArray: String): List<VideoTrack> {
            try {
                val json = JSONArray(jsonArray)
                val l = mutableListOf<VideoTrack>()
                for (i in 0 until json.length()) {
                    val track = VideoTrack.fromJson(json.getJSONObject(i).toString())
                    if (track != null) {
                        l.add(track)
                    }
                }

                return l

            } catch (e: JSONException) {
                throw RuntimeException(e)
            }
		}
	}

	/** Unique track id for this videotrack */
	val trackId: Long
	val width: Int
	val height: Int
	/** Bitrate for this track */
	val bitrate: Int
	/** Streamtype of this track when represented in a Transport Stream container */
	val tsStreamType: Int
	/** Codec for the payload in this track. */
	val codec: VideoCodec
	/** The mimetype for this track. */
	val mimeType: String

	init{
		val jsonObject = JSONObject(jsonString)
		trackId = jsonObject.getLong("trackId")
		width = jsonObject.getInt("width")
		height = jsonObject.getInt("height")
		bitrate = jsonObject.getInt("bitrate")
		tsStreamType = jsonObject.getInt("tsStreamType")
		// VideoCodec.fromValue turns the integer code into the enum, so the handling of an unknown
		// code is decided there.
		codec = VideoCodec.fromValue(jsonObject.getInt("codec"))
		mimeType = jsonObject.getString("mimeType")
	}

}
