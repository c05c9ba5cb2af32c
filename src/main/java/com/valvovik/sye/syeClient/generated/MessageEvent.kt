package com.valvovik.sye.syeClient.generated

import org.json.JSONException
import org.json.JSONObject

class MessageEvent private constructor(jsonString: String, byteArrays: Array<ByteArray>) {

	companion object {
		@JvmStatic
		fun fromJson(jsonString: String, byteArrays: Array<ByteArray>): MessageEvent? {
			try {
				return if ("null" == jsonString) {
					null
				} else {
					MessageEvent(jsonString, byteArrays)
				}
			} catch (e: JSONException) {
                throw RuntimeException(e)
            }
		}
	}

	/** uniquely identifies the message */
	val messageId: Long
	/** if true messages are broadcast at exact time. */
	val isSynchronized: Boolean
	/** if true the messages should be discarded when the playback position is moved. */
	val isSticky: Boolean
	/**If true this is a message clear event. */
	val isCleared: Boolean
	/** Local timestamp in microseconds for when to discard the message for a clear event */
	val localTimeMicros: Long
	/** The actual message data. */
	val data: ByteArray

	init{
		// Every key is required regardless of the flags' values.
		val jsonObject = JSONObject(jsonString)
		messageId = jsonObject.getLong("messageId")
		isSynchronized = jsonObject.getBoolean("isSynchronized")
		isSticky = jsonObject.getBoolean("isSticky")
		isCleared = jsonObject.getBoolean("isCleared")
		// Read for every event, so "localTimeMicros" must be present even when isCleared is false.
		localTimeMicros = jsonObject.getLong("localTimeMicros")
		// "data" is an index into byteArrays, and the element is referenced, not copied. An
		// out-of-range index is not wrapped in RuntimeException.
		data = byteArrays[jsonObject.getInt("data")]
	}

}
