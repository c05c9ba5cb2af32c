package com.valvovik.sye.syeClient.generated

import com.valvovik.sye.syeClient.generated.enums.PlaybackType
import org.json.JSONException
import org.json.JSONObject

class PlaybackPosition private constructor(jsonString: String) {

	companion object {
		@JvmStatic
		fun fromJson(jsonString: String): PlaybackPosition? {
			try {
				return if ("null" == jsonString) {
					null
				} else {
					PlaybackPosition(jsonString)
				}
			} catch (e: JSONException) {
                throw RuntimeException(e)
            }
		}
	}
	/**what playback type the channel is playing */
	val playbackType: PlaybackType
	/**the playback position (UTC actually) for when the frame was pushed to client */
	val currentPosUtcMillis: Long
	/** the (UTC) position that the channel considers the end of playback buffer (e.g live) */
	val livePosUtcMillis: Long

	init{
		// All three keys are required. A missing one surfaces from fromJson as RuntimeException
		// wrapping JSONException.
		val jsonObject = JSONObject(jsonString)
		playbackType = PlaybackType.fromValue(jsonObject.getInt("playbackType"))
		currentPosUtcMillis = jsonObject.getLong("currentPosUtcMillis")
		livePosUtcMillis = jsonObject.getLong("livePosUtcMillis")
	}

}
