/*
 * Checks catalog loading, offer banner links, session keeping, transport failure messages and
 * order submission against a BackendStandIn on loopback. @Before starts a fresh BackendStandIn,
 * which also points the app's backend setting at it, and @After stops it. Tests steer that server
 * through its fields tokenSeconds, loseAnswerTo and campaign, or by stopping it. Every
 * CustomerBackend built by backend() in a test keeps its session in the same seo-session
 * preferences.
 */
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
    /**
     * This is Robolectric's application, read again on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { standIn = startStandIn() }
    @After fun stop() = standIn.stop()

    private fun prefs(name: String): SharedPreferences = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * notice goes straight to CustomerBackend; only the tests that check the owner notice pass a
     * BackendOrderNoticeSender.
     */
    private fun backend(notice: OrderNoticeSender? = null) =
        CustomerBackend(PreferencesSessionStore(prefs("seo-session")), HttpBackendTransport(), notice)

    /**
     * Each call takes a new id from newOrderId, so repeated submits are separate orders unless a
     * test reuses one draft.
     */
    private fun draft() = OrderDraft(
        newOrderId(), "Mona Adel", "01012345678", "Abbas El Akkad", "القاهرة", "مدينة نصر", "", "",
        JSONArray().put(JSONObject().put("id", "musk-white").put("name", "White Musk").put("qty", 1))
    )

    @Test
    fun liveCatalogDropsHiddenRowsKeepsOnlyHigherOldPricesAndMapsPhotos() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // The assertions show what loadCatalog does: hidden rows are dropped, oldPrice is kept
        // only for some rows, and bare photo names become android_asset URLs.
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
        // Each variant breaks one part of a plain link: a query, a fragment, plain http, an
        // explicit port, user info, another bucket, or no URL at all. The URL is used as the
        // assert message, so a failure names its case.
        listOf("$base?x=1", "$base#top", base.replace("https://", "http://"), base.replace("storage.example", "storage.example:8443"),
            base.replace("https://", "https://user@"), "https://storage.example/storage/v1/object/public/other/a.png", "not a url")
            .forEach { assertFalse(it, validOfferBannerUrl(it)) }
    }

    @Test
    fun aLostConnectionKeepsTheSessionForTheNextRefresh() = runBlocking {
        standIn.tokenSeconds = 30
        val backend = backend()
        backend.register("keep@example.com", "secret-123")
        // The 30-second token is always near expiry, so this call must refresh and meets no server.
        standIn.stop()
        // The refresh meets no server and throws IOException, yet session stays set, so a lost
        // connection does not sign the customer out.
        assertThrows(IOException::class.java) { runBlocking { backend.currentSession() } }
        assertNotNull(backend.session)
    }

    @Test
    fun transportTellsARefusedConnectionFromALostAnswer() = runBlocking {
        // A 500 BackendFailure maps to the generic retry text.
        assertEquals("Something went wrong. Please retry.", failure(true, BackendFailure(500, "boom")))
        // Nothing listens on port 1, so the refused connection surfaces as a plain IOException and
        // not as BackendCallOutcomeUncertainException, and it maps to the no-connection text.
        val refused = runCatching { HttpBackendTransport("http://localhost:1").execute(BackendRequest("/rest/v1/categories")) }.exceptionOrNull()
        assertTrue(refused is IOException && refused !is BackendCallOutcomeUncertainException)
        assertEquals("No connection. Check the internet and retry.", failure(true, refused!!))
        // With the answer to signup lost, the client cannot tell whether the account was made, so
        // register throws the uncertain exception.
        standIn.loseAnswerTo = "/auth/v1/signup"
        val lost = runCatching { backend().register("lost@example.com", "secret-123") }.exceptionOrNull()
        assertTrue(lost is BackendCallOutcomeUncertainException)
    }

    @Test
    fun submitOrderPricesACampaignAndReportsWhetherTheOwnerWasTold() = runBlocking {
        val backend = backend(BackendOrderNoticeSender(HttpBackendTransport()))
        backend.register("rules@example.com", "secret-123")
        val user = backend.session!!.userId
        // When the notice sender works, the submit result carries owner_notice_sent true.
        assertTrue(backend.submitOrder(draft(), backend.quote(mapOf("musk-white" to 1), ""), user).getBoolean("owner_notice_sent"))
        // A 10% campaign on one White Musk gives a 45.0 campaign discount, which implies a price
        // of 450.
        standIn.campaign = JSONObject().put("revision", "winter-2026").put("percent", 10)
        val campaignQuote = backend.quote(mapOf("musk-white" to 1), "")
        assertEquals(45.0, campaignQuote.campaignDiscount, 0.0)
        val campaignOrder = backend.submitOrder(draft(), campaignQuote, user).getString("id")
        // The stored order row keeps the campaign revision taken from the quote.
        assertEquals("winter-2026", standIn.rows("orders").single { it.getString("id") == campaignOrder }.getString("campaign_revision"))
        // A notice sender aimed at a refused port still lets the order through, but
        // owner_notice_sent is false.
        val unnoticed = backend(BackendOrderNoticeSender(HttpBackendTransport("http://localhost:1")))
        assertFalse(unnoticed.submitOrder(draft(), unnoticed.quote(mapOf("musk-white" to 1), ""), user).getBoolean("owner_notice_sent"))
    }

    @Test
    fun aRepeatedOrderIdIsUncertainAndStaysPending() = runBlocking {
        val backend = backend()
        backend.register("twice@example.com", "secret-123")
        val user = backend.session!!.userId
        val order = draft()
        val quote = backend.quote(order.quantities(), "")
        // The order is stored once here, before submitCheckout sends the same id again.
        backend.submitOrder(order, quote, user)
        val prefs = prefs("pending-rules")
        val pending = mutableStateOf<String?>(null)
        val message = mutableStateOf<String?>(null)
        // Resending the same draft and quote makes the repeated id an uncertain outcome: the id is
        // kept in the pending state and under "id" in the pending-rules preferences, and the
        // message warns the customer against a second order.
        submitCheckout(prefs, order, user, backend, quote, {}, pending, mutableStateOf(null), true, message, mutableStateOf(true))
        assertEquals(order.id, pending.value)
        assertEquals(order.id, prefs.getString("id", null))
        assertEquals("Submission is uncertain. Use Check order, do not place another order.", message.value)
    }
}
