/*
 * Runs checkout end to end in the UI against a fresh BackendStandIn in each test. toDelivery
 * leaves a registered customer with details, a default Cairo address and White Musk in the cart on
 * the delivery step. reviewAndConfirm then walks through payment, review and confirm. Between
 * those steps, tests change product rows or set loseAnswerTo, then check the messages shown and
 * the orders and notices the server stored. The location test controls permission, providers and
 * fix age through Robolectric's LocationManager shadow and the main looper.
 */
package store.seo.nativeapp

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.seo.backend.BackendStandIn

/** Jobs 12 to 14: checkout, the owner notice and the device location, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveCheckoutTest {
    private lateinit var standIn: BackendStandIn

    @Before fun start() { standIn = startStandIn() }
    @After fun stop() = standIn.stop()

    /** A customer with details and a default address, White Musk in the cart, on the delivery step. */
    private fun ComposeUiTest.toDelivery(email: String) {
        openStore()
        onNodeWithContentDescription("Add White Musk to cart").performClick()
        register(email)
        saveDetails()
        type("Address label, home or work", "Home")
        fillAddress("Cairo", "Nasr City", "Abbas El Akkad")
        click("Save address")
        waitForText("Home · Default")
        click("Cart", substring = true)
        // The name and phone line appears once the delivery step has loaded the saved details.
        waitForText("Mona Adel · 01012345678")
    }

    /**
     * Confirms without waiting for a result, so each caller waits for the outcome message it
     * expects.
     */
    private fun ComposeUiTest.reviewAndConfirm() {
        click("Continue to payment")
        waitForText("Payment")
        click("Review and place order")
        click("Confirm")
    }

    @Test
    fun orderIsPlacedWithTheVerifiedTotalAndTheOwnerIsTold() = runApp {
        toDelivery("buyer@example.com")
        // The default address reads governorate, city, street, building and floor, joined by
        // Arabic commas.
        waitForText("القاهرة، مدينة نصر، Abbas El Akkad، عمارة 7، الدور 3")
        click("Edit My details")
        click("Add address")
        type("Address label, home or work", "Work")
        fillAddress("Giza", "Dokki", "Tahrir St")
        click("Save address")
        waitForText("Work")
        click("Cart", substring = true)
        // Picking the saved Work address switches the delivery address to it.
        click("Use: Work · الدقي")
        waitForText("الجيزة، الدقي، Tahrir St، عمارة 7، الدور 3")
        click("Delivery address · Change")
        // The street changed in this sheet is the one the stored order carries, as the check below
        // the order shows.
        type("Street name", "Makram Ebeid")
        click("Use this address")
        waitForText("الجيزة، الدقي، Makram Ebeid، عمارة 7، الدور 3")
        click("Add a note or discount code")
        type("Notes, optional", "Ring twice")
        type("Discount code, optional", "SEO10")
        click("Continue to payment")
        // SEO10 takes 45.0 off the 450.0 subtotal, leaving 405.0, and that is the total the stored
        // order keeps.
        waitForText("Items total: 405.0 EGP")
        assertTrue(shownTexts().containsAll(listOf("Subtotal: 450.0", "Discount: 45.0")))
        click("Review and place order")
        waitForText("Items total excluding delivery: 405.0 EGP, cash on delivery")
        assertTrue("Ring twice" in shownTexts())
        click("Confirm")
        waitForText("Your order was received: ", substring = true)
        val order = standIn.rows("orders").single()
        assertEquals(405.0, order.getDouble("total"), 0.0)
        assertTrue(order.getString("address").contains("Makram Ebeid"))
        // Exactly one owner notice went out, and it names the stored order's id.
        assertEquals(order.getString("id"), standIn.notices.single().getString("id"))
        assertTrue("Cart" in shownTexts())
    }

    @Test
    fun aChangedPriceOrASoldOutProductIsRefusedAndDropsThePendingOrder() = runApp {
        toDelivery("refused@example.com")
        click("Continue to payment")
        waitForText("Payment")
        // The price changes after the payment step has opened, so the confirmed total no longer
        // matches and the order is refused.
        standIn.change("products", "musk-white", "price", 500)
        click("Review and place order")
        click("Confirm")
        waitForText("The total changed. Review the order again.")
        click("Edit delivery")
        // Once the product is sold out, a fresh review is refused outright, no pending-order
        // banner is left, and the server stores no order.
        standIn.change("products", "musk-white", "sold_out", true)
        reviewAndConfirm()
        waitForText("The order was not accepted. Check details and products.")
        assertTrue(shownTexts().none { it.startsWith("An earlier order needs checking") })
        assertTrue(standIn.rows("orders").isEmpty())
    }

    @Test
    fun aSubmitWhoseAnswerIsLostStaysPendingUntilCheckOrderFindsIt() = runApp {
        toDelivery("uncertain@example.com")
        // The server drops its answer to the order insert, so the app keeps the order pending;
        // Check order then finds exactly one stored row.
        standIn.loseAnswerTo = "/rest/v1/orders"
        reviewAndConfirm()
        waitForText("Submission is uncertain. Use Check order, do not place another order.")
        waitForText("An earlier order needs checking before a new order: ", substring = true)
        click("Check order")
        waitForText("Your order was received: ", substring = true)
        assertEquals(1, standIn.rows("orders").size)
    }

    @Test
    fun deviceLocationAsksPermissionAndShowsOnlyARecentFix() = runApp {
        toDelivery("where@example.com")
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        click("Device location, optional")
        click("Find device location")
        waitForText("Location was not allowed. Continue with a manual address.")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With both providers off, the location-off message shows even though permission is now
        // granted.
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        click("Find device location")
        waitForText("Device location is off. Manual address entry is available.")
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        click("Find device location")
        waitForText("Finding this device's location…")
        // A fix 300 s old is not shown; the finding message stays until the looper idles past 21 s
        // and the app gives up.
        manager.simulateLocation(fix(System.currentTimeMillis() - 300_000))
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        assertTrue(shownTexts().contains("Finding this device's location…"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        waitForText("Could not get a recent location. Use a saved address or enter one manually.")
        click("Find device location")
        // A current fix is shown as coordinates with five decimals.
        manager.simulateLocation(fix(System.currentTimeMillis()))
        shadowOf(Looper.getMainLooper()).idle()
        waitForText("Device coordinates: 30.04440, 31.23570", substring = true)
    }

    /**
     * Sets the coordinates the last check expects, with a time chosen by the caller so the fix is
     * either current or stale.
     */
    private fun fix(time: Long) = Location(LocationManager.NETWORK_PROVIDER).apply {
        latitude = 30.0444
        longitude = 31.2357
        this.time = time
    }
}
