/*
 * Converts integer playback type codes into enum constants; parseJsonArray and parseValue both
 * route through fromValue.
 */
package com.valvovik.sye.syeClient.generated.enums

import org.json.JSONArray

enum class PlaybackType(val value: Int) {
    Live(0),
    Offset(1),
    UtcTime(2);

    companion object {
        /**
         * Any code but 0, 1 or 2 throws IllegalArgumentException.
         */
        @JvmStatic
        fun fromValue(value: Int) =
            when (value) {
                0 -> Live
                1 -> Offset
                2 -> UtcTime
                else -> throw IllegalArgumentException("No PlaybackType with value $value")
            }

        /**
         * A malformed array or an unknown code throws partway through the loop, and the elements
         * already added stay in the container.
         */
        @JvmStatic
        fun <T : MutableCollection<PlaybackType>> parseJsonArray(jsonArray: String, resultContainer: T): T {
            val jArray = JSONArray(jsonArray)
            for (i in 0 until jArray.length()) {
                resultContainer.add(fromValue(jArray.getInt(i)))
            }
            return resultContainer
        }

        @JvmStatic
        fun parseValue(value: Int) = fromValue(value)
    }
}
