package uploadserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * Stand-in for the platform's upload server, which is outside this module: a small working
 * replacement on this machine's loopback address. It takes what the app's uploaders send,
 * POST /outbox (a batch of records as JSON) and POST /files (a file's bytes, described in the
 * query), keeps it in memory and gives each file an id.
 */
class UploadServer(port: Int = 0) : AutoCloseable {

    /** A file as received, with the id the server gave it. */
    data class StoredFile(val id: Long, val query: Map<String, String>, val bytes: ByteArray)

    val batches = CopyOnWriteArrayList<JsonObject>()
    val files = ConcurrentHashMap<String, StoredFile>()
    private val ids = AtomicLong()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/outbox") { exchange ->
            val batch = JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
            batches.add(batch)
            answer(exchange, """{"accepted":${batch.getAsJsonObject("batch").get("uid")}}""")
        }
        server.createContext("/files") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val fileUid = query["fileUid"] ?: ""
            val id = if (query["action"] == "DELETE") files.remove(fileUid)?.id ?: 0 else ids.incrementAndGet()
            if (query["action"] != "DELETE") files[fileUid] = StoredFile(id, query, exchange.requestBody.readBytes())
            answer(exchange, """{"fileId":$id}""")
        }
        server.start()
    }

    private fun answer(exchange: HttpExchange, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
