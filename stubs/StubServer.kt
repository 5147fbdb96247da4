// Stands in for the outside HTTP services the app calls (release metadata here; the social and
// AI-coach stand-ins add their routes): one in-memory HTTP server on 127.0.0.1 at a free port,
// built on the JDK's com.sun.net.httpserver.HttpServer. Nothing leaves the machine.
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/** One request as a route handler sees it. */
class StubRequest(
    val method: String,
    val path: String,
    val query: String?,
    val headers: Headers,
    val body: String,
) {
    fun header(name: String): String? = headers.getFirst(name)
}

class StubResponse(
    val status: Int,
    val body: String = "",
    val contentType: String = "application/json; charset=utf-8",
)

object StubServer {
    private var server: HttpServer? = null

    /** Starts the server on first use; later calls return the running one. */
    @Synchronized
    fun start(): HttpServer = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
        it.executor = Executors.newCachedThreadPool { task -> Thread(task, "stub-server").apply { isDaemon = true } }
        it.start()
        server = it
    }

    /** `http://127.0.0.1:<port>`, without a trailing slash; starts the server if needed. */
    val baseUrl: String get() = "http://127.0.0.1:${start().address.port}"

    /**
     * Serves [path] and every path under it with [handler] (the JDK server matches the longest
     * registered prefix). Registering a path again replaces its handler.
     */
    @Synchronized
    fun route(path: String, handler: (StubRequest) -> StubResponse) {
        val running = start()
        runCatching { running.removeContext(path) }
        running.createContext(path) { exchange ->
            val response = try {
                handler(
                    StubRequest(
                        exchange.requestMethod,
                        exchange.requestURI.path,
                        exchange.requestURI.rawQuery,
                        exchange.requestHeaders,
                        exchange.requestBody.readBytes().toString(Charsets.UTF_8),
                    ),
                )
            } catch (error: Exception) {
                StubResponse(500, error.toString(), "text/plain; charset=utf-8")
            }
            val bytes = response.body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", response.contentType)
            exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
    }

    /** Stops the server and drops its routes; the next use starts a new one on a new port. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }
}
