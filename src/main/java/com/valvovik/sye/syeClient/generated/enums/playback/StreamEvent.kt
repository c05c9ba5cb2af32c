/*
 * Names two stream events, each with a numeric code that Java reads as a plain field.
 */
package com.valvovik.sye.syeClient.generated.enums.playback

enum class StreamEvent(@JvmField val code: Int) {
    DecodeFailure(0),
    DroppedFrames(1);
    companion object
}
