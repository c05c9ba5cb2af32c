/*
 * Robolectric tests of HttpTransport against an in-process HttpServer on a loopback port chosen by
 * the system. The server records each request and answers /new with 200 and "ok:" plus the body,
 * /old with a 308 redirect to /new, and any other path with 404. request() registers a result
 * callback under a new ShadowNativeSyeAPI pointer, starts the transport call with that pointer and
 * polls, idling the main looper, until the result arrives.
 */
package com.valvovik.sye.syeClient.internal

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ShadowNativeSyeAPI
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HttpTransportTest {
    /** What the server received: method, path, X-Token header and body. */
    private val received = CopyOnWriteArrayList<List<String?>>()
    /**
     * Port 0 lets the system pick a free port, which url reads back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val path = exchange.requestURI.path
            received.add(listOf(exchange.requestMethod, path, exchange.requestHeaders.getFirst("X-Token"), body))
            val answer = "ok:$body".toByteArray()
            when (path) {
                "/new" -> exchange.sendResponseHeaders(200, answer.size.toLong()).also { exchange.responseBody.write(answer) }
                "/old" -> exchange.responseHeaders.add("Location", "$url/new").also { exchange.sendResponseHeaders(308, -1) }
                else -> exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        start()
    }
    /**
     * Declared after server; the handler reads url only when a request arrives, by which time it
     * is initialized.
     */
    private val url: String = "http://127.0.0.1:${server.address.port}"

    @After
    fun tearDown() = server.stop(0)

    /** Runs one request through HttpTransport; the result as NativeHttpResultHandler hands it to the engine. */
    private fun request(send: HttpTransport.(Long) -> Unit): Pair<String, Int> {
        var result: Pair<String, Int>? = null
        val pointer = ShadowNativeSyeAPI.newRef()
        ShadowNativeSyeAPI.requests[pointer] = { body, code -> result = body to code }
        HttpTransport().send(pointer)
        val end = System.currentTimeMillis() + 5000
        // Idles the main looper every 5 ms for up to 5 s in case the result is delivered through
        // it; result!! fails the test on a timeout.
        while (result == null && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result!!
    }

    @Test
    fun getFollowsARedirectAndPostSendsHeadersAndBody() {
        // The redirect is followed: the result is /new's answer to an empty body, and the last
        // request the server saw is the GET to /new.
        assertEquals("ok:" to 200, request { doGET("$url/old", it) })
        assertEquals(listOf("GET", "/new"), received.last().take(2))

        // The headers argument is a JSON object whose entries become request headers, here
        // X-Token.
        assertEquals("ok:{\"a\":1}" to 200, request { doPOST("$url/new", "{\"X-Token\":\"t1\"}", "{\"a\":1}", it) })
        assertEquals(listOf("POST", "/new", "t1", "{\"a\":1}"), received.last())
    }

    @Test
    fun failuresAndOtherStatusesAreReported() {
        // A 404 yields its code with an empty body, while a malformed URL and a stopped server
        // both yield -1 with an empty body.
        assertEquals("" to 404, request { doGET("$url/missing", it) })
        assertEquals("" to -1, request { doGET("not a url", it) })
        server.stop(0)
        assertEquals("" to -1, request { doPOST("$url/new", "{}", "x", it) })
    }
}
