/*
 * Runs one HTTP GET or POST on a background thread and reports the outcome to a subclass through
 * onResult. doInBackground hands the method, URL and optional body to runRequest. runRequest opens
 * a connection with the stored headers, reads a 200 body into responseBody and, on a redirect
 * status, retries against the Location header. Every outcome becomes one Int: either a real HTTP
 * status or a local code below 100. onPostExecute turns those local codes into -1, so a subclass
 * sees either a status or -1.
 */
package com.valvovik.sye.syeClient.internal

import android.os.AsyncTask
import com.valvovik.sye.syeClient.logging.Logger
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.util.Locale

/**
 * Async task that executes a given http request. The class assumes the response is encoded in UTF-8.
 */
internal abstract class HttpTask @JvmOverloads constructor(headers: Map<String, String> = HashMap()) :
    AsyncTask<String, Any, Any>() {
    /**
     * Tag passed to Logger.log for the malformed-URL and connection-failure messages.
     */
    private val tag = "HttpTask"
    private val log = Logger.create()
    private var headers = HashMap<String, String>()

    private var responseMessage: String? = null
    /**
     * Set only when a response returns 200 and its stream reads fully. It stays null otherwise,
     * and that null is the body onResult receives for failures and non-200 statuses.
     */
    private var responseBody: String? = null

    /**
     * Constructs a new HTTP request with the given headers.
     */
    init {
        // The cast keeps the caller's map without copying it. The argument must therefore be a
        // HashMap, or construction throws ClassCastException; the default argument is one.
        this.headers = headers as HashMap<String, String>
    }

    /**
     * Executes the request. Should be called exactly once per task instance.
     *
     * @param params first parameter is the HTTP method, second is the URL, third is the body for POST.
     */
    override fun doInBackground(vararg params: String): Any? {
        return runRequest(*params)
    }

    /**
     * Notifies the subclass that the request has succeeded or failed.
     *
     * @param body the response body or null in case of failure.
     * @param responseCode the http response code (e.g. 200) or -1 in case of failure.
     */
    protected abstract fun onResult(body: String?, responseCode: Int)

    /**
     * Returns the HTTP response code, or 1 on a network error, 2 on a malformed URL
     * and 3 on an unsupported method. A single redirect is followed.
     */
    private fun runRequest(vararg params: String): Int? {
        // Upper-casing lets callers pass "get" or "post"; any other method falls through to code
        // 3.
        val method = params[0].uppercase(Locale.getDefault())
        val urlStr = params[1]
        var connection: HttpURLConnection? = null

        val url: URL
        try {
            url = URL(urlStr)
        } catch (e: MalformedURLException) {
            val msg = e.message
            if (msg != null) Logger.log(tag, msg)
            // Local codes stay below 100, so they cannot clash with HTTP statuses, and
            // onPostExecute relies on that to tell them apart.
            return 2
        }

        try {
            var url = url
            connection = openConnection(url, method)
            return when (method) {
                "GET" -> {
                    // readResponse answers -1 for 301, 302, 303, 307 or 308. For example, a 302
                    // whose Location answers 200 ends as 200 with that body, while a second
                    // redirect stays -1.
                    var responseCode = readResponse(connection)

                    val location: String?
                    if (responseCode == -1) {
                        location = connection.getHeaderField("Location")
                    } else {
                        return responseCode
                    }

                    // The first connection is closed before the variable is reused, because
                    // finally only closes the last one the variable holds. A missing Location
                    // header makes URL throw, which the catch below turns into 1.
                    connection!!.disconnect()
                    url = URL(location)
                    connection = openConnection(url, method)
                    responseCode = readResponse(connection)

                    responseCode
                }
                "POST" -> {
                    // A POST without a third parameter throws here and is caught below as 1; the
                    // same body is sent again after a redirect.
                    val body = params[2]
                    var responseCode = postBody(connection, body)

                    val location: String?
                    if (responseCode == -1) {
                        location = connection.getHeaderField("Location")
                    } else {
                        return responseCode
                    }

                    connection!!.disconnect()
                    url = URL(location)
                    connection = openConnection(url, method)
                    responseCode = postBody(connection, body)

                    return responseCode
                }
                else -> 3
            }
        } catch (e: Exception) {
            // IOExceptions, timeouts and bad redirect targets all end here, and the 1 reaches
            // onResult as -1.
            Logger.log(tag, "Error connecting to backend ")
            return 1
        } finally {
            if (connection != null) {
                connection.disconnect()
            }
        }

    }

    override fun onPostExecute(response: Any) {
        val responseCode = response as Int

        // Maps the local codes 1, 2 and 3, and a -1 from an unfollowed second redirect, to -1. A
        // 404, for example, passes through with a null body.
        if (responseCode < 100) {
            onResult(responseBody, -1)
        } else {
            onResult(responseBody, responseCode)
        }
    }

    @Throws(IOException::class)
    private fun openConnection(url: URL, method: String): HttpURLConnection {
        val connection = url.openConnection() as HttpURLConnection
        // setFollowRedirects is static, so it changes the default for every HttpURLConnection in
        // the process.
        connection.instanceFollowRedirects = true
        HttpURLConnection.setFollowRedirects(true)
        // Connect and read each time out after 6000 ms; the exception becomes code 1.
        connection.connectTimeout = 6000
        connection.readTimeout = 6000
        connection.doInput = true

        connection.useCaches = false

        connection.setRequestProperty("CharSet", "utf-8")

        connection.requestMethod = method

        // Caller headers are applied last, so a caller header named CharSet replaces the value set
        // above.
        for (headerEntry in headers.entries) {
            connection.setRequestProperty(headerEntry.key, headerEntry.value)
        }

        return connection
    }

    @Throws(IOException::class)
    private fun readResponse(connection: HttpURLConnection): Int {
        var responseCode = connection.responseCode
        // Returns before reading any body, which leaves the Location header for runRequest.
        if (isRedirectCode(responseCode)) return -1

        if (responseCode == 200) {
            val inputStream = connection.inputStream
            try {
                responseBody = readStream(inputStream)
            } catch (e: IOException) {
                // A failed read turns the status into 1 even though the server answered 200.
                responseCode = 1
            } finally {
                inputStream.close()
            }
        }
        return responseCode
    }

    @Throws(IOException::class)
    private fun postBody(connection: HttpURLConnection, body: String?): Int {
        // POST

        connection.doOutput = true

        // The output stream is requested only after doOutput is set. A null or empty body opens
        // and closes the stream without writing anything.
        val out = DataOutputStream(connection.outputStream)
        try {
            if (body != null && body.isNotEmpty()) {
                val utf8 = Charset.forName("utf-8")
                val data = body.toByteArray(utf8)
                out.write(data)
                out.flush()
            }
        } finally {
            out.close()
        }

        var responseCode = connection.responseCode
        if (isRedirectCode(responseCode)) return -1

        responseMessage = connection.responseMessage

        if (responseCode == 200) {
            val inputStream = connection.inputStream
            try {
                responseBody = readStream(inputStream)
            } catch (e: IOException) {
                responseCode = 1
            } finally {
                inputStream.close()
            }
        }
        return responseCode
    }

    companion object {
        private fun isRedirectCode(code: Int): Boolean {
            if (code == 200) return false

            return when (code) {
                // Only these five statuses count as redirects; 304 and all others are returned as
                // plain statuses.
                302, 301, 303, 307, 308 -> true
                else -> false
            }
        }

        @Throws(IOException::class)
        private fun readStream(inputStream: InputStream): String {
            val reader = BufferedReader(InputStreamReader(inputStream, "utf-8"))
            val builder = StringBuilder()
            while (true) {
                // readLine drops line terminators and none are added back, so "a\nb" comes back as
                // "ab".
                val line = reader.readLine() ?: break
                builder.append(line)
            }
            return builder.toString()
        }
    }
}
