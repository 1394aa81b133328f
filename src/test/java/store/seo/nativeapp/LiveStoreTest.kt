package store.seo.nativeapp

import androidx.compose.ui.test.ExperimentalTestApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.seo.backend.BackendStandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveStoreTest {
    private lateinit var standIn: BackendStandIn

    @Before fun start() { standIn = startStandIn() }
    @After fun stop() = standIn.stop()

    @Test
    fun homeShowsTheSeededCatalogAndValidBannersAfterThePopupCloses() = runApp {
        openStore()
        waitForText("Winter offers")
        val texts = shownTexts()
        assertTrue(texts.containsAll(listOf("Men's perfumes", "3 products", "Offers", "Winter offers", "Holiday gifts")))
        assertFalse(listOf("Old banner", "Other host", "Switched off", "Draft tester", "Start shopping").any { it in texts })
        val bestSellers = texts.subList(texts.indexOf("Best sellers"), texts.indexOf("From our collection"))
        assertEquals(listOf("White Musk", "Royal Oud", "Amber Night"), bestSellers.filter { it in setOf("White Musk", "Royal Oud", "Amber Night") })
    }
}
