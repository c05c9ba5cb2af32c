package com.valvovik.sye.syeClient.closedCaptions.dtvcc

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import com.valvovik.sye.syeClient.closedCaptions.dtvcc.Caption708Object.Cea708Service.Token708
import com.valvovik.sye.syeClient.closedCaptions.dtvcc.Caption708Object.Cea708Service.Window
import com.valvovik.sye.syeClient.closedCaptions.ntsc.SyeClosedCaption608Painter
import com.valvovik.sye.syeClient.generated.enums.cEA708.EdgeStyle
import com.valvovik.sye.syeClient.generated.enums.cEA708.Opacity

/**
 * Paints CEA-708 windows: each window's fill, then each row's tokens with their pen. Window areas
 * are in pixels of the service's base size, which the view has matched to the video view; a row
 * is area height / rowCount high, a column area width / columnCount wide, and a token covers
 * columns position until end.
 * The tokens carry their justified positions. 608 elements are painted as the 608 painter does.
 */
class FontTypefaces(view: View) : SyeClosedCaption608Painter(view) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    internal fun draw(windows: List<Window>, canvas: Canvas) {
        for (window in windows) {
            val area = window.area
            val left = area.offsetX.toFloat()
            val cellWidth = area.width.toFloat() / window.columnCount
            val cellHeight = area.height.toFloat() / window.rowCount

            paint.color = withOpacity(window.fillColor, window.fillOpacity)
            canvas.drawRect(left, area.offsetY.toFloat(), left + area.width, (area.offsetY + area.height).toFloat(), paint)

            paint.textSize = window.fontHeight.toFloat()
            for ((r, row) in window.rows.withIndex()) {
                val top = area.offsetY + r * cellHeight
                for (token in row.tokens) {
                    val x = left + token.position * cellWidth
                    paint.color = withOpacity(token.bgColor, token.bgOpacity)
                    canvas.drawRect(x, top, left + token.end * cellWidth, top + cellHeight, paint)
                    drawText(token, x, top + cellHeight, canvas)
                }
            }
        }
    }

    // The edge is drawn first, in the edge colour, and the text over it.
    private fun drawText(token: Token708, x: Float, bottom: Float, canvas: Canvas) {
        paint.typeface = typefaces[token.fontStyle.value]
        paint.textSkewX = if (token.textItalics) -0.25f else 0f
        paint.isUnderlineText = token.textUnderline
        val y = bottom - paint.descent()
        val edge = paint.textSize / 15

        paint.color = withOpacity(token.textEdgeColor, token.textOpacity)
        when (token.textEdgeStyle) {
            EdgeStyle.None -> Unit
            EdgeStyle.Uniform -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = edge
                canvas.drawText(token.text, x, y, paint)
                paint.style = Paint.Style.FILL
            }
            EdgeStyle.Raised -> canvas.drawText(token.text, x + edge, y + edge, paint)
            EdgeStyle.Depressed -> canvas.drawText(token.text, x - edge, y - edge, paint)
            EdgeStyle.LeftDropShadow -> canvas.drawText(token.text, x - 2 * edge, y + 2 * edge, paint)
            EdgeStyle.RightDropShadow -> canvas.drawText(token.text, x + 2 * edge, y + 2 * edge, paint)
        }
        paint.color = withOpacity(token.textColor, token.textOpacity)
        canvas.drawText(token.text, x, y, paint)
    }

    // The colour's RGB with the opacity's alpha; Flash is painted solid.
    private fun withOpacity(color: Int, opacity: Opacity): Int {
        val alpha = when (opacity) {
            Opacity.Transparent -> 0
            Opacity.Translucent -> 0x80
            else -> 0xff
        }
        return (color and 0xffffff) or (alpha shl 24)
    }

    companion object {
        /**
         * The nine CEA-708 font styles (FontStyle values 0 to 8) as system font families. SyeAPI.setup
         * measures their glyph widths for the native side's layout.
         */
        @JvmField val fontStyle0: Typeface = Typeface.MONOSPACE
        @JvmField val fontStyle1: Typeface = Typeface.create("serif-monospace", Typeface.NORMAL)
        @JvmField val fontStyle2: Typeface = Typeface.SERIF
        @JvmField val fontStyle3: Typeface = Typeface.MONOSPACE
        @JvmField val fontStyle4: Typeface = Typeface.SANS_SERIF
        @JvmField val fontStyle5: Typeface = Typeface.create("casual", Typeface.NORMAL)
        @JvmField val fontStyle6: Typeface = Typeface.create("cursive", Typeface.NORMAL)
        @JvmField val fontStyle7: Typeface = Typeface.create("sans-serif-smallcaps", Typeface.NORMAL)
        @JvmField val fontStyle8: Typeface = Typeface.DEFAULT

        private val typefaces = arrayOf(fontStyle0, fontStyle1, fontStyle2, fontStyle3, fontStyle4, fontStyle5, fontStyle6, fontStyle7, fontStyle8)
    }
}
