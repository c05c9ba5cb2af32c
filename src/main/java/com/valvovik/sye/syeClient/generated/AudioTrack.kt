package com.valvovik.sye.syeClient.generated

import com.valvovik.sye.syeClient.generated.enums.AudioCodec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AudioTrack private constructor(jsonString: String) {

	companion object {
		@JvmStatic
		fun fromJson(jsonString: String): AudioTrack? {
			try {
				return if ("null" == jsonString) {
					null
				} else {
					AudioTrack(jsonString)
				}
			} catch (e: JSONException) {
                throw RuntimeException(e)
            }
		}

		@JvmStatic
		fun listFromJson(jsonArray: String): List<AudioTrack> {
            try {
                // Every element must be a JSON object, else getJSONObject throws and the whole
                // list fails with no partial result.
                val json = JSONArray(jsonArray)
                val l = mutableListOf<AudioTrack>()
                for (i in 0 until json.length()) {
                    // Each element is serialized back to text and then parsed again by the
                    // constructor.
                    val track = AudioTrack.fromJson(json.getJSONObject(i).toString())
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

	/**Unique track id for this audiotrack */
	val trackId: Long
	/**Language for this track */
	val language: String
	/**Bitrate for this track */
	val bitrate: Int
	/**Samplerate in Hz */
	val sampleRate: Int
	/** Number of channels */
	val numChannels: Int
	/* Streamtype of this track when represented in a Transport Stream container */
	val tsStreamType: Int
	/** Codec for the payload in this track. */
	val codec: AudioCodec
	/** The mimetype for this track. */
	val mimeType: String

	init{
		val jsonObject = JSONObject(jsonString)
		// All eight keys are required. A missing one fails this track and, through listFromJson,
		// the entire list.
		trackId = jsonObject.getLong("trackId")
		language = jsonObject.getString("language")
		bitrate = jsonObject.getInt("bitrate")
		// The JSON key is lowercase "samplerate", unlike the property name.
		sampleRate = jsonObject.getInt("samplerate")
		numChannels = jsonObject.getInt("numChannels")
		tsStreamType = jsonObject.getInt("tsStreamType")
		codec = AudioCodec.fromValue(jsonObject.getInt("codec"))
		mimeType = jsonObject.getString("mimeType")
	}

}
