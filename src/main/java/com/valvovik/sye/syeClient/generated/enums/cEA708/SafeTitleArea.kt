/*
 * Maps 0 and 1 to the two safe-title-area constants and decodes JSON arrays of those integers into
 * a caller-supplied collection. parseJsonArray and parseValue both use fromValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708

import kotlin.jvm.JvmStatic
import org.json.JSONArray

enum class SafeTitleArea(val value: Int) {
    Percent_80(0),
    Percent_90(1);
    companion object {
        @JvmStatic
        fun <T : MutableCollection<SafeTitleArea>> parseJsonArray(jsonArray: String, resultContainer: T): T {
            val array = JSONArray(jsonArray)
            val size = array.length()
            for(i in 0 until size)
                // The array "[1,0]" gives Percent_90 and then Percent_80. Any other integer throws
                // once it is reached, and the elements before it stay added.
                resultContainer.add(SafeTitleArea.fromValue(array.getInt(i)))
            return resultContainer
        }
        @JvmStatic
        fun parseValue(value: Int): SafeTitleArea =
            fromValue(value)
        @JvmStatic
        fun fromValue(value: Int): SafeTitleArea =
            when(value){
                0 -> SafeTitleArea.Percent_80
                1 -> SafeTitleArea.Percent_90
               else -> throw IllegalArgumentException("No SafeTitleArea with value $value")
           }
    }
}
