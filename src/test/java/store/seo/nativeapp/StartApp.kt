package store.seo.nativeapp

import androidx.compose.ui.test.ExperimentalTestApi
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.seo.backend.BackendStandIn

/**
 * The start: Robolectric is the Android host that builds MainActivity, and Compose's desktop host
 * shows its content. Prints the first screen's texts and saves its picture under target/.
 * -Dseo.preview=MODE starts a preview mode; without one the backend stand-in is started first.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun start() = runApp {
        val mode = System.getProperty("seo.preview", "")
        // Live: the backend stand-in on the loopback address that the app's setting defaults to.
        val standIn = if (mode.isEmpty()) BackendStandIn(54321).start() else null
        startApp(mode)
        mainClock.advanceTimeBy(1_200)
        waitForText("Home")
        when (mode) {
            "payment" -> waitForText("Items total: ", substring = true)
            "orders" -> waitForText("SEO-TEST-ONE")
            else -> waitUntil(timeoutMillis = 15_000) { shownTexts().any { it.endsWith(" products") } }
        }
        waitForIdle()
        println("=== SÉO Store" + (if (mode.isEmpty()) "" else " (preview: $mode)") + " ===")
        shownTexts().forEach(::println)
        val picture = File("target/start-${mode.ifEmpty { "live" }}.png")
        savePicture(picture)
        println("picture: ${picture.absolutePath}")
        standIn?.stop()
    }
}
