/*
 * Maps the integers 0 to 8 to nine anchor positions and reads JSON arrays of those integers into a
 * caller-supplied collection. parseJsonArray decodes each element through fromValue, and
 * parseValue only delegates to fromValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708

import kotlin.jvm.JvmStatic
import org.json.JSONArray

enum class AnchorPoint(val value: Int) {
    TopLeft(0),
    TopCenter(1),
    TopRight(2),
    Left(3),
    Center(4),
    Right(5),
    BottomLeft(6),
    BottomCenter(7),
    BottomRight(8);
    companion object {
        @JvmStatic
        fun <T : MutableCollection<AnchorPoint>> parseJsonArray(jsonArray: String, resultContainer: T): T {
            val array = JSONArray(jsonArray)
            val size = array.length()
            for(i in 0 until size)
                // Elements are added in array order, so for "[8,0]" the container receives
                // BottomRight and then TopLeft. A value outside 0 to 8 throws, and the elements
                // before it stay added.
                resultContainer.add(AnchorPoint.fromValue(array.getInt(i)))
            return resultContainer
        }
        @JvmStatic
        fun parseValue(value: Int): AnchorPoint =
            fromValue(value)
        @JvmStatic
        fun fromValue(value: Int): AnchorPoint =
            when(value){
                0 -> AnchorPoint.TopLeft
                1 -> AnchorPoint.TopCenter
                2 -> AnchorPoint.TopRight
                3 -> AnchorPoint.Left
                4 -> AnchorPoint.Center
                5 -> AnchorPoint.Right
                6 -> AnchorPoint.BottomLeft
                7 -> AnchorPoint.BottomCenter
                8 -> AnchorPoint.BottomRight
               else -> throw IllegalArgumentException("No AnchorPoint with value $value")
           }
    }
}
