package com.valvovik.sye.syeClient.closedCaptions

// {@hide}
// One run of CEA-608 caption text on the 32 x 15 caption grid: its row, the columns it covers
// (startColumn until endColumn) and its style.
interface Caption608Element {
    fun getRow(): Int
    fun getStartColumn(): Int
    fun getEndColumn(): Int
    fun getText(): String
    fun getStyle(): CaptionStyle
}
