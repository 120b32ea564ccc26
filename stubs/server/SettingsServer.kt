/*
 * Stand-in for the hosted remote-config service and the sign-in server, neither of which this
 * machine can reach. GET /config answers the settings of settings.properties under the key
 * vpnSetting, with authURL pointing back at this server; GET /auth signs in the users of users.txt
 * ("name expiry-date server-host" a line), or with only a username answers that user's expiry date.
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Properties

class SettingsServer(port: Int, private val dir: File = File("stubs/server")) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port get() = http.address.port

    init {
        http.createContext("/config") { answer(it, config(it.requestHeaders.getFirst("Host"))) }
        http.createContext("/auth") { answer(it, auth(query(it))) }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun config(host: String): String {
        val settings = Properties().apply { File(dir, "settings.properties").reader().use { load(it) } }
        settings["authURL"] = "http://$host/auth"
        return "{\"vpnSetting\":${quote(settings.entries.joinToString(",", "{", "}") { "${quote(it.key)}:${quote(it.value)}" })}}"
    }

    private fun auth(params: Map<String, String>): String? {
        val user = File(dir, "users.txt").readLines().map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it[0] == params["username"] }
        if (params.keys == setOf("username")) return user?.get(1)
        return when {
            user == null -> "{\"auth\":\"Unknown user\"}"
            LocalDate.parse(user[1]) < LocalDate.now() -> "{\"auth\":\"Account expired\"}"
            else -> "{\"auth\":\"correct\",\"server\":${quote(user[2])}}"
        }
    }

    private fun query(exchange: HttpExchange) = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun quote(value: Any) = "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun answer(exchange: HttpExchange, body: String?) {
        val bytes = (body ?: "").toByteArray()
        exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = SettingsServer(args.firstOrNull()?.toInt() ?: 8080)
    println("Settings and sign-in server: http://localhost:${server.port}/config")
}
