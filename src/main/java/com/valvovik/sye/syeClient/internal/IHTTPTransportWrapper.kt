/*
 * Runs GET and POST requests, carrying a native result-handler pointer along with each.
 */
package com.valvovik.sye.syeClient.internal

interface IHTTPTransportWrapper {
    fun doGET(url: String, httpResultHandlerPointer: Long)
    fun doPOST(url: String, headersJsonMap: String, body: String, httpResultHandlerPointer: Long)

}
