/*
 * Decodes integer video codec codes into enum constants through fromValue, while the stored code
 * itself stays private.
 */
package com.valvovik.sye.syeClient.generated.enums

enum class VideoCodec(private val value: Int) {
    Undefined(0),
    H264(1),
    HEVC(2);


    companion object {
        /**
         * Codes other than 0, 1 or 2 throw IllegalArgumentException.
         */
        @JvmStatic
        fun fromValue(value: Int): VideoCodec =
            when (value) {
                0 -> Undefined
                1 -> H264
                2 -> HEVC
                else -> throw IllegalArgumentException("No VideoCodec with value $value")
            }
    }
}
