/*
 * Maps integer channel-fetch error codes to enum constants, one by one or from a JSON array; every
 * path ends in fromValue, which rejects unknown codes.
 */
package com.valvovik.sye.syeClient.generated.enums

import org.json.JSONArray

enum class SyeFetchChannelsError(val value: Int) {
    Forbidden(0),
    BadRequest(1),
    AuthServerError(2),
    ServerError(3),
    NetworkError(4),
    UnexpectedStatus(5),
    /**
     * The codes are not contiguous: they run 0 to 5 and then jump to 99, so 6 through 98 are
     * unassigned.
     */
    NoPitcher(99);

    companion object {
        /**
         * For example, 99 gives NoPitcher while 6 throws IllegalArgumentException.
         */
        @JvmStatic
        fun fromValue(value: Int) =
            when (value) {
                0 -> Forbidden
                1 -> BadRequest
                2 -> AuthServerError
                3 -> ServerError
                4 -> NetworkError
                5 -> UnexpectedStatus
                99 -> NoPitcher
                else -> throw IllegalArgumentException("No SyeFetchChannelsError with value $value")
            }

        @JvmStatic
        fun <T : MutableCollection<SyeFetchChannelsError>> parseJsonArray(jsonArray: String, resultContainer: T): T {
            val jArray = JSONArray(jsonArray)
            for (i in 0 until jArray.length()) {
                resultContainer.add(fromValue(jArray.getInt(i)))
            }
            return resultContainer
        }

        /**
         * Gives the same result and the same exceptions as fromValue.
         */
        @JvmStatic
        fun parseValue(value: Int) = fromValue(value)
    }
}
