package com.valvovik.sye.syeClient.timeshift

import android.graphics.Bitmap

/**
 * A cached thumbnail image of the stream at a server UTC time.
 */
interface ISyeThumbnail {
    val serverUtcTimeMillis: Long
    val data: ByteArray
    val mimeType: String
    val width: Int
    val height: Int

    fun getBitmap(): Bitmap?
}
