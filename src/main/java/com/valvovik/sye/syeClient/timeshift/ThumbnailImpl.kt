/*
 * Wraps an ImageFrame thumbnail by reading its fields at construction. The image bytes are decoded
 * into a Bitmap only when first requested, and the result is cached.
 */
package com.valvovik.sye.syeClient.timeshift

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.generated.ImageFrame

class ThumbnailImpl(thumbnailSample: ImageFrame) : ISyeThumbnail {
    override val serverUtcTimeMillis = thumbnailSample.serverUtcTimeMillis
    override val data = thumbnailSample.data
    override val mimeType = thumbnailSample.mimeType
    override val width = thumbnailSample.width
    override val height = thumbnailSample.height

    private val className = this::class.java.name
    private val logger = Logger.create()

    private var decodedBitmap: Bitmap? = null

    /**
     * The lock keeps concurrent callers from decoding at the same time. A failed decode leaves the
     * cache null, so the next call decodes and logs again.
     */
    override fun getBitmap() = synchronized(this) {
        if (decodedBitmap == null) {
            decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.size)

            if (decodedBitmap == null) {
                logger.log(className, "The image could not be decoded by BitmapFactory.")
            }
        }
        decodedBitmap
    }

    companion object
}
