/*
 * Maps the integers 0 to 4 to five pen sizes and decodes JSON arrays of them into a
 * caller-supplied collection. parseJsonArray and parseValue both route through fromValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708

import kotlin.jvm.JvmStatic
import org.json.JSONArray

enum class PenSize(val value: Int) {
    Small(0),
    Standard(1),
    Large(2),
    VerySmall(3),
    VeryLarge(4);
    companion object {
        @JvmStatic
        fun <T : MutableCollection<PenSize>> parseJsonArray(jsonArray: String, resultContainer: T): T {
            val array = JSONArray(jsonArray)
            val size = array.length()
            for(i in 0 until size)
                // The array "[3,4]" yields VerySmall and then VeryLarge. A value of 5 or more
                // throws.
                resultContainer.add(PenSize.fromValue(array.getInt(i)))
            return resultContainer
        }
        @JvmStatic
        fun parseValue(value: Int): PenSize =
            fromValue(value)
        @JvmStatic
        fun fromValue(value: Int): PenSize =
            when(value){
                0 -> PenSize.Small
                1 -> PenSize.Standard
                2 -> PenSize.Large
                3 -> PenSize.VerySmall
                4 -> PenSize.VeryLarge
               else -> throw IllegalArgumentException("No PenSize with value $value")
           }
    }
}
