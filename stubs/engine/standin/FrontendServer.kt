// Stand-in for the Sye frontend, the server the engine gets channels and streams from. It serves a
// folder over HTTP on 127.0.0.1 (any free port): GET /channels answers <folder>/channels.json, GET
// /channels/<id> answers <folder>/channels/<id>.json (the channel's stream description); anything
// else is 404.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class FrontendServer private constructor(private val server: HttpServer) {
    /** The base URL to give the SDK as a frontend. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    companion object {
        @JvmStatic
        fun start(folder: File): FrontendServer {
            val root = folder.canonicalFile
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { exchange ->
                val file = File(root, exchange.requestURI.path.trim('/') + ".json").canonicalFile
                val found = exchange.requestMethod == "GET" && file.isFile && file.path.startsWith(root.path + File.separator)
                val body = if (found) file.readBytes() else null
                exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            server.start()
            return FrontendServer(server)
        }
    }
}
