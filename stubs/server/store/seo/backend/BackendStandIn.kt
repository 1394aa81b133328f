// Stand-in for the store's hosted backend, which can't be had here: a small working replacement
// started on this machine's loopback address. Sign-in is a plain stand-in (users and tokens in
// memory); the REST side keeps its rows in memory, seeded from seed.json beside this file, and
// answers exactly the calls the app makes.
package store.seo.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(port: Int = 0, seedFile: File = File("stubs/server/store/seo/backend/seed.json")) {
    class Failure(val status: Int, val code: String) : Exception(code)

    private class User(val id: String, val email: String, val password: String, var confirmed: Boolean)
    private class Token(val userId: String, val expiresAt: Long)

    val key = "local-public-key"
    /** Settings a run may change: signup waits for email confirmation; access tokens' lifetime. */
    @Volatile var emailConfirmation = false
    @Volatile var tokenSeconds = 3600L
    /** The next POST to this path is carried out, but its answer is lost on the way back. */
    @Volatile var loseAnswerTo: String? = null

    private val seed = JSONObject(seedFile.readText())
    private val users = mutableMapOf<String, User>()
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val tables = mutableMapOf<String, MutableList<JSONObject>>()
    var campaign: JSONObject? = seed.optJSONObject("campaign")
    val notices = mutableListOf<JSONObject>()
    private var nextMessageId = 1L
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://localhost:${server.address.port}"

    init {
        for (name in listOf("categories", "products", "discount_codes", "offer_banners", "store_settings")) {
            val rows = seed.getJSONArray(name)
            tables[name] = (0 until rows.length()).map { rows.getJSONObject(it) }.toMutableList()
        }
        for (name in listOf("profiles", "orders", "messages", "native_push_devices")) tables[name] = mutableListOf()
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /** The email link's part: confirms a registered account. */
    @Synchronized fun confirm(email: String) { users[email.lowercase()]?.confirmed = true }

    /** Revokes every session of the account, as a password change or an admin would. */
    @Synchronized fun revokeSessions(email: String) {
        val id = users[email.lowercase()]?.id ?: return
        refreshTokens.values.removeAll { it == id }
        accessTokens.values.removeAll { it.userId == id }
    }

    /** Changes one stored cell, as the store's staff would. */
    @Synchronized fun change(table: String, id: String, column: String, value: Any) {
        tables.getValue(table).first { it.optString("id") == id }.put(column, value)
    }

    @Synchronized fun rows(table: String): List<JSONObject> = tables.getValue(table).map { JSONObject(it.toString()) }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val text = exchange.requestBody.bufferedReader().use { it.readText() }
            if (exchange.requestHeaders.getFirst("apikey") != key) throw Failure(401, "invalid_api_key")
            synchronized(this) { route(exchange, text) }
        } catch (failure: Failure) {
            failure.status to JSONObject().put("code", failure.code).put("error_code", failure.code).toString()
        } catch (error: Exception) {
            400 to JSONObject().put("code", "bad_request").put("message", error.toString()).toString()
        }
        if (exchange.requestMethod == "POST" && exchange.requestURI.rawPath == loseAnswerTo) {
            loseAnswerTo = null
            exchange.close()
            return
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (status == 204 || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (status != 204 && bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun route(exchange: HttpExchange, text: String): Pair<Int, String> {
        val path = exchange.requestURI.rawPath
        val query = parseQuery(exchange.requestURI.rawQuery)
        val method = exchange.requestMethod
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val prefer = exchange.requestHeaders.getFirst("Prefer").orEmpty()
        return when {
            path == "/auth/v1/signup" && method == "POST" -> 200 to signup(body)
            path == "/auth/v1/token" && method == "POST" -> 200 to token(query["grant_type"], body)
            path == "/auth/v1/logout" && method == "POST" -> {
                accessTokens.remove(bearer)?.let { old -> refreshTokens.values.removeAll { it == old.userId } }
                204 to ""
            }
            path == "/functions/v1/order-notice" && method == "POST" -> {
                notices += body
                200 to JSONObject().put("sent", true).toString()
            }
            path.startsWith("/rest/v1/") -> rest(path.removePrefix("/rest/v1/"), method, query, body, user(bearer), prefer)
            else -> throw Failure(404, "not_found")
        }
    }

    // ---- auth ----

    private fun signup(body: JSONObject): String {
        val email = body.getString("email").trim().lowercase()
        val password = body.getString("password")
        if (email in users) throw Failure(422, "user_already_exists")
        val user = User(UUID.randomUUID().toString(), email, password, !emailConfirmation)
        users[email] = user
        return if (user.confirmed) session(user) else JSONObject().put("id", user.id).put("email", email).toString()
    }

    private fun token(grant: String?, body: JSONObject): String = when (grant) {
        "password" -> {
            val user = users[body.optString("email").trim().lowercase()]
            if (user == null || user.password != body.optString("password")) throw Failure(400, "invalid_credentials")
            if (!user.confirmed) throw Failure(400, "email_not_confirmed")
            session(user)
        }
        "refresh_token" -> {
            // Rotation: a refresh token is good for one refresh.
            val userId = refreshTokens.remove(body.optString("refresh_token")) ?: throw Failure(400, "refresh_token_not_found")
            session(users.values.first { it.id == userId })
        }
        else -> throw Failure(400, "unsupported_grant_type")
    }

    private fun session(user: User): String {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        // Access tokens are random UUIDs kept in memory rather than signed JWTs, so they check
        // only against this process and are lost when it stops, though the errors still say
        // invalid_jwt and jwt_expired.
        accessTokens[access] = Token(user.id, System.currentTimeMillis() + tokenSeconds * 1000)
        refreshTokens[refresh] = user.id
        return JSONObject()
            .put("access_token", access)
            .put("expires_in", tokenSeconds)
            .put("refresh_token", refresh)
            .put("user", JSONObject().put("id", user.id).put("email", user.email))
            .toString()
    }

    /** The bearer's user id; null for the public key. */
    private fun user(bearer: String?): String? {
        if (bearer == null || bearer == key) return null
        val token = accessTokens[bearer] ?: throw Failure(401, "invalid_jwt")
        if (token.expiresAt < System.currentTimeMillis()) throw Failure(401, "jwt_expired")
        return token.userId
    }

    // ---- rest ----

    private fun rest(name: String, method: String, query: Map<String, String>, body: JSONObject, user: String?, prefer: String): Pair<Int, String> {
        if (name == "rpc/customer_catalog") return 200 to JSONArray(tables.getValue("products").sortedBy { it.optInt("sort") }).toString()
        if (name == "rpc/quote_cart" && method == "POST") {
            if (user == null) throw Failure(401, "not_signed_in")
            return 200 to quote(body.getJSONArray("cart"), body.optString("code").takeIf { !body.isNull("code") && it.isNotBlank() }).toString()
        }
        val rows = tables[name] ?: throw Failure(404, "PGRST205")
        // Row-level security: the customer's own rows only; the public key reads the public tables.
        val owner = when (name) { "profiles" -> "id"; "orders", "messages", "native_push_devices" -> "user_id"; else -> null }
        if (owner != null && user == null) throw Failure(401, "not_signed_in")
        if (owner == null && method != "GET") throw Failure(403, "42501")
        if (name == "discount_codes") throw Failure(403, "42501")
        return when (method) {
            "GET" -> 200 to JSONArray(select(rows.filter { owner == null || it.optString(owner) == user }, query)).toString()
            "DELETE" -> {
                val gone = filtered(rows.filter { it.optString(owner!!) == user }, query)
                rows.removeAll(gone.toSet())
                204 to ""
            }
            "POST" -> {
                if (body.optString(owner!!) != user) throw Failure(403, "42501")
                val stored = when (name) {
                    "orders" -> order(body)
                    "messages" -> JSONObject(body.toString()).put("id", nextMessageId++).put("created_at", now())
                    else -> body
                }
                val existing = rows.indexOfFirst { it.optString("id") == stored.optString("id") && stored.has("id") }
                // An existing row is matched on "id" alone, since on_conflict is dropped from the
                // query, unlike PostgREST, which resolves merge-duplicates on the columns
                // on_conflict names.
                if (existing >= 0 && !prefer.contains("resolution=merge-duplicates")) throw Failure(409, "23505")
                if (existing >= 0) stored.keys().forEach { rows[existing].put(it, stored.get(it)) } else rows += stored
                201 to (if (prefer.contains("return=representation")) JSONArray().put(stored).toString() else "")
            }
            else -> throw Failure(405, "method_not_allowed")
        }
    }

    private fun quote(cart: JSONArray, code: String?): JSONObject {
        var subtotal = 0.0
        for (i in 0 until cart.length()) {
            val line = cart.getJSONObject(i)
            val product = tables.getValue("products").firstOrNull { it.getString("id") == line.getString("id") && !it.optBoolean("hidden") }
                ?: throw Failure(400, "unknown_product")
            val qty = line.getInt("qty")
            if (qty !in 1..99) throw Failure(400, "bad_quantity")
            subtotal += product.getDouble("price") * qty
        }
        val discount = if (code == null) 0.0 else {
            val row = tables.getValue("discount_codes").firstOrNull { it.getString("code").equals(code.trim(), ignoreCase = true) }
                ?: throw Failure(400, "invalid_code")
            minOf(subtotal, if (row.has("amount")) row.getDouble("amount") else subtotal * row.optDouble("percent", 0.0) / 100)
        }
        val campaignDiscount = campaign?.let { (subtotal - discount) * it.getDouble("percent") / 100 } ?: 0.0
        val answer = JSONObject()
            .put("subtotal", cents(subtotal))
            .put("discount", cents(discount))
            .put("total", cents(subtotal - cents(discount) - cents(campaignDiscount)))
        campaign?.let { answer.put("campaign_discount", cents(campaignDiscount)).put("pricing_revision", it.getString("revision")) }
        return answer
    }

    /** Re-prices the order from the stored prices; a changed total or campaign is refused. */
    private fun order(body: JSONObject): JSONObject {
        if (tables.getValue("orders").any { it.getString("id") == body.getString("id") }) throw Failure(409, "23505")
        val items = body.getJSONArray("items")
        for (i in 0 until items.length()) {
            val id = items.getJSONObject(i).getString("id")
            val product = tables.getValue("products").firstOrNull { it.getString("id") == id }
            if (product == null || product.optBoolean("hidden") || product.optBoolean("sold_out")) throw Failure(409, "product_unavailable")
        }
        val code = body.optString("discount_code").takeIf { body.has("discount_code") && !body.isNull("discount_code") }
        val fresh = quote(items, code)
        if (Math.abs(fresh.getDouble("total") - body.getDouble("total")) > 0.005) throw Failure(409, "price_changed")
        if (fresh.optString("pricing_revision") != body.optString("campaign_revision")) throw Failure(409, "price_changed")
        return JSONObject(body.toString())
            .put("status", "new")
            .put("created_at", now())
            .put("discount_amount", fresh.getDouble("discount"))
            .put("campaign_discount", fresh.optDouble("campaign_discount", 0.0))
    }

    // ---- PostgREST-style query: column=op.value filters, order, limit, offset and select ----

    private fun filtered(rows: List<JSONObject>, query: Map<String, String>) = rows.filter { row ->
        query.filterKeys { it !in setOf("select", "order", "limit", "offset", "on_conflict") }.all { (column, filter) ->
            val op = filter.substringBefore('.')
            // Only eq and gt are understood, and eq compares the cell's string form; PostgREST
            // operators such as neq, lt, in or like get 400 PGRST100 here.
            val value = filter.substringAfter('.')
            val cell = row.opt(column)
            when (op) {
                "eq" -> cell?.toString() == value
                "gt" -> (cell as Number).toDouble() > value.toDouble()
                else -> throw Failure(400, "PGRST100")
            }
        }
    }

    private fun select(rows: List<JSONObject>, query: Map<String, String>): List<JSONObject> {
        var out = filtered(rows, query)
        // A term counts as descending only when it ends in ".desc", so PostgREST's
        // "desc.nullslast" form would sort ascending here; sorting the terms last to first with
        // stable sorts makes the first term lead.
        query["order"]?.split(',')?.reversed()?.forEach { term ->
            val column = term.substringBefore('.')
            val comparator = Comparator<JSONObject> { a, b -> compareCells(a.opt(column), b.opt(column)) }
            out = out.sortedWith(if (term.endsWith(".desc")) comparator.reversed() else comparator)
        }
        out = out.drop(query["offset"]?.toInt() ?: 0)
        query["limit"]?.let { out = out.take(it.toInt()) }
        val columns = query["select"]?.takeIf { it != "*" }?.split(',')
        return out.map { row ->
            if (columns == null) JSONObject(row.toString())
            else JSONObject().also { projected -> columns.forEach { if (row.has(it)) projected.put(it, row.get(it)) } }
        }
    }

    private fun compareCells(a: Any?, b: Any?): Int =
        if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble()) else (a?.toString() ?: "").compareTo(b?.toString() ?: "")

    /**
     * associate keeps the last value of a repeated key, so two filters on one column, which
     * PostgREST accepts, leave only the second.
     */
    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun now() = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now())

    private fun cents(value: Double) = Math.round(value * 100) / 100.0
}
