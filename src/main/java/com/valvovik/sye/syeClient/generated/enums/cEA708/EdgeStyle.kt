/*
 * Maps the integers 0 to 5 to six edge styles and decodes JSON arrays of those integers into a
 * caller-supplied collection. parseJsonArray and parseValue both rely on fromValue for the lookup.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708

import kotlin.jvm.JvmStatic
import org.json.JSONArray

enum class EdgeStyle(val value: Int) {
    None(0),
    Raised(1),
    Depressed(2),
    Uniform(3),
    LeftDropShadow(4),
    RightDropShadow(5);
    companion object {
        @JvmStatic
        fun <T : MutableCollection<EdgeStyle>> parseJsonArray(jsonArray: String, resultContainer: T): T {
            val array = JSONArray(jsonArray)
            val size = array.length()
            for(i in 0 until size)
                // The container passed in is the one returned, so a Set drops a duplicate such as
                // "[1,1]" while a List keeps both entries.
                resultContainer.add(EdgeStyle.fromValue(array.getInt(i)))
            return resultContainer
        }
        @JvmStatic
        fun parseValue(value: Int): EdgeStyle =
            fromValue(value)
        @JvmStatic
        fun fromValue(value: Int): EdgeStyle =
            when(value){
                0 -> EdgeStyle.None
                1 -> EdgeStyle.Raised
                2 -> EdgeStyle.Depressed
                3 -> EdgeStyle.Uniform
                4 -> EdgeStyle.LeftDropShadow
                5 -> EdgeStyle.RightDropShadow
               else -> throw IllegalArgumentException("No EdgeStyle with value $value")
           }
    }
}
