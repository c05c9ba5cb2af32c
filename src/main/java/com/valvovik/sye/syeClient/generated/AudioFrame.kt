package com.valvovik.sye.syeClient.generated

import com.valvovik.sye.syeClient.generated.enums.AudioCodec
import org.json.JSONException
import org.json.JSONObject

class AudioFrame private constructor(jsonString: String, byteArrays: Array<ByteArray>) {

	companion object {
		@JvmStatic
		fun fromJson(jsonString: String, byteArrays: Array<ByteArray>): AudioFrame? {
			// Only the exact text "null" yields null. A JSONException from a missing or mistyped
			// key is rethrown as an unchecked RuntimeException.
			try {
				return if ("null" == jsonString) {
					null
				} else {
					AudioFrame(jsonString, byteArrays)
				}
			} catch (e: JSONException) {
                throw RuntimeException(e)
            }
		}
	}

	/**The codec used to represent this audioframe */
	val codec: AudioCodec
	/**Reference to the audiotrack that this frame belongs to */
	val trackId: Long
	/**Local timestamp in microseconds for this audioframe */
	val localTimeMicros: Long
	/**Presentation delay to use for this frame */
	private val presentationDelayMicros: Long
	/** The actual media data */
	val data: ByteArray

	init{
		val jsonObject = JSONObject(jsonString)
		codec = AudioCodec.fromValue(jsonObject.getInt("codec"))
		trackId = jsonObject.getLong("trackId")
		localTimeMicros = jsonObject.getLong("localTimeMicros")
		presentationDelayMicros = jsonObject.getLong("presentationDelayMicros")
		// "data" holds an index into byteArrays, and that element is kept, not copied. An
		// out-of-range index throws outside the JSONException handler.
		data = byteArrays[jsonObject.getInt("data")]

	}

}
