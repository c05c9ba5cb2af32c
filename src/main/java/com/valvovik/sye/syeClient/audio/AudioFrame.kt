package com.valvovik.sye.syeClient.audio

/**
 * One packet of a track on its way through a decoder: encoded before it, decoded after. timeUs is
 * the presentation time in µs.
 */
internal class AudioFrame(val data: ByteArray, val timeUs: Long, val trackId: Long)
