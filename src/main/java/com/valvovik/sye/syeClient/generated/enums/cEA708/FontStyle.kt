/*
 * Maps the integers 0 to 8 to nine font styles and reads JSON arrays of those integers into a
 * caller-supplied collection. parseValue is an alias for fromValue, and parseJsonArray applies
 * fromValue to each array element in order.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708

import kotlin.jvm.JvmStatic
import org.json.JSONArray

enum class FontStyle(val value: Int) {
    Default(0),
    MonospacedSerifs(1),
    ProportionalSerifs(2),
    Monospaced(3),
    Proportional(4),
    Casual(5),
    Cursive(6),
    SmallCaps(7),
    CustomFont(8);
    companion object {
        @JvmStatic
        fun <T : MutableCollection<FontStyle>> parseJsonArray(jsonArray: String, resultContainer: T): T {
            val array = JSONArray(jsonArray)
            val size = array.length()
            for(i in 0 until size)
                // For "[0,8]" the container gains Default and then CustomFont. If a malformed
                // array string is given, the JSONArray constructor throws before anything is
                // added.
                resultContainer.add(FontStyle.fromValue(array.getInt(i)))
            return resultContainer
        }
        @JvmStatic
        fun parseValue(value: Int): FontStyle = fromValue(value)
        @JvmStatic
        fun fromValue(value: Int): FontStyle =
            when(value){
                0 -> FontStyle.Default
                1 -> FontStyle.MonospacedSerifs
                2 -> FontStyle.ProportionalSerifs
                3 -> FontStyle.Monospaced
                4 -> FontStyle.Proportional
                5 -> FontStyle.Casual
                6 -> FontStyle.Cursive
                7 -> FontStyle.SmallCaps
                8 -> FontStyle.CustomFont
               else -> throw IllegalArgumentException("No FontStyle with value $value")
           }
    }
}
