/*
 * Stand-in for the app's content server, which can't be had here. It serves the manifest and the
 * feeds from the data files in one folder (stubs/data), and answers what the app posts to it:
 * Nex bill-pay eligibility (nex_accounts.json lists the eligible accounts), developer-mode sign-in
 * (users.json), push registrations (kept in memory) and form submissions (checked against the
 * form's file in forms/). Every answer to a post is {"success": ..., "message": ...}.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class ContentServer(private val dataDir: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val registrations = linkedSetOf<String>()
    val submissions = mutableListOf<JSONObject>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val (code, body) = try {
            if (exchange.requestMethod == "POST") {
                post(path, JSONObject(exchange.requestBody.readBytes().decodeToString()))
            } else {
                get(path)
            }
        } catch (e: Exception) {
            400 to answer(false, "Bad request: " + e.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun get(path: String): Pair<Int, Any> {
        if (path == "push/registrations") return 200 to JSONObject().put("registrations", JSONArray(registrations))
        val file = File(dataDir, path)
        if (!file.canonicalPath.startsWith(dataDir.canonicalPath) || !file.isFile) return 404 to answer(false, "Not found: $path")
        return 200 to file.readText()
    }

    private fun data(name: String) = JSONObject(File(dataDir, name).readText())

    private fun answer(success: Boolean, message: String) = JSONObject().put("success", success).put("message", message)

    private fun post(path: String, body: JSONObject): Pair<Int, Any> = when {
        path == "nex/eligibility" -> {
            val account = body.getString("accountNumber")
            val eligible = data("nex_accounts.json").getJSONArray("eligible")
            if ((0 until eligible.length()).any { eligible.getString(it) == account }) {
                200 to answer(true, "Account $account is eligible for Nex Bill Pay.")
            } else {
                200 to answer(false, "Account $account is not enrolled in Nex Bill Pay.")
            }
        }
        path == "developer/login" -> {
            val users = data("users.json").getJSONArray("users")
            val user = (0 until users.length()).map { users.getJSONObject(it) }.firstOrNull {
                it.getString("username") == body.optString("username") && it.getString("password") == body.optString("password")
            }
            if (user != null) {
                200 to answer(true, "Signed in.").put("user", user.getString("name"))
            } else {
                200 to answer(false, "The username or password is incorrect.")
            }
        }
        path == "push/register" -> {
            registrations.add(body.getString("department"))
            200 to answer(true, "Registered for " + body.getString("department") + ".")
        }
        path == "push/unregister" -> {
            val removed = registrations.remove(body.getString("department"))
            200 to answer(removed, if (removed) "Unregistered." else "Not registered.")
        }
        path.startsWith("forms/") && File(dataDir, "$path.json").isFile -> {
            val fields = data("$path.json").getJSONObject("data").getJSONArray("fields")
            val missing = (0 until fields.length()).map { fields.getJSONObject(it) }.firstOrNull {
                it.optBoolean("required") && body.optString(it.getString("id")).isBlank()
            }
            if (missing != null) {
                200 to answer(false, "Please fill in " + missing.getString("label") + ".")
            } else {
                synchronized(submissions) { submissions.add(body) }
                200 to answer(true, "Thank you, your submission was received.")
            }
        }
        else -> 404 to answer(false, "Not found: $path")
    }
}
