package com.bramelor.dialervault.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress

/**
 * STAND-IN for the app's update server (not part of the app), on 127.0.0.1 and a free port.
 * /update.json answers with the update document made from [versionCode] and [versionName];
 * /app.apk answers with the [apk] bytes it is given, with their size, or without one when
 * [sendSize] is false; /download is the download page. Setting [up] false answers HTTP 503.
 */
class StandInUpdateServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    val documentUrl get() = "$baseUrl/update.json"
    val downloadPage get() = "$baseUrl/download"

    @Volatile var versionCode = 1L
    @Volatile var versionName = "1.0"
    @Volatile var forceUpdate = false
    @Volatile var document: String? = null
    @Volatile var apk = ByteArray(0)
    @Volatile var sendSize = true
    @Volatile var up = true

    init {
        server.createContext("/") { ex ->
            ex.use {
                val body = when (ex.requestURI.path) {
                    "/update.json" -> (document ?: JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                        .put("apkUrl", "$baseUrl/app.apk").put("forceUpdate", forceUpdate).put("title", "Update Available")
                        .put("description", "Security fixes for the vault")
                        .put("releaseNotes", JSONArray(listOf("Faster vault", "Bug fixes"))).toString()).toByteArray()
                    "/app.apk" -> apk
                    "/download" -> "<html>Dialer Vault</html>".toByteArray()
                    else -> null
                }
                when {
                    !up -> ex.sendResponseHeaders(503, -1)
                    body == null -> ex.sendResponseHeaders(404, -1)
                    else -> {
                        // 0 makes the server send the body chunked, with no size.
                        ex.sendResponseHeaders(200, if (sendSize || ex.requestURI.path != "/app.apk") body.size.toLong() else 0L)
                        ex.responseBody.use { out -> out.write(body) }
                    }
                }
            }
        }
        server.start()
    }

    /** Back to the app's own version, with nothing to offer. */
    fun reset() {
        versionCode = 1L; versionName = "1.0"; forceUpdate = false; document = null; apk = ByteArray(0); sendSize = true; up = true
    }
}
