/*
 * Maps the integers 1 to 6 to six service constants and back through each constant's value.
 * fromValue is the decoder. fromJsonArray applies it to every element of a JSON array string,
 * adding the results to a caller-supplied collection, and parseJsonArray and parseValue just
 * delegate.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708

import kotlin.jvm.JvmStatic
import org.json.JSONArray

enum class ServiceIndex(val value: Int) {
    PrimaryLanguage(1),
    SecondaryLanguage(2),
    Service3(3),
    Service4(4),
    Service5(5),
    Service6(6);
    companion object {
        @JvmStatic
        fun fromValue(value: Int): ServiceIndex =
            when(value){
                1 -> ServiceIndex.PrimaryLanguage
                2 -> ServiceIndex.SecondaryLanguage
                3 -> ServiceIndex.Service3
                4 -> ServiceIndex.Service4
                5 -> ServiceIndex.Service5
                6 -> ServiceIndex.Service6
               else -> throw IllegalArgumentException("No ServiceIndex with value $value")
           }

        @JvmStatic
        fun <T : MutableCollection<ServiceIndex>> fromJsonArray(jsonArray: String, resultContainer: T): T {
            val array = JSONArray(jsonArray)
            val size = array.length()
            for(i in 0 until size)
                // For "[1,6]" the container receives PrimaryLanguage and then Service6. A 0 or a 7
                // throws, and earlier elements stay added.
                resultContainer.add(fromValue(array.getInt(i)))
            return resultContainer
        }

        @JvmStatic
        fun <T : MutableCollection<ServiceIndex>> parseJsonArray(jsonArray: String, resultContainer: T): T =
            fromJsonArray(jsonArray, resultContainer)

        @JvmStatic
        fun parseValue(value: Int): ServiceIndex =
            fromValue(value)
    }
}
