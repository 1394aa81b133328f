package store.seo.nativeapp

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import store.seo.backend.BackendStandIn

/** Jobs 2 to 8 of the live app against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveStoreTest {
    private lateinit var standIn: BackendStandIn

    @Before fun start() { standIn = startStandIn() }
    @After fun stop() = standIn.stop()

    /**
     * Reads the stored access token straight from the "seo-session" preferences, to watch sign-in,
     * refresh and sign-out from outside the UI; this gives null when no token is stored.
     */
    private fun storedToken() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("seo-session", Context.MODE_PRIVATE).getString("access_token", null)

    @Test
    fun homeShowsTheSeededCatalogAndValidBannersAfterThePopupCloses() = runApp {
        openStore()
        waitForText("Winter offers")
        val texts = shownTexts()
        assertTrue(texts.containsAll(listOf("Men's perfumes", "3 products", "Offers", "Winter offers", "Holiday gifts")))
        // The absent texts include "Start shopping", the popup's button, so its absence also shows
        // that the popup has closed.
        assertFalse(listOf("Old banner", "Other host", "Switched off", "Draft tester", "Start shopping").any { it in texts })
        // Takes the texts between two section headings; if either heading is missing, indexOf
        // gives -1 and subList throws, which fails the test.
        val bestSellers = texts.subList(texts.indexOf("Best sellers"), texts.indexOf("From our collection"))
        // Filtering on the three names compares only their order and ignores any other texts in
        // the section.
        assertEquals(listOf("White Musk", "Royal Oud", "Amber Night"), bestSellers.filter { it in setOf("White Musk", "Royal Oud", "Amber Night") })
    }

    @Test
    fun launchShowsTheSplashThenTheHomeScreen() = runApp {
        startApp()
        waitForIdle()
        // During the splash the screen's only text is the store name.
        assertEquals(listOf("SÉO Store"), shownTexts())
        // Moving the test clock 1.1 seconds ahead takes the app past the splash.
        mainClock.advanceTimeBy(1_100)
        waitForText("Home")
    }

    @Test
    fun popupClosesWithItsCrossAndStaysClosedOnEveryTab() = runApp {
        startApp()
        mainClock.advanceTimeBy(1_200)
        click("✕")
        assertFalse("Welcome to SÉO Store" in shownTexts())
        click("Search")
        click("Home")
        waitForText("Royal Oud")
        // waitUntil throws when the 3 seconds run out; runCatching turns that into a failed
        // result, so success here means the popup came back.
        val reopened = runCatching { waitUntil(timeoutMillis = 3_000) { "Welcome to SÉO Store" in shownTexts() } }.isSuccess
        assertFalse(reopened)
    }

    @Test
    fun categorySearchAndProductListsAreSortedBySortThenId() = runApp {
        openStore()
        click("Men's perfumes")
        val men = shownTexts().filter { it in setOf("Amber Night", "Royal Oud", "Smoked Cedar", "Draft tester") }
        assertEquals(listOf("Amber Night", "Royal Oud", "Smoked Cedar"), men)
        assertTrue(shownTexts().containsAll(listOf("1200 EGP", "Save 250 EGP")))
        click("Search")
        // The search field's content description is "Product name"; "musk" should match White Musk
        // and leave out Royal Oud.
        type("Product name", "musk")
        assertTrue("White Musk" in shownTexts() && "Royal Oud" !in shownTexts())
        click("White Musk")
        waitForText("Soft clean musk")
    }

    @Test
    fun cartGrowsButRefusesSoldOutAndShowsTheItemsSubtotal() = runApp {
        openStore()
        onNodeWithContentDescription("Add White Musk to cart").performClick()
        onNodeWithContentDescription("Add White Musk to cart").performClick()
        onNodeWithContentDescription("Add Taif Rose to cart").performClick()
        waitForText("Cart (2)")
        register("cart@example.com")
        click("Cart (2)")
        waitForText("Items subtotal: 900.0 EGP")
    }

    @Test
    fun registerSignInAndAWrongPassword() = runApp {
        openStore()
        register("new@example.com")
        assertNotNull(storedToken())
        click("Sign out")
        // Switched on only after the first account exists, so only the later signup waits for
        // confirmation and gets no session back.
        standIn.emailConfirmation = true
        type("Email", "later@example.com")
        type("Password", "secret-123")
        // "secret-123" has 10 characters, so the field's editable text must be 10 bullets, which
        // shows that the password is masked.
        val password = onNode(hasSetTextAction() and hasText("Password")).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        assertEquals("•".repeat(10), password)
        click("Create account")
        waitForText("For a new account, check your email for confirmation, then return here to sign in.")
        standIn.confirm("later@example.com")
        type("Password", "wrong-password")
        click("Sign in")
        waitForText("Wrong email or password.")
        type("Password", "secret-123")
        click("Sign in")
        waitForText("My details")
    }

    @Test
    fun sessionIsRefreshedKeptAcrossARestartAndEndsWhenRevoked() {
        // Set before the app starts, so every session issued in this test lasts 30 seconds.
        standIn.tokenSeconds = 30
        runApp {
            openStore()
            register("stay@example.com")
            val first = storedToken()
            mainClock.advanceTimeBy(30_000)
            waitUntil(timeoutMillis = 10_000) { storedToken() != first }
            assertNotNull(storedToken())
        }
        runApp {
            openStore()
            click("Account")
            waitForText("stay@example.com")
            // This drops every access and refresh token of the account, so the next call gets
            // invalid_jwt and the refresh gets refresh_token_not_found.
            standIn.revokeSessions("stay@example.com")
            mainClock.advanceTimeBy(30_000)
            waitForText("Your session ended. Please sign in again.")
            assertEquals(null, storedToken())
            waitForText("No account? Create one")
        }
    }
}
