/*
 * Translates integer player error codes into enum constants. fromValue is the single lookup and
 * parseValue forwards to it. parseJsonArray reads a JSON array text with org.json and feeds each
 * element through fromValue into a container that the caller supplies and gets back.
 */
package com.valvovik.sye.syeClient.generated.enums

import org.json.JSONArray

enum class SyePlayerError(val value: Int) {
    /**
     * Numbering starts at 1, so code 0 has no constant and fromValue rejects it.
     */
    Forbidden(1),
    AuthServerError(2),
    BadRequest(3),
    ChannelNotFound(4),
    NoPitcher(5),
    TimeshiftOutOfRange(6),
    UnexpectedStatus(7),
    ServerError(8),
    UnsupportedVersion(9),
    CommunicationTimeout(10),
    UnknownChannel(11),
    UnknownTrack(12),
    Exception(13),
    ReallocateStream(14),
    DRMNoKeyError(15),
    DRMError(16),
    NetworkError(17),
    SendError(18),
    BadInput(19),
    UnsupportedVideoFormat(20),
    UnsupportedAudioFormat(21),
    ApplicationSuspended(22),
    PlatformException(23);

    companion object {
        /**
         * Codes 1 to 23 each map to one constant; 0, negatives and anything above 23 throw
         * IllegalArgumentException.
         */
        @JvmStatic
        fun fromValue(value: Int) =
            when (value) {
                1 -> Forbidden
                2 -> AuthServerError
                3 -> BadRequest
                4 -> ChannelNotFound
                5 -> NoPitcher
                6 -> TimeshiftOutOfRange
                7 -> UnexpectedStatus
                8 -> ServerError
                9 -> UnsupportedVersion
                10 -> CommunicationTimeout
                11 -> UnknownChannel
                12 -> UnknownTrack
                13 -> Exception
                14 -> ReallocateStream
                15 -> DRMNoKeyError
                16 -> DRMError
                17 -> NetworkError
                18 -> SendError
                19 -> BadInput
                20 -> UnsupportedVideoFormat
                21 -> UnsupportedAudioFormat
                22 -> ApplicationSuspended
                23 -> PlatformException
                else -> throw IllegalArgumentException("No SyePlayerError with value $value")
            }

        /**
         * Given "[17,4]" and an empty list, the result holds NetworkError then ChannelNotFound. A
         * value that JSONArray cannot read as an integer throws JSONException partway through.
         */
        @JvmStatic
        fun <T : MutableCollection<SyePlayerError>> parseJsonArray(jsonArray: String, resultContainer: T): T {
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
