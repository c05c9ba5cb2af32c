/*
 * Parses one CEA-608 caption JSON object into a flat list of Caption608Token elements. The
 * constructor requires channel, localDisplayTime and rows, logging a warning and throwing
 * JSONException when any is absent. It then walks each row's tokens and tags each token with its
 * row number. The getters expose the display time, the NTSCC type, the token list, and whether the
 * rows array was empty.
 */
package com.valvovik.sye.syeClient.closedCaptions.ntsc

import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.closedCaptions.Caption608Element
import com.valvovik.sye.syeClient.closedCaptions.ClosedCaption
import org.json.JSONException
import org.json.JSONObject

internal class Caption608Object(jsonStr: String) : ClosedCaption {
    private val tag = "SyeClosedCaption608Object"
    private val logger = Logger.create()
    private var channel : Int
    private var displayTime : Long
    private val empty : Boolean
    private val tokens = arrayListOf<Caption608Element>()

    init {
        val json = JSONObject(jsonStr)

        if (!json.has("channel")) {
            Logger.warn(tag, "no channel in CC object")
            throw JSONException("no channel in CC object")
        }
        channel = json.getInt("channel")

        if (!json.has("localDisplayTime")) {
            Logger.warn(tag, "no pts in CC object")
            throw JSONException("no pts in CC object")
        }
        displayTime = json.getLong("localDisplayTime")

        if (!json.has("rows")) {
            Logger.warn(tag, "no rows in CC object")
            throw JSONException("no rows in CC object")
        }
        val rows = json.getJSONArray("rows")
        // Set before the loop, so isImmediate returns true for an object whose rows array is [].
        empty = (rows.length() == 0)

        for (i in 0 until rows.length()) {
            val rowObject = rows.getJSONObject(i)

            // Throws here only when both keys are absent; a row missing just one of them still
            // fails with JSONException from the get call below.
            if (!rowObject.has("rowNumber") && !rowObject.has("tokens")) {
                Logger.warn(tag, "no row nor tokens in CC rows array")
                throw JSONException("no row nor tokens in CC rows array")
            }

            val rowNumber = rowObject.getInt("rowNumber")
            val tokensArray = rowObject.getJSONArray("tokens")

            // Tokens from all rows go into one list in input order; e.g. rows with 2 and 3 tokens
            // give 5 elements, told apart by their row numbers.
            for (j in 0 until tokensArray.length()) {
                val tokenObject = tokensArray.getJSONObject(j)
                tokens.add(Caption608Token(rowNumber, tokenObject))
            }
        }
    }

    override fun getTimeMicros(): Long {
        return displayTime
    }

    override fun getCcType(): CCType {
        return CCType.NTSCC
    }

    override fun getLines(): List<Caption608Element> {
        return tokens
    }

    override fun isImmediate(): Boolean {
        return empty
    }
}
