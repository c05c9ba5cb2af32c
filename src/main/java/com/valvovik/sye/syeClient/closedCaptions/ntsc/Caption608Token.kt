/*
 * Holds one CEA-608 text span on a given row, read from a token JSON object. The keys pos, end and
 * rowSubString are required, and each missing one throws JSONException with its own message. Style
 * parsing is handed to CaptionStyle along with the whole object.
 */
package com.valvovik.sye.syeClient.closedCaptions.ntsc

import com.valvovik.sye.syeClient.closedCaptions.Caption608Element
import com.valvovik.sye.syeClient.closedCaptions.CaptionStyle
import org.json.JSONException
import org.json.JSONObject

internal class Caption608Token(row: Int, jsonObject: JSONObject): Caption608Element {
    private val tag = "SyeClosedCaptionToken608"
    private var row = 0
    private var startColumn: Int = 0
    private var endColumn: Int = 0
    private var text: String = ""
    private var style: CaptionStyle

    init {
        // The row comes from the caller, which passes the enclosing row's rowNumber, not from the
        // token object.
        this.row = row

        if(!jsonObject.has("pos")) {
            throw JSONException("pos field is missing in CC")
        }
        this.startColumn = jsonObject.getInt("pos")
        if(!jsonObject.has("end")) {
            throw JSONException("end field is missing in CC")
        }
        this.endColumn = jsonObject.getInt("end")
        if(!jsonObject.has("rowSubString")) {
            throw JSONException("rowSubString field is missing in CC")
        }
        this.text = jsonObject.getString("rowSubString")
        // Built only after the required-field checks have passed, so CaptionStyle never sees a
        // token that lacks pos, end or rowSubString.
        this.style = CaptionStyle(jsonObject)
    }

    override fun getRow(): Int {
        return row
    }

    override fun getStartColumn(): Int {
        return startColumn
    }

    override fun getEndColumn(): Int {
        return endColumn
    }

    override fun getText(): String {
        return text
    }

    override fun getStyle(): CaptionStyle {
        return style
    }

}
