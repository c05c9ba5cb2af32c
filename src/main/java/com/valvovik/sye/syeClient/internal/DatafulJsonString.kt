/*
 * Pairs a string with an array of byte arrays; NativeSyePlayer.getThumbnail returns one.
 */
package com.valvovik.sye.syeClient.internal

class DatafulJsonString(@JvmField val jsonString: String,
                        @JvmField val byteArrays: Array<ByteArray>
)
