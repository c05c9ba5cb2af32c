/*
 * Maps integer audio codec codes to enum constants, one at a time or from a JSON array text.
 */
package com.valvovik.sye.syeClient.generated.enums

import org.json.JSONArray

enum class AudioCodec(val value: Int) {
    Undefined(0),
    AAC(1),
    AC3(2),
    EC3(3),
    AC4(4);

    companion object {
        /**
         * Codes outside 0 to 4 throw IllegalArgumentException rather than falling back to
         * Undefined.
         */
        @JvmStatic
        fun fromValue(value: Int) =
            when (value) {
                0 -> Undefined
                1 -> AAC
                2 -> AC3
                3 -> EC3
                4 -> AC4
                else -> throw IllegalArgumentException("No AudioCodec with value $value")
            }

        /**
         * Adds each decoded element to the caller's container and returns that same container, so
         * "[1,3]" put into an empty list yields AAC then EC3.
         */
        @JvmStatic
        fun <T : MutableCollection<AudioCodec>> parseJsonArray(jsonArray: String, resultContainer: T): T {
            val jArray = JSONArray(jsonArray)
            for (i in 0 until jArray.length()) {
                resultContainer.add(fromValue(jArray.getInt(i)))
            }
            return resultContainer
        }
    }
}
