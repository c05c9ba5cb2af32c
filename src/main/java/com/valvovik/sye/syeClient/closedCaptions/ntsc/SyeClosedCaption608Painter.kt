package com.valvovik.sye.syeClient.closedCaptions.ntsc

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import com.valvovik.sye.syeClient.closedCaptions.Caption608Element
import com.valvovik.sye.syeClient.closedCaptions.CaptionPainter
import com.valvovik.sye.syeClient.closedCaptions.CaptionStyle

/**
 * Paints CEA-608 tokens on the 32 x 15 caption grid, which fills the middle 80% of the view (the
 * safe title area). Rows count from 0 at the top and columns from 0 at the left; a token covers
 * startColumn until endColumn. The background rect is painted first, then the text over it.
 */
open class SyeClosedCaption608Painter(private val view: View) : CaptionPainter {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun paint(element: Caption608Element, canvas: Canvas) {
        val style = element.getStyle()
        val cellWidth = view.width * 0.8f / 32
        val cellHeight = view.height * 0.8f / 15
        val gridLeft = view.width * 0.1f
        val left = gridLeft + element.getStartColumn() * cellWidth
        val top = view.height * 0.1f + element.getRow() * cellHeight

        paint.color = color(style.bgColor, style.bgAttribute)
        canvas.drawRect(left, top, gridLeft + element.getEndColumn() * cellWidth, top + cellHeight, paint)

        paint.color = color(style.textColor, style.textAttributes)
        paint.typeface = Typeface.MONOSPACE
        // Monospace glyphs are about 0.6 of the text size wide, so 1.6 cell widths keep one in its cell.
        paint.textSize = minOf(cellHeight * 0.8f, cellWidth * 1.6f)
        paint.textSkewX = if (isSet(style.textAttributes, CaptionStyle.Attribute.Italics)) -0.25f else 0f
        paint.isUnderlineText = isSet(style.textAttributes, CaptionStyle.Attribute.Underline)
        canvas.drawText(element.getText(), left, top + cellHeight - paint.descent(), paint)
    }

    /**
     * The named Color value, its alpha replaced by an Opaque, SemiTransparent or Transparent
     * attribute when one is set. NoColor is fully transparent.
     */
    private fun color(name: String, attributes: Int): Int {
        val color = CaptionStyle.Color.valueOf(name).value
        val alpha = when {
            isSet(attributes, CaptionStyle.Attribute.Transparent) -> 0
            isSet(attributes, CaptionStyle.Attribute.SemiTransparent) -> 0x80
            isSet(attributes, CaptionStyle.Attribute.Opaque) -> 0xff
            else -> color ushr 24
        }
        return (color and 0xffffff) or (alpha shl 24)
    }

    private fun isSet(attributes: Int, attribute: CaptionStyle.Attribute) = (attributes and attribute.value) != 0
}
