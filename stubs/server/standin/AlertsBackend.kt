// Working replacement for the alerts backend (https://api.alerts-backend.example/), which cannot be
// had here. It holds alerts, alert histories, history conditions and users from stubs/data.json and
// the phone devices POSTed to it, and answers the paths of rest/H20ApiClient.kt that the app calls
// in Spring Data REST's HAL shape. A request whose Authorization header is not an unexpired ID
// token signed by the Cognito stand-in gets 403; alerts are those of the instance (Cognito group)
// named by X-Instance.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange

import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class AlertsBackend(private val server: StandInServer) {
    private val base = "https://api.alerts-backend.example/"
    val phoneDevices = JsonArray()

    /** How many of the next requests under each first path segment ("phoneDevices", ...) fail with failingStatus, as a backend that is briefly down. */
    val failing = ConcurrentHashMap<String, Int>()
    @Volatile var failingStatus = 503

    fun reset() {
        while (phoneDevices.size() > 0) phoneDevices.remove(0)
        failing.clear()
        failingStatus = 503
    }

    private fun table(name: String) = server.data[name].asJsonArray.map { it.asJsonObject }

    private fun entity(rel: String, item: JsonObject, hidden: Set<String> = emptySet()) = JsonObject().apply {
        item.entrySet().filter { it.key !in hidden }.forEach { add(it.key, it.value) }
        add("_links", JsonObject().apply { add("self", JsonObject().apply { addProperty("href", base + rel + "/" + item["id"]) }) })
    }

    private fun collection(rel: String, items: List<JsonElement>) = JsonObject().apply {
        add("_embedded", JsonObject().apply { add(rel, JsonArray().apply { items.forEach { add(it) } }) })
    }

    fun handle(exchange: HttpExchange) {
        val token = server.verifyJwt(exchange.requestHeaders.getFirst("Authorization"))
        if (token == null || token["token_use"].asString != "id") return reply(exchange, 403, null)
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (failing.getOrDefault(path[0], 0) > 0) {
            failing.merge(path[0], -1, Int::plus)
            return reply(exchange, failingStatus, null)
        }
        when {
            path == listOf("alerts") -> {
                val instance = exchange.requestHeaders.getFirst("X-Instance")
                reply(exchange, 200, collection("alerts", table("alerts").filter { it["instance"].asString == instance }.map { entity("alerts", it) }))
            }
            path == listOf("users", "search", "findByCognitoSub") -> {
                val user = table("users").firstOrNull { it["cognitoSub"].asString == query["cognitoSub"] }
                reply(exchange, if (user == null) 404 else 200, user?.let { entity("users", it) })
            }
            path == listOf("alertHistories", "search", "findByAlertId") -> reply(exchange, 200, collection("alertHistories",
                table("alertHistories").filter { it["alertId"].asString == query["id"] }.map { entity("alertHistories", it, setOf("alertId")) }))
            path.size == 3 && path[0] == "alertHistoryGroups" && path[2] == "conditions" -> reply(exchange, 200, collection("alertHistoryGroupConditions",
                table("conditions").filter { it["historyId"].asString == path[1] }.map { entity("alertHistoryGroupConditions", it, setOf("historyId")) }))
            path == listOf("phoneDevices") && exchange.requestMethod == "POST" -> {
                val device = JsonParser().parse(exchange.requestBody.reader().readText()).asJsonObject
                if (device["token"]?.asString.isNullOrEmpty() || device["user"]?.asString?.startsWith(base + "users/") != true) return reply(exchange, 400, null)
                device.addProperty("id", phoneDevices.size() + 1)
                phoneDevices.add(device)
                reply(exchange, 201, entity("phoneDevices", device))
            }
            else -> reply(exchange, 404, null)
        }
    }
}
