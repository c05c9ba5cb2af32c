/*
 * Forwards HTTP results to native code under one callback pointer, sending a null body as an empty
 * string.
 */
package com.valvovik.sye.syeClient.internal

internal class NativeHttpResultHandler(private val callbackPointer: Long) {
    private external fun onResult(callbackPointer: Long, responseBody: String, responseCode: Int)

    fun deliverResult(responseBody: String?, responseCode: Int) {
        onResult(callbackPointer, responseBody ?: "", responseCode)
    }
}
