// Stand-in for the servers the app calls (the preparator feed and the city's web services, the
// weather service): a local HTTP server for runs and tests, no part of the app.
package cz.jalmevel.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves the feed (database.xml), its files and the web services on 127.0.0.1. Requests are routed
 * by the last segments of their path, whatever host and prefix they were sent to; the data comes
 * from stubs/server/data and what clients send is kept in memory while the server runs.
 */
class StubServer(private val dataDir: File = findDataDir()) {

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** http://127.0.0.1:PORT once started. */
    var baseUrl: String = ""
        private set

    private val services = Services(dataDir) { baseUrl }

    /** Listens on port (0: any free port) of 127.0.0.1 only. */
    fun start(port: Int = 0): StubServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        http.start()
        server = http
        executor = pool
        baseUrl = "http://127.0.0.1:${http.address.port}"
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val response = try {
            services.handle(readRequest(exchange))
        } catch (e: HttpError) {
            Response(e.status, "text/plain; charset=utf-8", (e.message ?: "").toByteArray())
        } catch (e: Exception) {
            Response(500, "text/plain; charset=utf-8", e.toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", response.contentType)
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(response.status, -1)
        } else {
            exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
            exchange.responseBody.write(response.body)
        }
    }

    private fun readRequest(exchange: HttpExchange): Request {
        val body = exchange.requestBody.readBytes()
        val query = parseUrlEncoded(exchange.requestURI.rawQuery)
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val parts = when {
            contentType.startsWith("multipart/", true) ->
                parseMultipart(body, contentType.substringAfter("boundary=", "").trim('"', ' ').substringBefore(';'))
            contentType.startsWith("application/x-www-form-urlencoded", true) ->
                parseUrlEncoded(String(body, Charsets.UTF_8)).map { (name, value) -> Part(name, null, null, value.toByteArray()) }
            else -> emptyList()
        }
        val params = LinkedHashMap<String, String>()
        query.forEach { (name, value) -> params.putIfAbsent(name, value) }
        parts.filter { it.filename == null }.forEach { params.putIfAbsent(it.name, it.text) }
        return Request(
            exchange.requestMethod.uppercase(),
            exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") },
            query.map { it.first }.toSet(), params, parts.filter { it.filename != null },
            exchange.requestHeaders.getFirst("Authorization")
        )
    }

    companion object {
        /**
         * stubs/server/data of the repository: looked for from the working directory upwards, then
         * from where this class was loaded.
         */
        fun findDataDir(): File {
            val starts = listOfNotNull(
                File("").absoluteFile,
                runCatching { File(StubServer::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull()
            )
            for (start in starts) {
                var dir: File? = start
                while (dir != null) {
                    val data = File(dir, "stubs/server/data")
                    if (data.isDirectory) return data
                    dir = dir.parentFile
                }
            }
            throw IllegalStateException("stubs/server/data not found above ${starts.first()}")
        }
    }
}

/** Starts the server on the port given as the first argument (default 8080) and prints its base url. */
fun main(args: Array<String>) {
    val server = StubServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println(server.baseUrl)
    Thread.currentThread().join()
}

/** A request: its path segments, query names, parameters (query, form fields, text parts) and files. */
class Request(
    val method: String,
    val segments: List<String>,
    val queryNames: Set<String>,
    val params: Map<String, String>,
    val files: List<Part>,
    val authorization: String?
) {
    /** The path segment at index from the end (0 is the last); "" when the path is shorter. */
    fun segment(fromEnd: Int): String = segments.getOrNull(segments.size - 1 - fromEnd) ?: ""

    fun param(name: String): String? = params[name]?.takeIf { it.isNotBlank() }

    fun required(name: String): String = param(name) ?: throw HttpError(400, "Missing parameter $name")
}

class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

class Response(val status: Int, val contentType: String, val body: ByteArray)

class HttpError(val status: Int, message: String) : Exception(message)

private fun parseUrlEncoded(text: String?): List<Pair<String, String>> =
    text.orEmpty().split('&').filter { it.isNotEmpty() }.map {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

/** The parts of a multipart/form-data body. */
private fun parseMultipart(body: ByteArray, boundary: String): List<Part> {
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val parts = ArrayList<Part>()
    var pos = indexOf(body, delimiter, 0)
    while (pos >= 0) {
        val start = pos + delimiter.size
        if (start + 1 >= body.size || (body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte())) break
        val next = indexOf(body, delimiter, start)
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
        if (next < 0 || headerEnd < 0 || headerEnd > next) break
        val headers = String(body, start, headerEnd - start, Charsets.UTF_8)
        val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
        val name = Regex("""[; ]name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: ""
        val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        val type = headers.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
        parts.add(Part(name, filename, type, body.copyOfRange(headerEnd + 4, maxOf(headerEnd + 4, next - 2))))
        pos = next
    }
    return parts
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}
