package com.valvovik.sye.syeClient.internal

internal class PostHttpTask(
    private val handler: NativeHttpResultHandler,
    private val headers: Map<String, String>,
    headers1: Map<String, String>
) : HttpTask(headers1) {
    /**
     * Passes both values unchanged to the native result handler.
     */
    override fun onResult(s: String?, i: Int) {
        handler.deliverResult(s, i)
    }
}
