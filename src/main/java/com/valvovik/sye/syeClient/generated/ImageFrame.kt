package com.valvovik.sye.syeClient.generated

import com.valvovik.sye.syeClient.generated.enums.ImageFormat
import org.json.JSONException
import org.json.JSONObject

class ImageFrame private constructor(jsonString: String, byteArrays: Array<ByteArray>) {

	companion object {
		@JvmStatic
		fun fromJson(jsonString: String, byteArrays: Array<ByteArray>): ImageFrame? {
			try {
				return if ("null" == jsonString) {
					null
				} else {
					ImageFrame(jsonString, byteArrays)
				}
			} catch (e: JSONException) {
                throw RuntimeException(e)
            }
		}
	}

	/**The image codec. */
	private val codec: ImageFormat
	/** Server UTC time in millis for this image */
	val serverUtcTimeMillis: Long
	/** Mimetype for this image e.g. image/jpeg */
	val mimeType: String
	/** Image width in pixels */
	val width: Int
	/** Image height in pixels */
	val height: Int
	/** The actual image data */
	val data: ByteArray

	init{
		val jsonObject = JSONObject(jsonString)
		// Codec numbers map inline: 0 is Undefined, 1 is JPEG and 2 is PNG. Any other value throws
		// IllegalArgumentException before the remaining keys are read, and the JSONException
		// handler does not catch it.
		codec = when (val rawEnumValue = jsonObject.getInt("codec")) {
        	0 -> ImageFormat.Undefined
        1 -> ImageFormat.JPEG
        2 -> ImageFormat.PNG
        else -> throw IllegalArgumentException("No ImageCodec with value " + rawEnumValue)
    	}
		serverUtcTimeMillis = jsonObject.getLong("serverUtcTimeMillis")
		mimeType = jsonObject.getString("mimeType")
		width = jsonObject.getInt("width")
		height = jsonObject.getInt("height")
		// An index outside byteArrays throws without going through the JSONException handler.
		data = byteArrays[jsonObject.getInt("data")]
	}

}
