/*
 * Names four playback error kinds, each carrying a numeric code that Java reads as a plain field.
 */
package com.valvovik.sye.syeClient.generated.enums.playback

enum class ErrorCode(@JvmField val code: Int) {
    UnsupportedVideoFormat(0),
    UnsupportedAudioFormat(1),
    ApplicationSuspended(2),
    PlatformException(3);
    companion object
}
