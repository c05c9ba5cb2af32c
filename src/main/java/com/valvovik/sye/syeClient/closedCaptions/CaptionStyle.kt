/*
 * Holds one caption's background and text colour together with their attribute flags, either left
 * at defaults or read from a JSON object. The JSON constructor requires all four keys and fills
 * the matching fields. The nested enums give named colour and attribute codes, and each attribute
 * value is a single bit.
 */
package com.valvovik.sye.syeClient.closedCaptions

import com.valvovik.sye.syeClient.logging.Logger

import org.json.JSONException
import org.json.JSONObject

// {@hide}
// Class for parsing styles for captions
class CaptionStyle {
    @JvmField
    val tag = "SyeClosedCaptionStyle"

    @JvmField
    val logger: Logger?

    @JvmField
    var bgColor: String = Color.NoColor.toString()
    @JvmField
    var bgAttribute: Int = Attribute.NoAttribute.value

    /**
     * Both colour fields default to the string "NoColor", which is the enum constant's name from
     * toString, not its numeric value 0; the JSON constructor replaces them with whatever string
     * the input holds.
     */
    @JvmField
    var textColor: String = Color.NoColor.toString()
    @JvmField
    var textAttributes: Int = Attribute.NoAttribute.value

    /**
     * Leaves all four style fields at their defaults.
     */
    constructor() {
        this.logger = Logger.create()
    }

    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) {
        this.logger = Logger.create()

        // Keys are checked in this order, so the exception names the first missing one; getString
        // and getInt can still throw JSONException when a key exists but holds an unusable value.
        if (!jsonObject.has("bgColor")) {
            throw JSONException("bgColor field is missing in CC")
        }
        this.bgColor = jsonObject.getString("bgColor")

        if (!jsonObject.has("textColor")) {
            throw JSONException("textColor field is missing in CC")
        }
        this.textColor = jsonObject.getString("textColor")

        if (!jsonObject.has("bgAttribute")) {
            throw JSONException("bgAttribute field is missing in CC")
        }
        this.bgAttribute = jsonObject.getInt("bgAttribute")

        if (!jsonObject.has("textAttributes")) {
            throw JSONException("textAttributes field is missing in CC")
        }
        this.textAttributes = jsonObject.getInt("textAttributes")
    }

    enum class Attribute private constructor(@JvmField val value: Int) {
        NoAttribute(0),
        /**
         * Each flag is a distinct bit, so flags can be OR-ed into one Int: Italics (1) or
         * Underline (2) gives 3.
         */
        Italics(1 shl 0),
        Underline(1 shl 1),
        Flashing(1 shl 2),
        Opaque(1 shl 3),
        SemiTransparent(1 shl 4),
        Transparent(1 shl 5)
    }

    enum class Color private constructor(@JvmField val value: Int) {
        NoColor(0),
        Black(0xff000000.toInt()),
        White(0xffffffff.toInt()),
        Green(0xff00ff00.toInt()),
        Blue(0xff0000ff.toInt()),
        Cyan(0xff00ffff.toInt()),
        Red(0xffff0000.toInt()),
        Yellow(0xffffff00.toInt()),
        Magenta(0xffff00ff.toInt());
    }

    companion object
}
