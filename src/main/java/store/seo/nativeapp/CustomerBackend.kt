/*
 * Acts as the customer-side client for a REST backend, covering password auth, profile, paged
 * orders, messages, cart quotes, order submission and push-device rows. Each data call first gets
 * a session from currentSession, then sends the request through transport with that session's
 * access token. Every write to session happens under refreshMutex, and sessionStore is saved
 * before the field changes, so persisted and in-memory state move together. submitOrder chains a
 * product recheck, a fresh quote, an equality check against the approved quote and the insert, and
 * only then makes a best-effort owner notice.
 */
package store.seo.nativeapp

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * When notice is null, submitOrder sends no owner notice and reports owner_notice_sent as false.
 */
class CustomerBackend(
    private val sessionStore: SessionPersistence,
    private val transport: BackendTransport = HttpBackendTransport(),
    private val notice: OrderNoticeSender? = null
) {
    /**
     * This field is written only under refreshMutex, and it is volatile so that lock-free reads,
     * such as the user check in submitOrder, see the latest value.
     */
    @Volatile
    var session: CustomerSession? = sessionStore.load()
        private set
    /**
     * Kotlin's Mutex is not reentrant, so code that holds it must not call currentSession or any
     * method that locks it again.
     */
    private val refreshMutex = Mutex()

    /**
     * Callers parse the result as JSON text, as an object for auth and rpc calls and as an array
     * for table reads and inserts.
     */
    private suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null,
        prefer: String? = null
    ) = transport.execute(BackendRequest(path, method, body, token, prefer))

    /** Signs in with email and password and stores the returned session. */
    suspend fun signIn(email: String, password: String): SignInResult = refreshMutex.withLock {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
        val response = request("/auth/v1/token?grant_type=password", "POST", body)
        // A parse that yields no session counts as a failure even though the reply succeeded,
        // which is why the status given is 200.
        val fresh = CustomerSession.response(JSONObject(response))
            ?: throw BackendFailure(200, "missing_session")
        sessionStore.save(fresh)
        session = fresh
        SignInResult(fresh)
    }

    /** Creates the account; a session is stored only when the server returns one. */
    suspend fun register(email: String, password: String): SignInResult = refreshMutex.withLock {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
        val response = request("/auth/v1/signup", "POST", body)
        val fresh = CustomerSession.response(JSONObject(response))
        if (fresh != null) {
            sessionStore.save(fresh)
            session = fresh
        }
        // confirmationRequired is true exactly when no session came back, and in that case any
        // previously stored session stays as it was.
        SignInResult(session = fresh, confirmationRequired = fresh == null)
    }

    /** Returns the stored session, refreshing it shortly before it expires. */
    suspend fun currentSession(): CustomerSession? = refreshMutex.withLock {
        val stored = session ?: return@withLock null
        // expiresAt is compared against System.currentTimeMillis, so it is in epoch milliseconds
        // and a refresh begins 60 s early. With expiresAt 1_000_000, a call at 939_999 returns the
        // stored session and a call at 940_000 refreshes it.
        val nearExpiry = stored.expiresAt - 60_000
        if (System.currentTimeMillis() < nearExpiry) return@withLock stored
        try {
            val body = JSONObject().put("refresh_token", stored.refreshToken)
            val response = request("/auth/v1/token?grant_type=refresh_token", "POST", body)
            val fresh = CustomerSession.response(JSONObject(response))
                ?: throw BackendFailure(200, "missing_session")
            sessionStore.save(fresh)
            session = fresh
            fresh
        } catch (error: BackendFailure) {
            // Invalid/revoked refresh material is terminal. Any other failure
            // keeps the stored session so a temporary outage does not sign out.
            if (error.status == 400 || error.status == 401) {
                sessionStore.save(null)
                session = null
            }
            throw error
        }
    }

    suspend fun signOut() {
        // The local state is cleared under the lock before the network call, so a concurrent
        // refresh cannot bring the old session back.
        val old = refreshMutex.withLock {
            val old = session
            sessionStore.save(null)
            session = null
            old
        }
        // The logout request uses the old access token outside the lock, and runCatching swallows
        // any failure, so signing out locally always completes.
        if (old != null) runCatching {
            request("/auth/v1/logout?scope=local", "POST", JSONObject(), old.accessToken)
        }
    }

    /** Loads the signed-in customer's profile row, or null when signed out. */
    suspend fun profile(): JSONObject? {
        val signedIn = currentSession() ?: return null
        val path = "/rest/v1/profiles?id=eq.${signedIn.userId}&select=name,phone,address,delivery_addresses"
        // An empty result array makes optJSONObject(0) return null, which covers a customer with
        // no profile row yet.
        return JSONArray(request(path, token = signedIn.accessToken)).optJSONObject(0)
    }

    /** Upserts the signed-in customer's profile. */
    suspend fun saveProfile(profile: JSONObject) {
        val signedIn = currentSession() ?: throw BackendFailure(401, "not_signed_in")
        // optString turns absent fields into empty strings and a missing delivery_addresses
        // becomes an empty array, so the upsert overwrites those columns with blanks rather than
        // leaving them untouched.
        val body = JSONObject()
            .put("id", signedIn.userId)
            .put("name", profile.optString("name"))
            .put("phone", profile.optString("phone"))
            .put("address", profile.optString("address"))
            .put("delivery_addresses", profile.optJSONArray("delivery_addresses") ?: JSONArray())
        // The merge-duplicates preference makes this POST an upsert on the row's id, so a first
        // save and later saves use the same call.
        request(
            "/rest/v1/profiles",
            "POST",
            body,
            signedIn.accessToken,
            prefer = "resolution=merge-duplicates"
        )
    }

    /** One page of the customer's orders, newest first. */
    suspend fun orders(offset: Int = 0): JSONArray {
        require(offset >= 0)
        val signedIn = currentSession() ?: throw BackendFailure(401, "not_signed_in")
        // The id.desc tiebreaker keeps the order stable when orders share a created_at, so pages
        // do not overlap or skip rows. With offset 40 and a page size of 20, rows 41 to 60 are
        // returned.
        val path = "/rest/v1/orders?user_id=eq.${signedIn.userId}" +
            "&select=id,items,total,discount_code,discount_amount,campaign_discount,status,created_at" +
            "&order=created_at.desc,id.desc&limit=$ORDER_PAGE_SIZE&offset=$offset"
        return JSONArray(request(path, token = signedIn.accessToken))
    }

    /** Customer messages with an id after [afterId], oldest first. */
    suspend fun messages(afterId: Long = 0): JSONArray {
        val signedIn = currentSession() ?: throw BackendFailure(401, "not_signed_in")
        // The query returns the newest MESSAGE_PAGE_SIZE rows with id above afterId, and the loop
        // below reverses them. For example, with afterId 5 the server returns 8, 7, 6 and the
        // caller gets 6, 7, 8.
        val path = "/rest/v1/messages?user_id=eq.${signedIn.userId}&id=gt.$afterId" +
            "&select=id,user_id,sender,sender_name,body,created_at&order=id.desc&limit=$MESSAGE_PAGE_SIZE"
        val rows = JSONArray(request(path, token = signedIn.accessToken))
        return JSONArray().also { reverse ->
            for (index in rows.length() - 1 downTo 0) reverse.put(rows.getJSONObject(index))
        }
    }

    /** Sends one customer message and returns the stored row. */
    suspend fun sendMessage(text: String, senderName: String): JSONObject {
        val signedIn = currentSession() ?: throw BackendFailure(401, "not_signed_in")
        val clean = text.trim()
        // The trimmed text must hold between 1 and 4,000 characters; otherwise require throws
        // IllegalArgumentException before any request is made.
        require(clean.isNotEmpty() && clean.length <= 4_000)
        val body = JSONObject()
            .put("user_id", signedIn.userId)
            .put("sender", "customer")
            .put("sender_name", senderName.trim().take(SENDER_NAME_LIMIT))
            .put("body", clean)
        // return=representation asks the server to send back the inserted row, and the row's
        // absence becomes a BackendFailure.
        val rows = JSONArray(request(
            "/rest/v1/messages", "POST", body, signedIn.accessToken,
            prefer = "return=representation"
        ))
        return rows.optJSONObject(0) ?: throw BackendFailure(200, "missing_message")
    }

    /** Preview only: the server price is rechecked again at submit. */
    suspend fun quote(cart: Map<String, Int>, code: String): CartQuote {
        val signedIn = currentSession() ?: throw BackendFailure(401, "not_signed_in")
        // The cart must hold 1 to 100 distinct product ids, each with a quantity from 1 to 99.
        require(cart.isNotEmpty() && cart.size <= 100)
        require(cart.values.all { it in 1..99 })
        val items = JSONArray()
        cart.forEach { (id, quantity) ->
            items.put(JSONObject().put("id", id).put("qty", quantity))
        }
        val body = JSONObject()
            .put("cart", items)
            .put("code", code.trim().ifEmpty { null })
        val response = request("/rest/v1/rpc/quote_cart", "POST", body, signedIn.accessToken)
        return CartQuote.parse(JSONObject(response))
    }

    /** Looks up one of the customer's orders by id; null when nothing is found. */
    suspend fun findOrder(id: String): JSONObject? {
        // The id must be the SEO- prefix followed only by letters, digits and hyphens before it is
        // placed into the query string, so no query separators can reach the path.
        require(Regex("SEO-[A-Za-z0-9-]+").matches(id))
        val signedIn = currentSession() ?: throw BackendFailure(401, "not_signed_in")
        val path = "/rest/v1/orders?id=eq.$id&user_id=eq.${signedIn.userId}&select=id,total,status,items&limit=1"
        return JSONArray(request(path, token = signedIn.accessToken)).optJSONObject(0)
    }

    /** Recheck, quote, insert, then notify only after authoritative acceptance. */
    suspend fun submitOrder(
        order: OrderDraft,
        approved: CartQuote,
        expectedUser: String
    ): JSONObject {
        val signedIn = currentSession() ?: throw BackendFailure(401, "not_signed_in")
        check(signedIn.userId == expectedUser)
        require(order.valid())
        val freshProducts = JSONArray(request(
            "/rest/v1/products?select=id,hidden,sold_out", token = signedIn.accessToken
        ))
        // Flags absent from a product row read as false through optBoolean, so such a product
        // counts as sellable.
        val sellable = (0 until freshProducts.length())
            .map(freshProducts::getJSONObject)
            .filter { !it.optBoolean("hidden") && !it.optBoolean("sold_out") }
            .map { it.getString("id") }
            .toSet()
        // If any ordered id is hidden, sold out or missing from the catalogue, the order is
        // rejected with 409 before a quote is requested.
        if (!order.quantities().keys.all(sellable::contains)) {
            throw BackendFailure(409, "product_unavailable")
        }
        // quote calls currentSession again and may refresh or clear the session, which is why the
        // user is checked a second time against the live field.
        val fresh = quote(order.quantities(), order.code)
        check(session?.userId == expectedUser)
        // This relies on CartQuote equality, so any price or quote field that changed since
        // approval aborts the order.
        if (fresh != approved) throw BackendFailure(409, "quote_changed")
        val body = order.json(signedIn.userId, fresh.total).apply {
            if (fresh.revision.isNotBlank()) {
                put("campaign_revision", fresh.revision)
                put("pricing_snapshot", JSONObject(fresh.snapshot))
            }
        }
        // return=minimal sends back no row, so the result below is built locally from the draft
        // and the fresh total.
        request("/rest/v1/orders", "POST", body, signedIn.accessToken, prefer = "return=minimal")
        // The authoritative insert above is complete. A notice failure must not hide it.
        val ownerNoticeSent = notice?.let { runCatching { it.send(order, fresh.total) }.isSuccess } == true
        return JSONObject()
            .put("owner_notice_sent", ownerNoticeSent)
            .put("id", order.id)
            .put("total", fresh.total)
            .put("status", "new")
    }

    /** Registers or re-enables this device's push token for the signed-in customer. */
    suspend fun registerNativePush(token: String) {
        // Tokens shorter than 20 or longer than 4,096 characters are rejected before any request
        // is made.
        require(token.length in 20..4_096)
        val signedIn = currentSession() ?: throw BackendFailure(401, "not_signed_in")
        val body = JSONObject()
            .put("id", pushTokenId(token))
            .put("user_id", signedIn.userId)
            .put("token", token)
            .put("enabled", true)
        // Because the row id comes from pushTokenId(token), registering the same token again
        // conflicts on id and merges, which sets enabled back to true.
        request(
            "/rest/v1/native_push_devices?on_conflict=id", "POST", body,
            signedIn.accessToken, prefer = "resolution=merge-duplicates,return=minimal"
        )
    }

    /** Removes this device's push token for the signed-in customer. */
    suspend fun removeNativePush(token: String) {
        val signedIn = currentSession() ?: throw BackendFailure(401, "not_signed_in")
        // Filtering on both the device id and user_id limits the delete to this customer's row for
        // the token.
        val path = "/rest/v1/native_push_devices?id=eq.${pushTokenId(token)}&user_id=eq.${signedIn.userId}"
        request(
            path, "DELETE", token = signedIn.accessToken
        )
    }

    internal companion object {
        /**
         * These constants set the order page size, the message fetch limit and the sender-name
         * truncation length used above.
         */
        const val ORDER_PAGE_SIZE = 20
        const val MESSAGE_PAGE_SIZE = 100
        const val SENDER_NAME_LIMIT = 100
    }
}
