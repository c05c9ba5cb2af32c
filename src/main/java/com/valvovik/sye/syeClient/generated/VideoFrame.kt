package com.valvovik.sye.syeClient.generated

import com.valvovik.sye.syeClient.generated.enums.VideoCodec
import org.json.JSONException
import org.json.JSONObject

class VideoFrame private constructor(jsonString: String, byteArrays: Array<ByteArray>) {

	companion object {
		@JvmStatic
		fun fromJson(jsonString: String, byteArrays: Array<ByteArray>): VideoFrame? {
			try {
				return if ("null" == jsonString) {
					null
				} else {
					VideoFrame(jsonString, byteArrays)
				}
			} catch (e: JSONException) {
                throw RuntimeException(e)
            }
		}
	}

	/** The codec used to represent this frame */
	val codec: VideoCodec
	/** Reference to the videotrack that this frame belongs to */
	val trackId: Long
	/** True if this is an IDR frame (a.k.a keyframe) */
	@JvmField val isIDRFrame: Boolean
	/** Local timestamp in microseconds for this videoframe */
	@JvmField val localTimeMicros: Long
	/** The presentation delay */
	private val presentationDelayMicros: Long
	/** The actual media data */
	@JvmField val data: ByteArray
	/** Derived data for H265 */
	private val vps: ByteArray
	/** Derived data for H264 and H265 */
	@JvmField val sps: ByteArray
	/** Derived data for H264 and H265 */
	@JvmField val pps: ByteArray
	/** Decode only, show no images */
	val decodeOnly: Boolean
	/** Display image as soon as possible */
	val displayImmediately: Boolean

	init{
		val jsonObject = JSONObject(jsonString)
		// The codec is read first, so an unknown codec value fails before any other key is
		// checked.
		codec = VideoCodec.fromValue(jsonObject.getInt("codec"))
		trackId = jsonObject.getLong("trackId")
		isIDRFrame = jsonObject.getBoolean("isIDRFrame")
		localTimeMicros = jsonObject.getLong("localTimeMicros")
		presentationDelayMicros = jsonObject.getLong("presentationDelayMicros")
		// "data", "vps", "sps" and "pps" are each indexes into byteArrays. They must be present
		// and in range for every frame, whatever the codec, and the arrays are referenced, not
		// copied.
		data = byteArrays[jsonObject.getInt("data")]
		vps = byteArrays[jsonObject.getInt("vps")]
		sps = byteArrays[jsonObject.getInt("sps")]
		pps = byteArrays[jsonObject.getInt("pps")]
		// Both flags are required keys even though they are read after the byte arrays.
		decodeOnly = jsonObject.getBoolean("decodeOnly")
		displayImmediately = jsonObject.getBoolean("displayImmediately")
	}

}
