/*
 * Runs a local HTTP server on a free loopback port that answers backup calls by reading and
 * writing files under root, one folder per lowercased, sanitized email. handle dispatches on
 * method and path; upload and manifest POSTs are parsed as multipart forms by readForm and stored
 * as itemId.enc or manifest.json, which later GETs serve back or answer with 404. With up false,
 * the config document names deadUrl, a port bound once and released.
 */
package com.bramelor.dialervault.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * STAND-IN for the cloud backup backend (not part of the app), on 127.0.0.1 and a free port.
 * Serves exactly what CloudBackupManager calls: the config document (/config.json, naming this
 * server as backend_url), /api/health, /api/backup/synced-items, /api/backup/upload,
 * /api/backup/manifest (GET and POST) and /api/backup/download. What is uploaded is kept per
 * email in [root] and every answer is read from there. Setting [up] false makes the config
 * document name a backend address where nothing answers.
 */
class StandInCloudBackend(private val root: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    val configUrl get() = "$baseUrl/config.json"
    @Volatile var up = true
    private val deadUrl = "http://127.0.0.1:" + java.net.ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    fun emailDir(email: String) = File(root, email.lowercase().replace(Regex("[^a-z0-9@._-]"), "_"))

    private fun handle(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when (ex.requestMethod to ex.requestURI.path) {
            "GET" to "/config.json" -> reply(ex, 200, JSONObject().put("backend_url", if (up) baseUrl else deadUrl).toString())
            "GET" to "/api/health" -> reply(ex, 200, JSONObject().put("version", "1.0").toString())
            "GET" to "/api/backup/synced-items" -> {
                val ids = emailDir(query["email"].orEmpty()).listFiles { f -> f.name.endsWith(".enc") }
                    ?.map { it.name.removeSuffix(".enc") }.orEmpty()
                reply(ex, 200, JSONObject().put("syncedIds", JSONArray(ids)).toString())
            }
            "GET" to "/api/backup/manifest" -> {
                val manifest = File(emailDir(query["email"].orEmpty()), "manifest.json")
                if (manifest.exists()) reply(ex, 200, manifest.readBytes()) else reply(ex, 404, "no backup")
            }
            "GET" to "/api/backup/download" -> {
                val blob = File(emailDir(query["email"].orEmpty()), "${query["itemId"]}.enc")
                if (blob.exists()) reply(ex, 200, blob.readBytes()) else reply(ex, 404, "no such item")
            }
            "POST" to "/api/backup/upload" -> {
                val form = readForm(ex)
                val dir = emailDir(form["email"]?.decodeToString().orEmpty()).apply { mkdirs() }
                File(dir, "${form["itemId"]!!.decodeToString()}.enc").writeBytes(form["file"]!!)
                reply(ex, 200, "{\"ok\":true}")
            }
            "POST" to "/api/backup/manifest" -> {
                val form = readForm(ex)
                val dir = emailDir(form["email"]?.decodeToString().orEmpty()).apply { mkdirs() }
                File(dir, "manifest.json").writeBytes(form["manifest"]!!)
                reply(ex, 200, "{\"ok\":true}")
            }
            else -> reply(ex, 404, "not found")
        }
    }

    /** The parts of a multipart/form-data body, by field name. */
    private fun readForm(ex: HttpExchange): Map<String, ByteArray> {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val parts = mutableMapOf<String, ByteArray>()
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"").substringBefore('"')
                parts[name] = part.body.readByteArray()
            }
        }
        return parts
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) = reply(ex, code, body.toByteArray())

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
