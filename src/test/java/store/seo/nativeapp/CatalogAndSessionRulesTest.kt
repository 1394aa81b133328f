package store.seo.nativeapp

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import store.seo.backend.BackendStandIn

/** The rules under the catalog, banners, the session, the transport and submitting an order. */
@RunWith(RobolectricTestRunner::class)
class CatalogAndSessionRulesTest {
    private lateinit var standIn: BackendStandIn
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { standIn = startStandIn() }
    @After fun stop() = standIn.stop()

    private fun prefs(name: String): SharedPreferences = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    private fun backend(notice: OrderNoticeSender? = null) =
        CustomerBackend(PreferencesSessionStore(prefs("seo-session")), HttpBackendTransport(), notice)

    private fun draft(id: String = newOrderId(), product: String = "musk-white") = OrderDraft(
        id, "Mona Adel", "01012345678", "Abbas El Akkad", "القاهرة", "مدينة نصر", "", "",
        JSONArray().put(JSONObject().put("id", product).put("name", product).put("qty", 1))
    )

    @Test
    fun liveCatalogDropsHiddenRowsKeepsOnlyHigherOldPricesAndMapsPhotos() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val (categories, products) = loadCatalog(activity.assets, false, activity)
        assertEquals(listOf("men", "women", "giftset", "body-spray"), categories.map { it.id })
        val byId = products.associateBy { it.id }
        assertFalse("draft-tester" in byId)
        assertEquals(1200.0, byId.getValue("oud-royal").oldPrice!!, 0.0)
        assertNull(byId.getValue("cedar-smoke").oldPrice)
        assertEquals("file:///android_asset/perfume.png", byId.getValue("musk-white").image)
        assertEquals(setOf("oud-royal", "vanilla-mist"), activeProductOffers(products).map { it.id }.toSet())
        assertEquals(listOf("winter", "gifts"), fetchOfferBanners(activity).map { it.id })
    }

    @Test
    fun onlyPlainStorageLinksAreOfferBanners() {
        val base = "https://storage.example/storage/v1/object/public/offer-banners/a.png"
        assertTrue(validOfferBannerUrl(base))
        listOf("$base?x=1", "$base#top", base.replace("https://", "http://"), base.replace("storage.example", "storage.example:8443"),
            base.replace("https://", "https://user@"), "https://storage.example/storage/v1/object/public/other/a.png", "not a url")
            .forEach { assertFalse(it, validOfferBannerUrl(it)) }
    }

    @Test
    fun sortIsBySortThenIdAndCartTotalCountsQuantities() {
        fun product(id: String, sort: Int, price: Double = 10.0) = Product(id, id, id, "c", price, false, "", null, "", "", sort, null)
        val sorted = listOf(product("b", 2), product("c", 1), product("a", 2)).sortedWith(ThenByIdComparator(ProductSortComparator()))
        assertEquals(listOf("c", "a", "b"), sorted.map { it.id })
        assertEquals(35.0, cartTotal(listOf(product("a", 1, 10.0), product("b", 1, 7.5)), mapOf("a" to 2, "b" to 2, "x" to 9)), 0.0)
    }

    @Test
    fun aRevokedRefreshSignsOutButALostConnectionKeepsTheSession() = runBlocking {
        standIn.tokenSeconds = 30
        val backend = backend()
        assertNull(CustomerSession.response(JSONObject().put("id", "u").put("email", "a@example.com")))
        backend.register("keep@example.com", "secret-123")
        val first = backend.session!!.accessToken
        assertTrue(backend.currentSession()!!.accessToken != first)
        val port = java.net.URL(standIn.url).port
        standIn.stop()
        assertThrows(IOException::class.java) { runBlocking { backend.currentSession() } }
        assertNotNull(backend.session)
        // A restarted stand-in knows no refresh token: the session is refused.
        standIn = BackendStandIn(port).start()
        assertThrows(BackendFailure::class.java) { runBlocking { backend.currentSession() } }
        assertNull(backend.session)
        assertNull(PreferencesSessionStore(prefs("seo-session")).load())
    }

    @Test
    fun transportMapsRefusalsLostAnswersAndFailureMessages() = runBlocking {
        val wrong = runCatching { backend().signIn("nobody@example.com", "x") }.exceptionOrNull() as BackendFailure
        assertEquals(400, wrong.status)
        assertEquals("Wrong email or password.", failure(true, wrong))
        assertEquals("Your session ended. Please sign in again.", failure(true, BackendFailure(400, "refresh_token_not_found")))
        assertEquals("Something went wrong. Please retry.", failure(true, BackendFailure(500, "boom")))
        val refused = runCatching { HttpBackendTransport("http://localhost:1").execute(BackendRequest("/rest/v1/categories")) }.exceptionOrNull()
        assertTrue(refused is IOException && refused !is BackendCallOutcomeUncertainException)
        assertEquals("No connection. Check the internet and retry.", failure(true, refused!!))
        standIn.loseAnswerTo = "/auth/v1/signup"
        val lost = runCatching { backend().register("lost@example.com", "secret-123") }.exceptionOrNull()
        assertTrue(lost is BackendCallOutcomeUncertainException)
    }

    @Test
    fun submitOrderRefusesUnavailableOrRepricedCartsAndReportsTheNotice() = runBlocking {
        val backend = backend(BackendOrderNoticeSender(HttpBackendTransport()))
        backend.register("rules@example.com", "secret-123")
        val user = backend.session!!.userId
        val hidden = runCatching { backend.submitOrder(draft(product = "draft-tester"), CartQuote(100.0, 0.0, 100.0), user) }.exceptionOrNull() as BackendFailure
        assertEquals("product_unavailable", hidden.code)
        val quote = backend.quote(mapOf("musk-white" to 1), "")
        standIn.change("products", "musk-white", "price", 460)
        assertEquals("quote_changed", (runCatching { backend.submitOrder(draft(), quote, user) }.exceptionOrNull() as BackendFailure).code)
        assertTrue(standIn.rows("orders").isEmpty())
        val placed = backend.submitOrder(draft(), backend.quote(mapOf("musk-white" to 1), ""), user)
        assertTrue(placed.getBoolean("owner_notice_sent"))
        standIn.campaign = JSONObject().put("revision", "winter-2026").put("percent", 10)
        val campaignQuote = backend.quote(mapOf("musk-white" to 1), "")
        assertEquals(46.0, campaignQuote.campaignDiscount, 0.0)
        val campaignOrder = backend.submitOrder(draft(), campaignQuote, user).getString("id")
        assertEquals("winter-2026", standIn.rows("orders").single { it.getString("id") == campaignOrder }.getString("campaign_revision"))
        val unnoticed = backend(BackendOrderNoticeSender(HttpBackendTransport("http://localhost:1")))
        assertFalse(unnoticed.submitOrder(draft(), unnoticed.quote(mapOf("musk-white" to 1), ""), user).getBoolean("owner_notice_sent"))
    }

    @Test
    fun aRepeatedOrderIdStaysPendingWhileARefusalDropsIt() = runBlocking {
        val backend = backend()
        backend.register("twice@example.com", "secret-123")
        val user = backend.session!!.userId
        val order = draft()
        val quote = backend.quote(order.quantities(), "")
        backend.submitOrder(order, quote, user)
        val prefs = prefs("pending-rules")
        val pending = mutableStateOf<String?>(null)
        val message = mutableStateOf<String?>(null)
        submitCheckout(prefs, order, user, backend, quote, {}, pending, mutableStateOf(null), true, message, mutableStateOf(true))
        assertEquals(order.id, pending.value)
        assertEquals(order.id, prefs.getString("id", null))
        assertEquals("Submission is uncertain. Use Check order, do not place another order.", message.value)
        standIn.change("products", "musk-white", "sold_out", true)
        submitCheckout(prefs, draft(), user, backend, quote, {}, pending, mutableStateOf(null), true, message, mutableStateOf(true))
        assertNull(pending.value)
        assertNull(prefs.getString("id", null))
        assertEquals("The order was not accepted. Check details and products.", message.value)
    }
}
