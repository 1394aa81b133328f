package store.seo.nativeapp

import androidx.compose.ui.test.ExperimentalTestApi
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PreviewHomeTest {
    @Test
    fun previewModeShowsTheHomeScreenFromTheFixtures() = runApp {
        startApp("banner")
        waitForText("Royal Oud")
        val texts = shownTexts()
        assertTrue(texts.containsAll(listOf("Men's perfumes", "2 products", "Best sellers", "PLACEHOLDER · PREVIEW ONLY")))
        assertFalse("Hidden draft" in texts)
    }
}
