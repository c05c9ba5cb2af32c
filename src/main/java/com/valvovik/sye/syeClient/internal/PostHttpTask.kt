/*
 * Passes the parsed headers to HttpTask and relays the POST response body and status code to the
 * native handler.
 */
package com.valvovik.sye.syeClient.internal

internal class PostHttpTask(
    private val handler: NativeHttpResultHandler,
    headers: Map<String, String>
) : HttpTask(headers) {
    override fun onResult(body: String?, responseCode: Int) {
        handler.deliverResult(body, responseCode)
    }
}
