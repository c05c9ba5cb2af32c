/*
 * Decodes integer search predicate codes, singly or from a JSON array string, and every code is
 * checked by fromValue.
 */
package com.valvovik.sye.syeClient.generated.enums

import org.json.JSONArray

enum class SearchPredicate(val value: Int) {
    Closest(0),
    Forward(1),
    Backward(2);

    companion object {
        /**
         * Unknown codes throw instead of defaulting, so a caller never silently gets Closest.
         */
        @JvmStatic
        fun fromValue(value: Int) =
            when (value) {
                0 -> Closest
                1 -> Forward
                2 -> Backward
                else -> throw IllegalArgumentException("No SearchPredicate with value $value")
            }

        /**
         * Duplicates depend on the container: a Set keeps one constant per code, while a List
         * keeps every element in array order.
         */
        @JvmStatic
        fun <T : MutableCollection<SearchPredicate>> parseJsonArray(jsonArray: String, resultContainer: T): T {
            val jArray = JSONArray(jsonArray)
            for (i in 0 until jArray.length()) {
                resultContainer.add(fromValue(jArray.getInt(i)))
            }
            return resultContainer
        }

        @JvmStatic
        fun parseValue(value: Int) = fromValue(value)
    }
}
