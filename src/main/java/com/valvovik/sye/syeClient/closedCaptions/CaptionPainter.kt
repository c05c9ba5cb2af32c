package com.valvovik.sye.syeClient.closedCaptions

import android.graphics.Canvas

// {@hide}
// Paints one caption element on a caption view's canvas.
interface CaptionPainter {
    fun paint(element: Caption608Element, canvas: Canvas)
}
