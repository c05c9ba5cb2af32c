/*
 * Maps 0 and 1 to the two aspect-ratio constants and decodes JSON arrays of those integers into a
 * caller-supplied collection. Both parseJsonArray and parseValue route every value through
 * fromValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708

import kotlin.jvm.JvmStatic
import org.json.JSONArray

enum class AspectRatio(val value: Int) {
    Aspect_16_9(0),
    Aspect_4_3(1);
    companion object {
        @JvmStatic
        fun <T : MutableCollection<AspectRatio>> parseJsonArray(jsonArray: String, resultContainer: T): T {
            val array = JSONArray(jsonArray)
            val size = array.length()
            for(i in 0 until size)
                // An empty array "[]" returns the container unchanged. Any element other than 0 or
                // 1 throws IllegalArgumentException partway through the loop.
                resultContainer.add(AspectRatio.fromValue(array.getInt(i)))
            return resultContainer
        }
        @JvmStatic
        fun parseValue(value: Int): AspectRatio =
            fromValue(value)
        @JvmStatic
        fun fromValue(value: Int): AspectRatio =
            when(value){
                0 -> AspectRatio.Aspect_16_9
                1 -> AspectRatio.Aspect_4_3
               else -> throw IllegalArgumentException("No AspectRatio with value $value")
           }
    }
}
