package store.seo.nativeapp

import androidx.compose.ui.test.ExperimentalTestApi
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 20: each preview mode shows its flag on the fixture backend, offline. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PreviewHomeTest {
    @Test
    fun bannerModeShowsTheHomeScreenWithThePlaceholderOffer() = runApp {
        startApp("banner")
        waitForText("Royal Oud")
        val texts = shownTexts()
        // The fixture catalogue differs from the live seed: "2 products" here against "3 products"
        // in the live test.
        assertTrue(texts.containsAll(listOf("Men's perfumes", "2 products", "Best sellers", "PLACEHOLDER · PREVIEW ONLY")))
        assertFalse("Hidden draft" in texts)
        // Not forced, the promo popup still opens once its bundled settings have loaded.
        waitForText("Winter offers")
    }

    @Test
    fun paymentModeOpensThePaymentStepWithTheFixtureQuote() = runApp {
        startApp("payment")
        waitForText("Payment")
        waitForText("Items total: 250.0 EGP")
    }

    @Test
    fun ordersModeShowsTheFixtureOrderRows() = runApp {
        startApp("orders")
        waitForText("SEO-TEST-ONE")
        // The fixture order's status and its item line must appear beside its id.
        assertTrue(shownTexts().containsAll(listOf("Accepted", "Sauvage × 1")))
    }

    @Test
    fun popupModeForcesThePopupOpen() = runApp {
        startApp("popup")
        waitForText("Winter offers")
        // Start shopping dismisses the forced popup, and its title must then be gone.
        click("Start shopping")
        assertFalse("Winter offers" in shownTexts())
    }
}
