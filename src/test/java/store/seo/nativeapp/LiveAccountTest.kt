/*
 * Drives the whole app UI through the Compose helpers (openStore, register, click, type) against a
 * fresh BackendStandIn in each test, then checks both the screen texts and the rows the server
 * stored. profile() expects exactly one profiles row, and addresses() reads that row's
 * delivery_addresses in order. Tests inject failures mid-flow by stopping the server or setting
 * loseAnswerTo, then check what the screen shows and what the server kept.
 */
package store.seo.nativeapp

import android.Manifest
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.seo.backend.BackendStandIn

/** Jobs 9 to 11 and 15 to 19: the account screen's jobs against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveAccountTest {
    private lateinit var standIn: BackendStandIn

    @Before fun start() { standIn = startStandIn() }
    @After fun stop() = standIn.stop()

    /**
     * single() throws unless exactly one profile exists, so it fits tests that register only one
     * customer.
     */
    private fun profile() = standIn.rows("profiles").single()
    private fun addresses() = profile().getJSONArray("delivery_addresses").let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) } }

    @Test
    fun detailsAreSavedAndAFailedSaveKeepsTheStoredOnes() = runApp {
        openStore()
        register("details@example.com")
        saveDetails()
        // The free-text Address field is saved with name and phone into the profile row.
        type("Address", "12 Tahrir St, Cairo")
        click("Save my details")
        waitForText("Your details were saved.")
        assertEquals("12 Tahrir St, Cairo", profile().getString("address"))
        // With the server stopped, the save shows the no-connection message and the stored name is
        // still the earlier one.
        standIn.stop()
        type("Name", "Someone Else")
        click("Save my details")
        waitForText("No connection. Check the internet and retry.")
        assertEquals("Mona Adel", profile().getString("name"))
    }

    @Test
    fun addressesAreAddedEditedMadeDefaultAndDeleted() = runApp {
        openStore()
        register("addresses@example.com")
        saveDetails()
        // The first address goes into the draft that the account page shows after saving details;
        // as the only row, it becomes the default.
        type("Address label, home or work", "Home")
        fillAddress("Cairo", "Nasr City", "Abbas El Akkad")
        click("Save address")
        waitForText("Home · Default")
        // The Nasr City pick is stored under its Arabic name.
        assertEquals("مدينة نصر", addresses().single().getString("city"))
        click("Add address")
        type("Address label, home or work", "Work")
        // Choosing the other-city option brings up a free-text City / village field, and that text
        // becomes the stored city.
        fillAddress("Giza", "Other city / village", "Pyramids Rd")
        type("City / village name", "Abu Rawash")
        click("Save address")
        waitForText("Work")
        click("Make default")
        waitForText("Work · Default")
        // Make default moved the flag to the second row.
        assertEquals(listOf(false, true), addresses().map { it.getBoolean("isDefault") })
        // Index 1 is the second Edit button in tree order, the one for Work.
        onAllNodes(hasText("Edit") and hasClickAction())[1].performClick()
        type("Street name", "Alexandria Desert Rd")
        click("Save address")
        // waitUntil polls the server rows until the edit arrives, and the check below shows that
        // changing the street left the typed city alone.
        waitUntil(timeoutMillis = 10_000) { addresses()[1].getString("street") == "Alexandria Desert Rd" }
        assertEquals("Abu Rawash", addresses()[1].getString("city"))
        onAllNodes(hasText("Delete") and hasClickAction())[1].performClick()
        waitForText("Delete this address?")
        // The confirm dialog adds another Delete button, so the last one in tree order, at size −
        // 1, is pressed to confirm.
        onAllNodes(hasText("Delete") and hasClickAction()).fetchSemanticsNodes().size.let { onAllNodes(hasText("Delete") and hasClickAction())[it - 1].performClick() }
        waitForText("Home · Default")
        assertEquals(listOf("Home"), addresses().map { it.getString("label") })
    }

    @Test
    fun discountCodeIsCheckedOnTheCurrentCart() = runApp {
        openStore()
        // The code is checked against the current cart, so White Musk goes in before the customer
        // registers.
        onNodeWithContentDescription("Add White Musk to cart").performClick()
        register("codes@example.com")
        type("Code", "SEO10")
        click("Check the code on my cart")
        // SEO10 on one White Musk gives 45.0 EGP; NOTHING and BOGUS each get a different message.
        waitForText("Valid code. Discount: 45.0 EGP")
        type("Code", "NOTHING")
        click("Check the code on my cart")
        waitForText("No discount applies to this cart.")
        type("Code", "BOGUS")
        click("Check the code on my cart")
        waitForText("Could not verify this code. Check the code, cart or connection.")
    }

    @Test
    fun ordersAreListedNewestFirstWithOlderPagesAndRefresh() = runApp {
        // Short tokens: the app's session check every 30 s refreshes its token and bumps the revision.
        standIn.tokenSeconds = 30
        openStore()
        register("orders@example.com")
        saveDetails()
        // Its own session, so the two refresh chains don't spend each other's tokens.
        val backend = CustomerBackend(PreferencesSessionStore(RuntimeEnvironment.getApplication().getSharedPreferences("orders-test", Context.MODE_PRIVATE)))
        // This backend signs into the same account as the UI, so the orders it places appear in
        // the app's list.
        runBlocking { backend.signIn("orders@example.com", "secret-123") }
        fun place(code: String): String = runBlocking {
            val items = JSONArray().put(JSONObject().put("id", "musk-white").put("name", "White Musk").put("qty", 1))
            val draft = OrderDraft(newOrderId(), "Mona Adel", "01012345678", "Abbas El Akkad", "القاهرة", "مدينة نصر", "", code, items)
            // Each order is quoted first and then submitted with that quote and the signed-in user
            // id.
            backend.submitOrder(draft, backend.quote(draft.quantities(), code), backend.session!!.userId).getString("id")
        }
        // The discounted order is placed first, so the twenty orders after it push it off the
        // first page.
        val first = place("SEO10")
        repeat(20) { place("") }
        click("Orders")
        waitForText("Older orders")
        // The first page holds twenty orders, newest first, so the SEO10 order is not on it.
        assertEquals(20, shownTexts().count { it.startsWith("SEO-") })
        assertTrue("Pending" in shownTexts() && first !in shownTexts())
        click("Older orders")
        waitForText(first)
        // The older page shows the code and amount for the SEO10 order, and the no-discount line
        // for an order placed without a code.
        assertTrue(shownTexts().containsAll(listOf("Discount code: SEO10", "Discount amount: − 45.0 EGP", "No monetary discount recorded for this order.")))
        val newest = place("")
        // Refresh reloads from the newest page, so the new order is listed first.
        click("Refresh orders")
        waitForText(newest)
        assertEquals(newest, shownTexts().first { it.startsWith("SEO-") })
        // A new revision after older pages starts again from the newest page.
        click("Older orders")
        waitForText(first)
        val latest = place("")
        // Advancing the clock 30 s lets the session check refresh the token and bump the revision;
        // the list returns to a first page of twenty that starts with the latest order.
        mainClock.advanceTimeBy(30_000)
        waitForText(latest)
        assertEquals(20, shownTexts().count { it.startsWith("SEO-") })
    }

    @Test
    fun contactUsSendsAfterConfirmingAndLocksAnUncertainSendUntilRefresh() = runApp {
        openStore()
        register("chat@example.com")
        click("Contact us")
        waitForText("Start a conversation with customer service.")
        type("Your message", "Is Royal Oud back in stock?")
        // Sending takes two steps: Review and send opens a confirm dialog, and Send in that dialog
        // sends.
        click("Review and send")
        waitForText("Send to customer service?")
        click("Send")
        waitForText("Is Royal Oud back in stock?")
        // From here the server drops its answer to message inserts, so the second send ends
        // uncertain.
        standIn.loseAnswerTo = "/rest/v1/messages"
        type("Your message", "Second question")
        click("Review and send")
        click("Send")
        waitForText("Tap Refresh and do not send a duplicate.", substring = true)
        // While the send is uncertain, Review and send stays disabled so a duplicate cannot go
        // out.
        onNode(hasText("Review and send") and hasClickAction()).assertIsNotEnabled()
        click("Refresh")
        waitForText("Second question")
        // After Refresh, each body shows once in send order and the server holds two rows, so the
        // message whose answer was lost was still stored.
        val bodies = shownTexts().filter { it == "Is Royal Oud back in stock?" || it == "Second question" }
        assertEquals(listOf("Is Royal Oud back in stock?", "Second question"), bodies)
        assertEquals(2, standIn.rows("messages").size)
    }

    @Test
    fun offerNotificationsRegisterAndRemoveTheDeviceToken() = runApp {
        openStore()
        register("push@example.com")
        // Without the notification permission, the first tap only tells the customer how to allow
        // it later.
        click("Enable offer notifications")
        waitForText("You can allow notifications in phone settings later.")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Enable offer notifications")
        waitForText("Offer notifications are enabled on this device.")
        // After the permission is granted, enabling stores one device row and turning
        // notifications off deletes it.
        assertEquals(1, standIn.rows("native_push_devices").size)
        click("Turn off offer notifications")
        waitForText("Notifications are off on this device.")
        assertTrue(standIn.rows("native_push_devices").isEmpty())
    }

    @Test
    fun storePolicyOpensFromTheAccount() = runApp {
        openStore()
        register("policy@example.com")
        click("Store policy")
        waitForText("سياسة SÉO Store")
    }

    @Test
    fun signOutRemovesPushAndClearsTheSessionEverywhere() = runApp {
        // The permission is granted up front so that notifications enable on the first tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openStore()
        onNodeWithContentDescription("Add White Musk to cart").performClick()
        register("leaving@example.com")
        saveDetails()
        type("Code", "WELCOME50")
        click("Check the code on my cart")
        waitForText("Valid code. Discount: 50.0 EGP")
        click("Enable offer notifications")
        waitForText("Offer notifications are enabled on this device.")
        click("Sign out")
        waitForText("Create account")
        // Sign out deletes the device row, clears the stored access token and hides the customer's
        // details.
        assertTrue(standIn.rows("native_push_devices").isEmpty())
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("seo-session", Context.MODE_PRIVATE).getString("access_token", null))
        assertTrue("Mona Adel" !in shownTexts())
        type("Email", "next@example.com")
        type("Password", "secret-123")
        click("Create account")
        waitForText("My addresses")
        // A new account does not see the previous account's checked code or its result.
        assertTrue(shownTexts().none { it == "WELCOME50" || it.startsWith("Valid code") })
        click("Sign out")
        waitForText("Create account")
        // The cart still holds its item after sign out, but both the cart and the orders tab now
        // ask the customer to sign in.
        click("Cart (1)")
        waitForText("Sign in to continue your order.")
        click("Orders")
        waitForText("Sign in from Account to see your orders.")
    }
}
