/*
 * Maps the integers 0 to 3 to four justification modes and decodes JSON arrays of them into a
 * caller-supplied collection. parseJsonArray and parseValue both go through fromValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708

import kotlin.jvm.JvmStatic
import org.json.JSONArray

enum class Justification(val value: Int) {
    Left(0),
    Right(1),
    Center(2),
    Full(3);
    companion object {
        @JvmStatic
        fun <T : MutableCollection<Justification>> parseJsonArray(jsonArray: String, resultContainer: T): T {
            val array = JSONArray(jsonArray)
            val size = array.length()
            for(i in 0 until size)
                // Decoding stops at the first element outside 0 to 3, such as 4, with an
                // IllegalArgumentException. Earlier elements remain in the container.
                resultContainer.add(Justification.fromValue(array.getInt(i)))
            return resultContainer
        }
        @JvmStatic
        fun parseValue(value: Int): Justification =
            fromValue(value)
        @JvmStatic
        fun fromValue(value: Int): Justification =
            when(value){
                0 -> Justification.Left
                1 -> Justification.Right
                2 -> Justification.Center
                3 -> Justification.Full
               else -> throw IllegalArgumentException("No Justification with value $value")
           }
    }
}
