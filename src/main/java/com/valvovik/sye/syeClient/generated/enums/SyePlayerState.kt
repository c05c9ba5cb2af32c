/*
 * Maps integer player state codes 0 to 5 to enum constants, singly or from a JSON array string;
 * parseValue and parseJsonArray both rely on fromValue.
 */
package com.valvovik.sye.syeClient.generated.enums

import org.json.JSONArray

enum class SyePlayerState(val value: Int) {
    Stopped(0),
    Loading(1),
    Playing(2),
    Stalled(3),
    AIS(4),
    Error(5);

    companion object {
        @JvmStatic
        fun fromValue(value: Int) =
            when (value) {
                0 -> Stopped
                1 -> Loading
                2 -> Playing
                3 -> Stalled
                4 -> AIS
                5 -> Error
                else -> throw IllegalArgumentException("No SyePlayerState with value $value")
            }

        /**
         * For "[1,2,3]", a list container gains Loading, Playing and Stalled in that order. An
         * unknown code such as 6 throws after the earlier elements have already been added.
         */
        @JvmStatic
        fun <T : MutableCollection<SyePlayerState>> parseJsonArray(jsonArray: String, resultContainer: T): T {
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
