/*
 * Maps the integers 0 to 3 to the four channel constants and back through each constant's value.
 * fromValue is the one decoder. fromJsonArray sends every element of a JSON array string through
 * it into a caller-supplied collection, and parseJsonArray and parseValue only delegate to those
 * two.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA608

import kotlin.jvm.JvmStatic
import org.json.JSONArray

enum class ChannelIndex(val value: Int) {
    CC1(0),
    CC2(1),
    CC3(2),
    CC4(3);
    companion object {
        @JvmStatic
        fun fromValue(value: Int): ChannelIndex =
            when(value){
                0 -> ChannelIndex.CC1
                1 -> ChannelIndex.CC2
                2 -> ChannelIndex.CC3
                3 -> ChannelIndex.CC4
               else -> throw IllegalArgumentException("No ChannelIndex with value $value")
           }

        @JvmStatic
        fun <T : MutableCollection<ChannelIndex>> fromJsonArray(jsonArray: String, resultContainer: T): T {
            val array = JSONArray(jsonArray)
            val size = array.length()
            for(i in 0 until size)
                // Elements are added in array order. An element that cannot be read as an int, or
                // that falls outside 0 to 3, throws partway through, and anything added before
                // that stays in resultContainer.
                resultContainer.add(fromValue(array.getInt(i)))
            return resultContainer
        }

        @JvmStatic
        fun <T : MutableCollection<ChannelIndex>> parseJsonArray(jsonArray: String, resultContainer: T): T =
            fromJsonArray(jsonArray, resultContainer)

        @JvmStatic
        fun parseValue(value: Int): ChannelIndex =
            fromValue(value)
    }
}
