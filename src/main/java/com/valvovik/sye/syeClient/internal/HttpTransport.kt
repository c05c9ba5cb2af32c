/*
 * Bridges HTTP requests from native code. Each call wraps the given handler pointer in a
 * NativeHttpResultHandler and starts a GET or POST task that reports back through it. For POST,
 * the headers arrive as a JSON object string and are parsed into a string map before the task is
 * built.
 */
package com.valvovik.sye.syeClient.internal

import org.json.JSONException
import org.json.JSONObject

class HttpTransport : IHTTPTransportWrapper {
    override fun doGET(url: String, httpResultHandlerPointer: Long) {
        val handler = NativeHttpResultHandler(httpResultHandlerPointer)
        GetHttpTask(handler).execute("GET", url)
    }

    override fun doPOST(url: String, headersJsonMap: String, body: String, httpResultHandlerPointer: Long) {
        val handler = NativeHttpResultHandler(httpResultHandlerPointer)
        // This runs before the task is created, so malformed header JSON ends doPOST before any
        // PostHttpTask exists.
        val headers = parseJsonMap(headersJsonMap)
        PostHttpTask(handler, headers).execute("POST", url, body)
    }

    @Suppress("SameParameterValue")
    private fun parseJsonMap(json: String): Map<String, String> {
        return try {
            val jsonObject = JSONObject(json)
            val keys = jsonObject.keys()
            val map = hashMapOf<String, String>()

            while (keys.hasNext()) {
                val key = keys.next()
                // Each key keeps the value getString returns. For example, {"Accept":"text/plain"}
                // yields a map with Accept mapped to text/plain.
                val value = jsonObject.getString(key)
                map[key] = value
            }

            map
        } catch (e: JSONException) {
            // The wrapped failure propagates out of doPOST to its caller instead of returning a
            // partial map.
            throw RuntimeException(e)
        }
    }
}
