/*
 * Lists image formats, each with an integer code held in the constant.
 */
package com.valvovik.sye.syeClient.generated.enums

enum class ImageFormat(private val value: Int) {
    Undefined(0),
    JPEG(1),
    PNG(2);

    companion object
}
