/*
 * Holds client overrides for DTVCC caption appearance: twelve settings, each stored as a value
 * plus a flag saying whether the client set it. Each setX stores the value and raises its flag,
 * while setXOverrided changes only the flag and keeps the value. toJson emits just the flagged
 * settings, whereas toStringValues writes all twelve with their flags in a fixed order. The copy
 * constructor duplicates both values and flags.
 */
package com.valvovik.sye.syeClient.closedCaptions

import com.valvovik.sye.syeClient.generated.enums.cEA708.AspectRatio
import com.valvovik.sye.syeClient.generated.enums.cEA708.EdgeStyle
import com.valvovik.sye.syeClient.generated.enums.cEA708.FontStyle
import com.valvovik.sye.syeClient.generated.enums.cEA708.Opacity
import com.valvovik.sye.syeClient.generated.enums.cEA708.PenSize
import com.valvovik.sye.syeClient.generated.enums.cEA708.SafeTitleArea

import org.json.JSONException
import org.json.JSONObject

// {@hide}
// Client-modifiable settings for DTVCC captions.
class SyeDTVCCSettings {
    /**
     * Colour fields are plain Ints written to JSON unchanged; the enum-typed fields are written
     * through their value property.
     */
    private var windowFillColor: Int = 0
    /**
     * Every flag starts false, so a fresh instance serialises to the empty JSON object "{}".
     */
    private var windowFillColorOverrided: Boolean = false

    private var windowOpacity: Opacity = Opacity.Transparent
    private var windowOpacityOverrided: Boolean = false

    private var textBackgroundColor: Int = 0
    private var textBackgroundColorOverrided: Boolean = false

    private var textBackgroundOpacity: Opacity = Opacity.Transparent
    private var textBackgroundOpacityOverrided: Boolean = false

    private var textColor: Int = 0
    private var textColorOverrided: Boolean = false

    /**
     * Text opacity defaults to Solid while both other opacities default to Transparent; defaults
     * surface only in getters and toStringValues, since toJson skips unflagged settings.
     */
    private var textOpacity: Opacity = Opacity.Solid
    private var textOpacityOverrided: Boolean = false

    private var textEdgeColor: Int = 0
    private var textEdgeColorOverrided: Boolean = false

    private var textEdgeStyle: EdgeStyle = EdgeStyle.None
    private var textEdgeStyleOverrided: Boolean = false

    private var fontStyle: FontStyle = FontStyle.Default
    private var fontStyleOverrided: Boolean = false

    private var penSize: PenSize = PenSize.Standard
    private var penSizeOverrided: Boolean = false

    private var safeTitleArea: SafeTitleArea = SafeTitleArea.Percent_80
    private var safeTitleAreaOverrided: Boolean = false

    private var aspectRatio: AspectRatio = AspectRatio.Aspect_4_3
    private var aspectRatioOverrided: Boolean = false

    /**
     * Starts with every setting at its default and no flag raised.
     */
    constructor() {
    }

    /**
     * A null source gives the same defaults as the no-argument constructor; otherwise all twelve
     * value/flag pairs are copied field by field, so later setter calls on either instance do not
     * affect the other.
     */
    constructor(copyThis: SyeDTVCCSettings?) : this() {
        if (copyThis != null) {
            windowFillColor = copyThis.windowFillColor
            windowFillColorOverrided = copyThis.windowFillColorOverrided

            windowOpacity = copyThis.windowOpacity
            windowOpacityOverrided = copyThis.windowOpacityOverrided

            textBackgroundColor = copyThis.textBackgroundColor
            textBackgroundColorOverrided = copyThis.textBackgroundColorOverrided

            textBackgroundOpacity = copyThis.textBackgroundOpacity
            textBackgroundOpacityOverrided = copyThis.textBackgroundOpacityOverrided

            textColor = copyThis.textColor
            textColorOverrided = copyThis.textColorOverrided

            textOpacity = copyThis.textOpacity
            textOpacityOverrided = copyThis.textOpacityOverrided

            textEdgeColor = copyThis.textEdgeColor
            textEdgeColorOverrided = copyThis.textEdgeColorOverrided

            textEdgeStyle = copyThis.textEdgeStyle
            textEdgeStyleOverrided = copyThis.textEdgeStyleOverrided

            fontStyle = copyThis.fontStyle
            fontStyleOverrided = copyThis.fontStyleOverrided

            penSize = copyThis.penSize
            penSizeOverrided = copyThis.penSizeOverrided

            safeTitleArea = copyThis.safeTitleArea
            safeTitleAreaOverrided = copyThis.safeTitleAreaOverrided

            aspectRatio = copyThis.aspectRatio
            aspectRatioOverrided = copyThis.aspectRatioOverrided
        }
    }

    // Window background color.
    fun setWindowFillColor(windowFillColor: Int) {
        // Setting any value marks it overridden, even one equal to the default, so
        // setWindowFillColor(0) makes toJson include "windowFillColor":0.
        this.windowFillColor = windowFillColor
        windowFillColorOverrided = true
    }

    fun getWindowFillColor(): Int {
        // Returns the stored value whether or not it is flagged; isWindowFillColorOverrided tells
        // whether the client set it.
        return windowFillColor
    }

    fun isWindowFillColorOverrided(): Boolean {
        return windowFillColorOverrided
    }

    fun setWindowFillColorOverrided(windowFillColorOverrided: Boolean) {
        // Clearing the flag drops the colour from toJson but keeps the stored value; raising it
        // without a setter call publishes whatever is stored, which is 0 if it was never set.
        this.windowFillColorOverrided = windowFillColorOverrided
    }

    // Window opacity.
    fun setWindowOpacity(windowOpacity: Opacity) {
        // Example: setWindowOpacity(Opacity.Solid) followed by setWindowOpacityOverrided(false)
        // leaves getWindowOpacity() returning Solid, but omits windowOpacity from toJson.
        this.windowOpacity = windowOpacity
        windowOpacityOverrided = true
    }

    fun getWindowOpacity(): Opacity {
        return windowOpacity
    }

    fun isWindowOpacityOverrided(): Boolean {
        return windowOpacityOverrided
    }

    fun setWindowOpacityOverrided(windowOpacityOverrided: Boolean) {
        this.windowOpacityOverrided = windowOpacityOverrided
    }

    // Text background color.
    fun setTextBackgroundColor(textBackgroundColor: Int) {
        // Text background colour and opacity have separate flags, so one can be overridden while
        // the other stays at its default and out of the JSON.
        this.textBackgroundColor = textBackgroundColor
        textBackgroundColorOverrided = true
    }

    fun getTextBackgroundColor(): Int {
        return textBackgroundColor
    }

    fun isTextBackgroundColorOverrided(): Boolean {
        return textBackgroundColorOverrided
    }

    fun setTextBackgroundColorOverrided(textBackgroundColorOverrided: Boolean) {
        this.textBackgroundColorOverrided = textBackgroundColorOverrided
    }

    // Text background opacity.
    fun setTextBackgroundOpacity(textBackgroundOpacity: Opacity) {
        this.textBackgroundOpacity = textBackgroundOpacity
        textBackgroundOpacityOverrided = true
    }

    fun getTextBackgroundOpacity(): Opacity {
        return textBackgroundOpacity
    }

    fun isTextBackgroundOpacityOverrided(): Boolean {
        return textBackgroundOpacityOverrided
    }

    fun setTextBackgroundOpacityOverrided(textBackgroundOpacityOverrided: Boolean) {
        this.textBackgroundOpacityOverrided = textBackgroundOpacityOverrided
    }

    // Text color.
    fun setTextColor(textColor: Int) {
        // Example: setTextColor(0xFFFFFFFF.toInt()) stores -1, and toJson then contains
        // "textColor":-1.
        this.textColor = textColor
        textColorOverrided = true
    }

    fun getTextColor(): Int {
        return textColor
    }

    fun isTextColorOverrided(): Boolean {
        return textColorOverrided
    }

    fun setTextColorOverrided(textColorOverrided: Boolean) {
        this.textColorOverrided = textColorOverrided
    }

    // Text opacity.
    fun setTextOpacity(textOpacity: Opacity) {
        // The flag is raised even when Solid, the default, is set again explicitly.
        this.textOpacity = textOpacity
        textOpacityOverrided = true
    }

    fun getTextOpacity(): Opacity {
        return textOpacity
    }

    fun isTextOpacityOverrided(): Boolean {
        return textOpacityOverrided
    }

    fun setTextOpacityOverrided(textOpacityOverrided: Boolean) {
        this.textOpacityOverrided = textOpacityOverrided
    }

    // Text edge color.
    fun setTextEdgeColor(textEdgeColor: Int) {
        // Edge colour and edge style are independent: setting the colour does not flag the style,
        // which stays None unless set.
        this.textEdgeColor = textEdgeColor
        textEdgeColorOverrided = true
    }

    fun getTextEdgeColor(): Int {
        return textEdgeColor
    }

    fun isTextEdgeColorOverrided(): Boolean {
        return textEdgeColorOverrided
    }

    fun setTextEdgeColorOverrided(textEdgeColorOverrided: Boolean) {
        this.textEdgeColorOverrided = textEdgeColorOverrided
    }

    // Text edge style.
    fun setTextEdgeStyle(textEdgeStyle: EdgeStyle) {
        this.textEdgeStyle = textEdgeStyle
        textEdgeStyleOverrided = true
    }

    fun getTextEdgeStyle(): EdgeStyle {
        return textEdgeStyle
    }

    fun isTextEdgeStyleOverrided(): Boolean {
        return textEdgeStyleOverrided
    }

    fun setTextEdgeStyleOverrided(textEdgeStyleOverrided: Boolean) {
        this.textEdgeStyleOverrided = textEdgeStyleOverrided
    }

    // Font style
    fun setFontStyle(fontStyle: FontStyle) {
        // The font style is serialised by its enum value property in both output formats, not by
        // its name.
        this.fontStyle = fontStyle
        fontStyleOverrided = true
    }

    fun getFontStyle(): FontStyle {
        return fontStyle
    }

    fun isFontStyleOverrided(): Boolean {
        return fontStyleOverrided
    }

    fun setFontStyleOverrided(fontStyleOverrided: Boolean) {
        this.fontStyleOverrided = fontStyleOverrided
    }

    // Pen size.
    fun setPenSize(penSize: PenSize) {
        this.penSize = penSize
        penSizeOverrided = true
    }

    fun getPenSize(): PenSize {
        return penSize
    }

    fun isPenSizeOverrided(): Boolean {
        return penSizeOverrided
    }

    fun setPenSizeOverrided(penSizeOverrided: Boolean) {
        this.penSizeOverrided = penSizeOverrided
    }

    // Safe title area.
    fun setSafeTitleArea(safeTitleArea: SafeTitleArea) {
        this.safeTitleArea = safeTitleArea
        safeTitleAreaOverrided = true
    }

    fun getSafeTitleArea(): SafeTitleArea {
        return safeTitleArea
    }

    fun isSafeTitleAreaOverrided(): Boolean {
        return safeTitleAreaOverrided
    }

    fun setSafeTitleAreaOverrided(safeTitleAreaOverrided: Boolean) {
        this.safeTitleAreaOverrided = safeTitleAreaOverrided
    }

    fun setAspectRatio(aspectRatio: AspectRatio) {
        // Aspect ratio is the last entry in both toJson and toStringValues output.
        this.aspectRatio = aspectRatio
        aspectRatioOverrided = true
    }

    fun getAspectRatio(): AspectRatio {
        return aspectRatio
    }

    fun isAspectRatioOverrided(): Boolean {
        return aspectRatioOverrided
    }

    fun setAspectRatioOverrided(aspectRatioOverrided: Boolean) {
        this.aspectRatioOverrided = aspectRatioOverrided
    }

    @Throws(JSONException::class)
    fun toJson(): String {
        // Key names are literal strings independent of the property names, so renaming a property
        // does not change the JSON; with nothing flagged the result is "{}".
        val json = JSONObject()

        if (windowFillColorOverrided) {
            json.put("windowFillColor", windowFillColor)
        }
        if (windowOpacityOverrided) {
            json.put("windowOpacity", windowOpacity.value)
        }
        if (textBackgroundColorOverrided) {
            json.put("textBackgroundColor", textBackgroundColor)
        }
        if (textBackgroundOpacityOverrided) {
            json.put("textBackgroundOpacity", textBackgroundOpacity.value)
        }
        if (textColorOverrided) {
            json.put("textColor", textColor)
        }
        if (textOpacityOverrided) {
            json.put("textOpacity", textOpacity.value)
        }
        if (textEdgeColorOverrided) {
            json.put("textEdgeColor", textEdgeColor)
        }
        if (textEdgeStyleOverrided) {
            json.put("textEdgeStyle", textEdgeStyle.value)
        }
        if (fontStyleOverrided) {
            json.put("fontStyle", fontStyle.value)
        }
        if (penSizeOverrided) {
            json.put("penSize", penSize.value)
        }
        if (safeTitleAreaOverrided) {
            json.put("safeTitleArea", safeTitleArea.value)
        }
        if (aspectRatioOverrided) {
            json.put("aspectRatio", aspectRatio.value)
        }

        return json.toString()
    }

    fun toStringValues(): String {
        // Writes all twelve settings in a fixed order as value:flag, with flag 1 or 0, so meaning
        // depends on position. Example: with only windowFillColor set to 255, the string starts
        // "255:1," and every later entry ends in ":0,".
        val str = StringBuilder()
        str.append(windowFillColor).append(":").append(if (windowFillColorOverrided) "1" else "0")
        str.append(",").append(windowOpacity.value).append(":").append(if (windowOpacityOverrided) "1" else "0")
        str.append(",").append(textBackgroundColor).append(":").append(if (textBackgroundColorOverrided) "1" else "0")
        str.append(",").append(textBackgroundOpacity.value).append(":").append(if (textBackgroundOpacityOverrided) "1" else "0")
        str.append(",").append(textColor).append(":").append(if (textColorOverrided) "1" else "0")
        str.append(",").append(textOpacity.value).append(":").append(if (textOpacityOverrided) "1" else "0")
        str.append(",").append(textEdgeColor).append(":").append(if (textEdgeColorOverrided) "1" else "0")
        str.append(",").append(textEdgeStyle.value).append(":").append(if (textEdgeStyleOverrided) "1" else "0")
        str.append(",").append(fontStyle.value).append(":").append(if (fontStyleOverrided) "1" else "0")
        str.append(",").append(penSize.value).append(":").append(if (penSizeOverrided) "1" else "0")
        str.append(",").append(safeTitleArea.value).append(":").append(if (safeTitleAreaOverrided) "1" else "0")
        str.append(",").append(aspectRatio.value).append(":").append(if (aspectRatioOverrided) "1" else "0")
        // The trailing comma is part of the format, so the output always ends with ",".
        str.append(",")

        return str.toString()
    }
}
