/*
 * Maps the integers 0 to 3 to four opacity settings and decodes JSON arrays of them into a
 * caller-supplied collection. parseJsonArray and parseValue both use fromValue for every lookup.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708

import kotlin.jvm.JvmStatic
import org.json.JSONArray

enum class Opacity(val value: Int) {
    Solid(0),
    Flash(1),
    Translucent(2),
    Transparent(3);
    companion object {
        @JvmStatic
        fun <T : MutableCollection<Opacity>> parseJsonArray(jsonArray: String, resultContainer: T): T {
            val array = JSONArray(jsonArray)
            val size = array.length()
            for(i in 0 until size)
                // The container is added to and not cleared first, so anything it already holds is
                // kept ahead of the decoded values.
                resultContainer.add(Opacity.fromValue(array.getInt(i)))
            return resultContainer
        }
        @JvmStatic
        fun parseValue(value: Int): Opacity =
            fromValue(value)
        @JvmStatic
        fun fromValue(value: Int): Opacity =
            when(value){
                0 -> Opacity.Solid
                1 -> Opacity.Flash
                2 -> Opacity.Translucent
                3 -> Opacity.Transparent
               else -> throw IllegalArgumentException("No Opacity with value $value")
           }
    }
}
