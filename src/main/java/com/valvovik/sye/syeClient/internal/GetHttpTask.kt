/*
 * Relays the GET response body and status code to the wrapped native result handler.
 */
package com.valvovik.sye.syeClient.internal

internal class GetHttpTask(private val handler: NativeHttpResultHandler) : HttpTask() {

    override fun onResult(body: String?, responseCode: Int) {
        handler.deliverResult(body, responseCode)
    }
}
